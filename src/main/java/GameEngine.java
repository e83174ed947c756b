import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: the hero walks, jumps and shoots through the levels, picks up coins and reaches each
 * level's exit. Built by the canvas before the canvas is complete, so the levels are loaded only
 * when play starts.
 */
public final class GameEngine {
	// Vibration when the hero is hurt (Options items 83/103).
	public static boolean vibrationOn = true;

	public static final int LEVEL_COUNT = 2;
	/**
	 * About 16 frames a second. The bonus drops by one every 16 frames (960 ms), so 300 lasts
	 * almost five minutes.
	 */
	private static final int FRAME_MS = 60;
	private static final int START_LIVES = 3;
	private static final int START_BONUS = 300;
	private static final int HERO_W = 12, HERO_H = 24, ENEMY_W = 16, ENEMY_H = 16, COIN_SIZE = 8, SHOT_W = 6;
	/**
	 * With these values a jump moves 14, 12, ..., 2 pixels on successive frames, rising 56 pixels
	 * in all.
	 */
	private static final int WALK = 4, JUMP = -16, GRAVITY = 2, MAX_FALL = 12, SHOT_SPEED = 8, ENEMY_SPEED = 1;
	private static final int DYING_FRAMES = 15;
	// Key bits of GameCanvas.heldKeyMask that play reads, for each key code that sets them.
	private static final int[] MASK_KEYS = { -1, Canvas.KEY_NUM2, -2, Canvas.KEY_NUM8, -3, Canvas.KEY_NUM4, -4,
			Canvas.KEY_NUM6, -5, Canvas.KEY_NUM5 };
	/**
	 * Matches MASK_KEYS index for index.
	 */
	private static final int[] MASK_BITS = { 1, 1, 2, 2, 4, 4, 8, 8, 0x40, 0x40 };

	// pausedToMenu: play is paused in the menus; paused: the world is frozen behind a message.
	public boolean pausedToMenu, paused, transitioning, waiting, hasItems, dying, flagged;
	// saved: a saved game can be continued.
	public boolean hardMode, saved, hasSave;
	// playState: 0 playing, 1 level-complete message, 2 game over / game finished message.
	public int playState, bonus, coins, score;
	// progress[0] the level, progress[1] the lives.
	public int[] progress = new int[2];
	public boolean[] flags = new boolean[2];
	// Each level's tileset, for TileMap.draw.
	public SpriteAnimation[] tilesets = new SpriteAnimation[LEVEL_COUNT];

	private final CoJGameMIDlet midlet;
	public TileMap map;
	private SpriteAnimation sprites;
	private long lastFrame;
	private int frame, dyingFrames, messageId;
	public int heroX, heroY, heroVy, heroDir = 1, startX, startY;
	public boolean onGround;
	public int[] enemyX, enemyY, enemyDir, enemyHits, coinX, coinY;
	public boolean[] coinTaken;
	public int exitX, exitY;
	public int shotX, shotY, shotDir;
	public boolean shotActive;

	public GameEngine(CoJGameMIDlet midlet) {
		this.midlet = midlet;
	}

	/** A new game from level n: score and coins 0, three lives, no saved game. */
	public void startLevel(int n) {
		score = 0;
		coins = 0;
		progress[1] = START_LIVES;
		saved = false;
		loadLevel(n);
		playGameMusic();
	}

	/** Continues the saved game with the level, lives, score, coins and difficulty it read. */
	public void resume() {
		loadLevel(progress[0]);
		playGameMusic();
	}

