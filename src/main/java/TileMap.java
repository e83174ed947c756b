/*
 * Loads a level map from a binary resource into per-tile arrays and draws its two tile layers
 * around a camera position. load fills every array from the stream in one pass, and draw reads the
 * tileIndexGrid, layer id, attribute and blockFlags arrays that load built, so load must run
 * before draw. The map is a grid of mapCols by mapRows tiles; each tile is tileWidth by tileHeight
 * cells, and each cell is cellWidth by cellHeight pixels. cameraX, cameraY, layerType, levelIndex
 * and showBlockFlags are set from outside and decide what draw shows.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	public CoJGameMIDlet midlet;

	public TileMap(CoJGameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Picks which entry of the game's tilesets draw uses for cell images.
	 */
	public int levelIndex;

	public int tileWidth;

	public int tileHeight;
	
	public short cellWidth;

	public short cellHeight;

	public byte mapCols;

	public byte mapRows;

	/**
	 * Holds the tile index plus one at each grid position, so 0 means no tile entry named that
	 * position. Rows are stored flipped, so file row 0 lands at row mapRows - 1.
	 */
	public byte[][] tileIndexGrid;

	public byte tileCount;

	public byte[] tileColumn;

	public byte[] tileRow;

	/**
	 * Each cell row has four flags at subY * 4 + bit, one per quarter of the cell height, with bit
	 * 0 the top quarter as draw outlines them.
	 */
	public boolean[][][] blockFlags;

	public byte[][][] layer0Ids;

	public byte[][][] layer1Ids;

	public byte[][][] layer0Attrs;

	public byte[][][] layer1Attrs;

	public byte[][] tileKinds;

	public byte[][][] layer2Ids;

	/**
	 * For each cell entry, holds the last parameter short read for it, cut to a byte, but only for
	 * kinds 1, 2, 8, 9 and 10.
	 */
	public byte[][] cellValues;

	public byte[][] tileParams;

	public byte[][] tileFlags;

	public byte[][] cellKinds;

	public byte[][] cellParams;

	public byte[][] cellFlags;

	public byte[][] cellIds;

	public int enemyCount = 0;

	/**
	 * cameraX and cameraY are the map pixel position shown at the screen's top-left corner.
	 */
	public int cameraX = 0;

	public int cameraY = 0;

	/**
	 * Indexes the rows of GameLogic.blockedIds and GameLogic.animatedIds. The value 2 animates
	 * every tile that has frames.
	 */
	public byte layerType = 0;

	public boolean showBlockFlags = false;

	/**
	 * Goes up by one on each draw call and serves as the frame number for animated cells.
	 */
	public int frameCounter = 0;
	
	public final void load(String path)
	{
		// enemyCount is reset here and then incremented once for every cell entry of kind 1, so
		// after loading it holds the total number of kind-1 entries across all tiles.
		enemyCount = 0;
		InputStream res = null;
		DataInputStream in = null;
		try
		{
			res = midlet.getClass().getResourceAsStream(path);
			in = new DataInputStream(res);

			in.readByte(); 
			in.readByte(); 

			mapCols = in.readByte();
			mapRows = in.readByte();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			cellWidth = in.readByte();
			cellHeight = in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();

			// The count is read as a short but cast to byte, and every per-tile array is sized
			// from that byte.
			tileCount = (byte) in.readShort();

			tileKinds = null;
			tileParams = null;
			tileFlags = null;
			cellValues = null;
			cellKinds = null;
			cellParams = null;
			cellFlags = null;
			cellIds = null;

			tileIndexGrid = null;
			tileColumn = null;
			tileRow = null;
			blockFlags = null;
			layer0Ids = null;
			layer1Ids = null;
			// The old arrays are released before the new ones are allocated, so both sets need not
			// fit in memory together.
			System.gc();

			tileIndexGrid = new byte[mapCols][mapRows];
			tileColumn = new byte[tileCount];
			tileRow = new byte[tileCount];
			blockFlags = new boolean[tileCount][tileWidth][tileHeight * 4];
			layer0Ids = new byte[tileCount][tileWidth][tileHeight];
			layer1Ids = new byte[tileCount][tileWidth][tileHeight];
			layer0Attrs = new byte[tileCount][tileWidth][tileHeight];
			layer1Attrs = new byte[tileCount][tileWidth][tileHeight];
			layer2Ids = new byte[tileCount][tileWidth][tileHeight];

			for (int cell = 0; cell < tileCount; cell++)
			{
				for (int y = 0; y < tileHeight; y++)
				{
					for (int x = 0; x < tileWidth; x++)
					{
						layer2Ids[cell][x][y] = 0;
					}
				}
			}

			tileKinds = new byte[tileCount][];
			tileParams = new byte[tileCount][];
			tileFlags = new byte[tileCount][];
			cellValues = new byte[tileCount][];

			cellKinds = new byte[tileCount][];
			cellParams = new byte[tileCount][];
			cellFlags = new byte[tileCount][];
			cellIds = new byte[tileCount][];

			// A shared scratch buffer for the packed attribute bytes, reused by both layers of
			// every tile. 432 bytes hold at most 1728 two-bit values.
			byte[] bits = new byte[432];

			for (int idx = 0; idx < tileCount; idx++)
			{
				in.readByte();
				in.readByte();

				byte tileCol = in.readByte();
				byte tileRowIdx = in.readByte();
				tileIndexGrid[tileCol][mapRows - tileRowIdx - 1] = (byte) (idx + 1);
				tileColumn[idx] = tileCol;
				tileRow[idx] = (byte) (mapRows - tileRowIdx - 1);

				short layer0Count = in.readShort();

				for (int y = 0; y < tileHeight; y++)
				{
					for (int x = 0; x < tileWidth; x++)
					{
						layer0Ids[idx][x][y] = 0;
						layer1Ids[idx][x][y] = 0;
						layer0Attrs[idx][x][y] = 0;
						layer1Attrs[idx][x][y] = 0;
					}
				}
				
				for (int entry = 0; entry < layer0Count; entry++)
				{
					byte tileId = in.readByte();
					// Each position byte is a row-major cell index within the tile. For example,
					// with tileWidth 6, packed 13 gives bx 1 and by 2.
					int packed = in.readUnsignedByte();
					byte bx = (byte) (packed % tileWidth);
					byte by = (byte) (packed / tileWidth);
					
					layer0Ids[idx][bx][by] = tileId;
				}

				// attributes are packed as 2 bits per non-empty cell
				byte byteLen0 = (byte) (layer0Count % 4 == 0 ? layer0Count / 4 : layer0Count / 4 + 1);
				for (int bi = 0; bi < byteLen0; bi++)
				{
					bits[bi] = in.readByte();
				}

				// Attributes go in row-major order to cells whose id is nonzero. The n-th such
				// cell reads bits[n / 4] shifted right by 2 * (n % 4). For example, n 5 takes bits
				// 2 and 3 of bits[1].
				int bitIdx = 0;
				for (int row = 0; row < tileHeight; row++)
				{
					for (int col = 0; col < tileWidth; col++)
					{
						if (layer0Ids[idx][col][row] != 0)
						{
							layer0Attrs[idx][col][row] = (byte) ((bits[bitIdx >> 2] >> ((bitIdx & 3) << 1) & 3));
							bitIdx++;
						}
					}
				}
				
				short layer1Count = in.readShort();
				
				for (int entry = 0; entry < layer1Count; entry++)
				{
					byte tileId = in.readByte();
					int packed = in.readUnsignedByte();
					byte bx = (byte) (packed % tileWidth);
					byte by = (byte) (packed / tileWidth);
					
					layer1Ids[idx][bx][by] = tileId;
				}
				
				byte byteLen1 = (byte) (layer1Count % 4 == 0 ? layer1Count / 4 : layer1Count / 4 + 1);
				for (int bi = 0; bi < byteLen1; bi++)
				{
					bits[bi] = in.readByte();
				}

				int bitIdx1 = 0;
				for (int row = 0; row < tileHeight; row++)
				{
					for (int col = 0; col < tileWidth; col++)
					{
						if (layer1Ids[idx][col][row] != 0)
						{
							layer1Attrs[idx][col][row] = (byte) ((bits[bitIdx1 >> 2] >> ((bitIdx1 & 3) << 1) & 3));
							bitIdx1++;
						}
					}
				}

				// These four shorts are read only to move past them.
				in.readShort();
				in.readShort();
				in.readShort();
				in.readShort();

				// Each byte covers two columns of one cell row: the low nibble gives the four
				// quarter flags of the even column and the high nibble those of the odd column.
				// For example, 0x93 sets quarters 0 and 1 on the even column and quarters 0 and 3
				// on the odd column.
				for (int row = 0; row < tileHeight; row++)
				{
					for (int col = 0; col < tileWidth / 2; col++)
					{
						int raw = in.readUnsignedByte();
						int loNib = raw & 0xf;
						int hiBits = raw & 0xf0;
						
						blockFlags[idx][col * 2][row * 4] = (loNib & 1) == 1;
						blockFlags[idx][col * 2][row * 4 + 1] = (loNib & 2) == 2;
						blockFlags[idx][col * 2][row * 4 + 2] = (loNib & 4) == 4;
						blockFlags[idx][col * 2][row * 4 + 3] = (loNib & 8) == 8;
						blockFlags[idx][col * 2 + 1][row * 4] = ((hiBits >> 4) & 1) == 1;
						blockFlags[idx][col * 2 + 1][row * 4 + 1] = ((hiBits >> 4) & 2) == 2;
						blockFlags[idx][col * 2 + 1][row * 4 + 2] = ((hiBits >> 4) & 4) == 4;
						blockFlags[idx][col * 2 + 1][row * 4 + 3] = ((hiBits >> 4) & 8) == 8;
					}
				}

				short objCount = in.readShort();
				tileKinds[idx] = new byte[objCount];
				tileParams[idx] = new byte[objCount];
				tileFlags[idx] = new byte[objCount];

				for (int o = 0; o < objCount; o++)
				{
					tileKinds[idx][o] = in.readByte();
					tileParams[idx][o] = in.readByte();
					tileFlags[idx][o] = in.readByte();

					// The trailing shorts of each object are skipped unread.
					byte subCount = in.readByte();
					
					for (int k = 0; k < subCount; k++)
					{
						in.readShort();
					}
				}

				short cellCount = in.readShort();
				cellKinds[idx] = new byte[cellCount];
				cellFlags[idx] = new byte[cellCount];
				cellIds[idx] = new byte[cellCount];
				cellParams[idx] = new byte[cellCount];
				cellValues[idx] = new byte[cellCount];

				for (int cc = 0; cc < cellCount; cc++)
				{
					cellKinds[idx][cc] = in.readByte();
					cellFlags[idx][cc] = in.readByte();
					cellIds[idx][cc] = in.readByte();

					if (cellKinds[idx][cc] == 1)
					{
						enemyCount++;
					}

					byte subCount = in.readByte();
					for (int k = 0; k < subCount; k++)
					{
						short param = in.readShort();
						// For these kinds, each new short overwrites the last one, so only the
						// last short survives.
						if (cellKinds[idx][cc] == 1 || cellKinds[idx][cc] == 2 || cellKinds[idx][cc] == 8 || cellKinds[idx][cc] == 9 || cellKinds[idx][cc] == 10)
						{
							cellValues[idx][cc] = (byte) param;
						}
					}
				}
			}

			in.close();
			in = null;
			res = null;
		}
		catch (Exception ex)
		{
			// Any exception ends loading without a report. Arrays filled so far stay as they are,
			// and the streams are closed while ignoring their own errors.
			if (res != null)
			{
				try
				{
					res.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public final void draw(Graphics graphics, int layer)
	{
		// The screen is taken as 240 by 320 pixels.
		int viewCols = 240 / cellWidth;
		int viewRows = 320 / cellHeight;

		int tileId = 0;
		int attr = 0;

		// For a non-negative camera, this is minus the camera's pixel remainder within a cell. For
		// example, cameraX 37 with cellWidth 16 gives startCol 2 and offX -5.
		int offX = -(cameraX - (cameraX / cellWidth) * cellWidth);
		int offY = -(cameraY - (cameraY / cellHeight) * cellHeight);
		int startCol = cameraX / cellWidth;
		int startRow = cameraY / cellHeight;
		
		frameCounter++;
		boolean animated = false;
		
		// The loops cover 9 extra rows above and below the view, 20 extra columns to the left and
		// 15 to the right.
		for (int mapY = startRow - 9; mapY < viewRows + startRow + 9; mapY++)
		{
			if (mapY >= mapRows * tileHeight)
			{
				// Rows only grow, so the first row past the map bottom ends the whole draw.
				return;
			}

			int cellY = mapY / tileHeight;
			int subY = mapY - cellY * tileHeight;

			for (int mapX = startCol - 20; mapX < viewCols + startCol + 15; mapX++)
			{
				tileId = 0;
				if (mapX >= mapCols * tileWidth)
				{
					break;
				}

				// Division truncates toward zero. For example, mapX -3 with tileWidth 6 gives
				// cellX 0 and subX -3, which the bounds check below skips.
				int cellX = mapX / tileWidth;
				int subX = mapX - cellX * tileWidth;
				// An empty grid position holds 0, which becomes -1 and is skipped.
				int cellIdx = cellX < 0 || cellY < 0 ? -1 : tileIndexGrid[cellX][cellY] - 1;
				if (subX < 0 || subY < 0 || subX >= tileWidth || subY >= tileHeight || cellIdx >= mapCols * mapRows || cellIdx < 0)
				{
					continue;
				}

				// Any layer other than 0 or 1 leaves tileId at 0, so nothing is drawn.
				switch (layer)
				{
					case 0:
						tileId = layer0Ids[cellIdx][subX][subY];
						attr = layer0Attrs[cellIdx][subX][subY];
						// Ids listed in blockedIds for the current layerType are hidden by turning
						// them into 0.
						for (int k = 0; k < GameLogic.blockedIds[layerType].length; k++)
						{
							if (tileId == GameLogic.blockedIds[layerType][k])
							{
								tileId = 0;
								break;
							}
						}
						break;
					case 1:
						tileId = layer1Ids[cellIdx][subX][subY];
						attr = layer1Attrs[cellIdx][subX][subY];
						for (int k = 0; k < GameLogic.blockedIds[layerType].length; k++)
						{
							if (tileId == GameLogic.blockedIds[layerType][k])
							{
								tileId = 0;
								break;
							}
						}
						break;
				}

				// Ids are stored as signed bytes, so values above 127 read as negative and are
				// mapped back to 128 to 255.
				if (tileId < 0)
				{
					tileId = 256 + tileId;
				}
				
				// The two-bit attribute moves the image down in quarter-cell steps. For example,
				// attribute 2 with cellHeight 16 adds 8 pixels.
				attr *= cellHeight / 4;

				if (tileId > 0)
				{
					// A cell animates only if its tile has frames and either layerType is 2 or the
					// id appears in animatedIds for that layerType. Otherwise frame 0 is drawn.
					if (midlet.gameScreen.game.tilesets[levelIndex].frameIds[tileId - 1].length > 0)
					{
						if (layerType != 2)
						{
							for(int k = 0; k < GameLogic.animatedIds[layerType].length;k++) {
								if(GameLogic.animatedIds[layerType][k] == tileId) {
									animated = true;
									break;
								}	
							}
							
						}
						else
						{
							animated = true;
						}
					}
					
					if (animated)
						midlet.gameScreen.game.tilesets[levelIndex].drawFrame(tileId - 1, frameCounter, offX + (mapX - startCol) * cellWidth,
								offY + (mapY - startRow) * cellHeight + attr, 0, graphics);
					else
						midlet.gameScreen.game.tilesets[levelIndex].drawFrame(tileId - 1, 0, offX + (mapX - startCol) * cellWidth,
								offY + (mapY - startRow) * cellHeight + attr, 0, graphics);
				}
				// Reset for each cell, so one animated cell does not mark the next one.
				animated = false;

				// When showBlockFlags is set, each set quarter flag is outlined in yellow, but
				// only while layer 1 is drawn.
				if (showBlockFlags && layer == 1)
				{
					for (int bit = 0; bit < 4; bit++)
					{
						if (blockFlags[cellIdx][subX][subY * 4 + bit])
						{
							graphics.setColor(0xFFFF00);
							graphics.drawRect(offX + (mapX - startCol) * cellWidth,
									offY + (mapY - startRow) * cellHeight + cellHeight * bit / 4, cellWidth - 1, (cellHeight / 4) - 1);
						}
					}
				}
			}
		}
	}
}