	private void loadLevel(int n) {
		progress[0] = n;
		// The map and the sprites are built once and reused for every level.
		if (map == null) {
			map = new TileMap(midlet);
			sprites = new SpriteAnimation(midlet, "/sprites.ani", "/sprites.bgs", null, true, 0, 0);
		}
		// Each level's tileset is loaded once and kept for later visits.
		if (tilesets[n] == null) {
			tilesets[n] = new SpriteAnimation(midlet, "/tiles" + n + ".ani", "/tiles" + n + ".bgs", null, true, 0, 0);
		}
		map.load("/level" + n + ".map");
		map.levelIndex = n;
		// The first pass counts enemies (kind 1) and coins (kind 2) to size the arrays; the second
		// pass fills them.
		int enemies = 0, coinCount = 0;
		for (int idx = 0; idx < map.tileCount; idx++) {
			for (int e = 0; e < map.cellKinds[idx].length; e++) {
				if (map.cellKinds[idx][e] == 1) {
					enemies++;
				} else if (map.cellKinds[idx][e] == 2) {
					coinCount++;
				}
			}
		}
		enemyX = new int[enemies];
		enemyY = new int[enemies];
		enemyDir = new int[enemies];
		enemyHits = new int[enemies];
		coinX = new int[coinCount];
		coinY = new int[coinCount];
		coinTaken = new boolean[coinCount];
		enemies = 0;
		coinCount = 0;
		for (int idx = 0; idx < map.tileCount; idx++) {
			for (int e = 0; e < map.cellKinds[idx].length; e++) {
				// An entry's position in its map cell is row * tileWidth + col, as for the layers.
				int pos = map.cellIds[idx][e] & 0xFF;
				// For example, with tileWidth 4, pos 6 is row 1, column 2 of its map cell.
				int x = (map.tileColumn[idx] * map.tileWidth + pos % map.tileWidth) * map.cellWidth;
				int y = (map.tileRow[idx] * map.tileHeight + pos / map.tileWidth) * map.cellHeight;
				if (map.cellKinds[idx][e] == 1) {
					enemyX[enemies] = x;
					// The enemy stands on the bottom of its cell.
					enemyY[enemies] = y + map.cellHeight - ENEMY_H;
					enemyDir[enemies] = -1;
					// The cell value gives the hits needed, doubled in hard mode. A value of 0
					// makes an enemy that is never moved or drawn.
					enemyHits[enemies++] = map.cellValues[idx][e] * (hardMode ? 2 : 1);
				} else if (map.cellKinds[idx][e] == 2) {
					coinX[coinCount] = x + (map.cellWidth - COIN_SIZE) / 2;
					coinY[coinCount++] = y + (map.cellHeight - COIN_SIZE) / 2;
				} else if (map.cellKinds[idx][e] == 8) {
					// The last kind-8 entry wins. With none, exitX and exitY keep their previous
					// values.
					exitX = x;
					exitY = y;
				}
			}
		}
		// The hero starts two tiles in, on the ground.
		startX = 2 * map.cellWidth;
		startY = 0;
		// The scan moves down to the first solid point under the hero's feet. It stops at the
		// map's bottom if the column has no ground.
		while (!solid(startX, startY + HERO_H) && startY < mapHeight()) {
			startY++;
		}
		respawn();
		bonus = START_BONUS;
		shotActive = false;
		playState = 0;
		waiting = false;
		paused = false;
		dying = false;
		pausedToMenu = false;
		// Keys held across the load are cleared, so they cannot move the hero at the start.
		GameCanvas.instance.heldKeyMask = 0;
		// The load time is not counted against the first frame.
		lastFrame = System.currentTimeMillis();
	}

	private void respawn() {
		heroX = startX;
		heroY = startY;
		heroVy = 0;
		heroDir = 1;
		dying = false;
	}

	private int mapWidth() {
		return map.mapCols * map.tileWidth * map.cellWidth;
	}

	private int mapHeight() {
		return map.mapRows * map.tileHeight * map.cellHeight;
	}

	/** Whether the point lies in a solid quarter tile; the sides of the map are walls, an empty map cell is open. */
	private boolean solid(int x, int y) {
		// The sides are walls, but above and below the map are open, so the hero can jump past the
		// top and fall out of the bottom.
		if (x < 0 || x >= mapWidth()) {
			return true;
		}
		if (y < 0 || y >= mapHeight()) {
			return false;
		}
		int tx = x / map.cellWidth, ty = y / map.cellHeight;
		// The grid holds tile index + 1, where 0 is an empty map cell.
		int idx = map.tileIndexGrid[tx / map.tileWidth][ty / map.tileHeight] - 1;
		if (idx < 0) {
			return false;
		}
		// Each cell is split into four horizontal bands. For example, with cellHeight 16 and y %
		// 16 = 9, the band is 9 * 4 / 16 = 2.
		int quarter = (y % map.cellHeight) * 4 / map.cellHeight;
		return map.blockFlags[idx][tx % map.tileWidth][(ty % map.tileHeight) * 4 + quarter];
	}

	private boolean boxBlocked(int x, int y, int w, int h) {
		return solid(x, y) || solid(x + w - 1, y) || solid(x, y + h / 2) || solid(x + w - 1, y + h / 2)
				|| solid(x, y + h - 1) || solid(x + w - 1, y + h - 1);
	}

	private static boolean overlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// The comparisons are strict, so boxes that only touch at an edge do not overlap.
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}

	/** One step of play in mode 1 when not paused; it sleeps out the frame itself. */
	public void tick() {
		if (GameCanvas.mode != 1 || paused) {
			return;
		}
		step();
		// Sleeps out the rest of the 60 ms frame, and at least 1 ms even when the frame ran late.
		long wait = FRAME_MS - (System.currentTimeMillis() - lastFrame);
		try {
			Thread.sleep(wait > 1 ? wait : 1);
		} catch (InterruptedException e) {
		}
		lastFrame = System.currentTimeMillis();
	}

	private void step() {
		frame++;
		if (dying) {
			// While dying, nothing moves. After 15 frames (about 0.9 s) the life is lost.
			if (--dyingFrames <= 0) {
				loseLife();
			}
			return;
		}
		if (frame % 16 == 0 && bonus > 0) {
			bonus--;
		}
		int keys = GameCanvas.instance.heldKeyMask;
		int dx = ((keys & 8) != 0 ? WALK : 0) - ((keys & 4) != 0 ? WALK : 0);
		if (dx != 0) {
			heroDir = dx > 0 ? 1 : -1;
			// The hero moves pixel by pixel, so it stops flush against a wall instead of up to
			// WALK pixels short.
			for (int i = 0; i < WALK && !boxBlocked(heroX + heroDir, heroY, HERO_W, HERO_H); i++) {
				heroX += heroDir;
			}
		}
		// onGround comes from the previous frame's fall.
		if ((keys & 1) != 0 && onGround) {
			heroVy = JUMP;
		}
		// The fall speed is capped at 12, which also bounds the pixel loop below.
		heroVy = Math.min(heroVy + GRAVITY, MAX_FALL);
		int dy = heroVy > 0 ? 1 : -1;
		onGround = false;
		for (int i = 0; i < Math.abs(heroVy); i++) {
			if (boxBlocked(heroX, heroY + dy, HERO_W, HERO_H)) {
				// Hitting a ceiling zeroes the speed too, so the fall starts on the next frame.
				onGround = dy > 0;
				heroVy = 0;
				break;
			}
			heroY += dy;
		}
		if (heroY > mapHeight()) {
			hurt();
			return;
		}
		// The camera centres the hero on the 240x320 screen, clamped to the map. A map smaller
		// than the screen keeps the camera at 0.
		map.cameraX = Math.max(0, Math.min(heroX - 120, mapWidth() - 240));
		map.cameraY = Math.max(0, Math.min(heroY - 160, mapHeight() - 320));
		moveShot();
		for (int e = 0; e < enemyX.length; e++) {
			if (enemyHits[e] <= 0) {
				continue;
			}
			int ahead = enemyDir[e] > 0 ? enemyX[e] + ENEMY_W : enemyX[e] - 1;
			// Enemies turn at walls and at the ends of their ground.
			if (solid(ahead, enemyY[e] + ENEMY_H / 2) || !solid(ahead, enemyY[e] + ENEMY_H)) {
				enemyDir[e] = -enemyDir[e];
			} else {
				enemyX[e] += enemyDir[e] * ENEMY_SPEED;
			}
			if (overlap(heroX, heroY, HERO_W, HERO_H, enemyX[e], enemyY[e], ENEMY_W, ENEMY_H)) {
				hurt();
				// Play stops once dying, so one frame costs at most one life. With cheats on, hurt
				// does not set dying and the loop goes on.
				if (dying) {
					return;
				}
			}
		}
		for (int c = 0; c < coinX.length; c++) {
			if (!coinTaken[c] && overlap(heroX, heroY, HERO_W, HERO_H, coinX[c], coinY[c], COIN_SIZE, COIN_SIZE)) {
				coinTaken[c] = true;
				coins++;
				score += 10;
			}
		}
		if (overlap(heroX, heroY, HERO_W, HERO_H, exitX, exitY, map.cellWidth, map.cellHeight)) {
			levelDone();
		}
	}

	private void moveShot() {
		if (!shotActive) {
			return;
		}
		shotX += shotDir * SHOT_SPEED;
		// The shot ends at a wall or once it is off screen.
		if (solid(shotX + SHOT_W / 2, shotY) || shotX < map.cameraX - SHOT_W || shotX > map.cameraX + 240) {
			shotActive = false;
			return;
		}
		for (int e = 0; e < enemyX.length; e++) {
			if (enemyHits[e] > 0 && overlap(shotX, shotY, SHOT_W, 2, enemyX[e], enemyY[e], ENEMY_W, ENEMY_H)) {
				shotActive = false;
				// Points come only when the hits reach exactly 0. Enemies already at 0 are skipped
				// above.
				if (--enemyHits[e] == 0) {
					score += hardMode ? 200 : 100;
				}
				return;
			}
		}
	}

	/** Touching an enemy or falling out of the map costs a life, except while cheats are on. */
	private void hurt() {
		if (GameCanvas.instance.cheatActivated) {
			// With cheats on, falling out of the map only puts the hero back at the start.
			if (heroY > mapHeight()) {
				respawn();
			}
			return;
		}
		if (vibrationOn) {
			midlet.display.vibrate(300);
		}
		dying = true;
		dyingFrames = DYING_FRAMES;
	}

	private void loseLife() {
		// The lives go down first, so the last life ends the game at 0.
		if (--progress[1] > 0) {
			respawn();
			return;
		}
		dying = false;
		saved = false;
		showMessage(2, 114);
	}

	/** The exit: the time bonus is added; the next level, if any, is saved as the game to continue. */
	private void levelDone() {
		score += bonus;
		if (progress[0] + 1 < LEVEL_COUNT) {
			progress[0]++;
			// progress[0] now holds the next level, and that is what is saved.
			saved = true;
			GameCanvas.instance.saveProgress();
			showMessage(1, 113);
		} else {
			saved = false;
			showMessage(2, 115);
		}
	}

	private void showMessage(int state, int textId) {
		playState = state;
		messageId = textId;
		waiting = true;
		paused = true;
	}

	/** Translated keys: 299 select, 300-303 up/down/left/right, 304/305 soft keys. */
	public void pressKey(int k) {
		if (waiting) {
			// Only select (299) or the left soft key (304) leaves a message.
			if (k == 299 || k == 304) {
				goOn();
			}
			return;
		}
		// The pause menu cannot open while the hero is dying.
		if (k == 305 && !dying) {
			pausedToMenu = true;
			GameCanvas.instance.heldKeyMask = 0;
			GameCanvas.setCurrentScreen(GameCanvas.pauseMenu, null, 100);
			GameCanvas.mode = 0;
		} else if (k == 299 && !dying && !shotActive) {
			shotActive = true;
			shotDir = heroDir;
			shotX = heroDir > 0 ? heroX + HERO_W : heroX - SHOT_W;
			shotY = heroY + HERO_H / 3;
		}
	}

	private void goOn() {
		if (playState == 1) {
			// progress[0] was already moved to the next level in levelDone.
			loadLevel(progress[0]);
			return;
		}
		// The game is over: the name dialog, then the high-score table.
		waiting = false;
		GameCanvas.nameInputOpen = true;
		GameCanvas.mode = 0;
	}

	/** Clears the released key's bit in the canvas's held-key mask. */
	public void releaseKey(int keyCode) {
		for (int i = 0; i < MASK_KEYS.length; i++) {
			if (MASK_KEYS[i] == keyCode) {
				// A direction key and its number key share a bit. Releasing either clears it, even
				// while the other is still held.
				GameCanvas.instance.heldKeyMask &= ~MASK_BITS[i];
			}
		}
	}

	/** Plays the game's music. */
	public void playGameMusic() {
		GameCanvas.playMusic(1);
	}

	/** After the name dialog: the score goes into its table at its rank, and the game is over. */
	public void enterScore() {
		GameCanvas canvas = GameCanvas.instance;
		StringBuffer[] names = hardMode ? canvas.hardScoreNames : canvas.scoreNames;
		int[] values = hardMode ? canvas.hardScoreValues : canvas.scoreValues;
		for (int rank = 0; rank < values.length; rank++) {
			// The comparison is strict: an equal score ranks below the existing one. A score not
			// above any entry is not entered. Lower entries shift down and the last one drops.
			if (score > values[rank]) {
				for (int i = values.length - 1; i > rank; i--) {
					values[i] = values[i - 1];
					names[i] = names[i - 1];
				}
				values[rank] = score;
				// A copy, so later edits of the name box do not change the table.
				names[rank] = new StringBuffer(canvas.nameInput.text.toString());
				break;
			}
		}
		saved = false;
		canvas.saveProgress();
	}

	/** The level, the sprites, the HUD line and any message; also the frozen view behind the pause menus. */
	public void draw(Graphics g) {
		// Removes any translation the menus left.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 240, 320);
		g.setColor(0x5080C0);
		g.fillRect(0, 0, 240, 320);
		if (map == null) {
			return;
		}
		map.draw(g, 0);
		map.draw(g, 1);
		// map.draw may leave its own clip.
		g.setClip(0, 0, 240, 320);
		int cx = map.cameraX, cy = map.cameraY;
		for (int c = 0; c < coinX.length; c++) {
			if (!coinTaken[c]) {
				// frame / 4: animations advance one frame every four ticks.
				sprites.drawFrame(2, frame / 4, coinX[c] - cx, coinY[c] - cy, 0, g);
			}
		}
		for (int e = 0; e < enemyX.length; e++) {
			if (enemyHits[e] > 0) {
				sprites.drawFrame(1, frame / 4, enemyX[e] - cx, enemyY[e] - cy, 0, g);
			}
		}
		if (shotActive) {
			sprites.drawFrame(3, 0, shotX - cx, shotY - cy, 0, g);
		}
		// The dying hero blinks.
		if (!dying || frame % 2 == 0) {
			sprites.drawFrame(0, heroDir > 0 ? 0 : 1, heroX - cx, heroY - cy, 0, g);
		}
		GameData.drawString(GameData.getText(116) + ": " + score + "  " + GameData.getText(117) + ": "
				+ progress[1] + "  " + GameData.getText(118) + ": " + coins, 4, 2, 1, 1, g, 0);
		if (waiting) {
			g.setColor(0);
			g.fillRect(20, 140, 200, 40);
			GameData.drawText(messageId, 0, 120, 150, g, 1);
			GameCanvas.drawSoftKeyLabels(g, 1, -100);
		}
	}
}
