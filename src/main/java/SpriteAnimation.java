/*
 * Loads a sprite animation from two resource files and draws its frames on a MIDP Graphics. The
 * constructor runs loadFrames first, which reads parts and sequences and marks which tile images
 * the enabled sequences need. It then loads the images, either through ImageBank or through
 * loadImages, using that mask. Last, computeBounds measures each frame from the loaded tile sizes.
 * drawFrame then looks up a sequence step, finds its frame and part offsets, and draws each part's
 * tile image, with an optional bounds test first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class SpriteAnimation {
    /**
     * Per sequence, the frame id of each step; frameX and frameY hold that step's offset, which is
     * added to every part of the frame.
     */
    public short[][] frameIds;
    public short[][] frameX;
    public short[][] frameY;
    /**
     * Per frame, the image index of each part; tileX and tileY hold the part's offset inside the
     * frame.
     */
    public short[][] tileIndex;
    public short[][] tileX;
    public short[][] tileY;
    /**
     * Per-frame bounding box from computeBounds: the minimum part offsets, and the maximum of each
     * part's offset plus its image size.
     */
    public short[] minY;
    public short[] maxY;
    public short[] minX;
    public short[] maxX;
    /**
     * Scratch values overwritten on every drawFrame call and read only within that call.
     */
    private short curFrame;
    private short curX;
    private short curY;
    private short curTile;
    private int partCount;
    public short originX;
    public short originY;
    private short partX;
    private short partY;
    /**
     * When true, loadFrames doubles every part offset as it reads it; frame offsets are left as
     * they are.
     */
    private boolean doubled = false;
    public ImageBank images = null;

    /**
     * The public constructor always passes false for doubled.
     */
    public SpriteAnimation(MIDlet midlet, String frameFile, String imageFile, boolean[] useMask,
            boolean multiPage, int originX, int originY) {
        this(midlet, frameFile, imageFile, useMask, multiPage, originX, originY, false);
    }

    private SpriteAnimation(MIDlet midlet, String frameFile, String imageFile, boolean[] useMask,
            boolean multiPage, int originX, int originY, boolean doubled) {
        this.doubled = doubled;
        this.originX = (short) originX;
        this.originY = (short) originY;
        boolean[] usedImages = new boolean[256];
        // Must come before image loading, because it fills usedImages, which marks the only tiles
        // worth keeping.
        loadFrames(midlet, frameFile, useMask, usedImages);
        if (multiPage) {
            this.images = new ImageBank(midlet, imageFile, 0, usedImages, doubled);
        } else {
            // Single-page case: an empty ImageBank whose tiles come from loadImages, with unmarked
            // entries set to null.
            this.images = new ImageBank();
            this.images.tiles = loadImageArray(midlet, imageFile, usedImages);
        }
        // Runs last, because it reads images.tiles for the part sizes.
        computeBounds();
    }

    /**
     * A frame with no parts keeps zeros in all four bounds. A null tile counts as width and height
     * 0. Example: parts at x=-5 with width 10 and x=3 with width 4 give minX -5 and maxX max(5, 7)
     * = 7.
     */
    private void computeBounds() {
        int frameCount = this.tileIndex.length;
        this.minX = new short[frameCount];
        this.maxX = new short[frameCount];
        this.maxY = new short[frameCount];
        this.minY = new short[frameCount];
        for (int fi = 0; fi < frameCount; fi++) {
            int parts = this.tileIndex[fi].length;
            // The first part seeds min and max so the loop below only needs to widen them.
            if (parts > 0) {
                this.minX[fi] = this.tileX[fi][0];
                int w = 0;
                if (this.images.tiles[this.tileIndex[fi][0]] != null) {
                    w = this.images.tiles[this.tileIndex[fi][0]].getWidth();
                }
                this.maxX[fi] = (short) (this.tileX[fi][0] + w);
                int h = 0;
                if (this.images.tiles[this.tileIndex[fi][0]] != null) {
                    h = this.images.tiles[this.tileIndex[fi][0]].getHeight();
                }
                this.maxY[fi] = (short) (this.tileY[fi][0] + h);
                this.minY[fi] = this.tileY[fi][0];
            }
            for (int pi = 1; pi < parts; pi++) {
                if (this.tileX[fi][pi] < this.minX[fi]) {
                    this.minX[fi] = this.tileX[fi][pi];
                }
                int w = 0;
                if (this.images.tiles[this.tileIndex[fi][pi]] != null) {
                    w = this.images.tiles[this.tileIndex[fi][pi]].getWidth();
                }
                if (this.tileX[fi][pi] + w > this.maxX[fi]) {
                    this.maxX[fi] = (short) (this.tileX[fi][pi] + w);
                }
                int h = 0;
                if (this.images.tiles[this.tileIndex[fi][pi]] != null) {
                    h = this.images.tiles[this.tileIndex[fi][pi]].getHeight();
                }
                if (this.tileY[fi][pi] + h > this.maxY[fi]) {
                    this.maxY[fi] = (short) (this.tileY[fi][pi] + h);
                }
                if (this.tileY[fi][pi] < this.minY[fi]) {
                    this.minY[fi] = this.tileY[fi][pi];
                }
            }
        }
    }

    /**
     * Stream layout: frame count (short), sequence count (short), format byte, and a flag byte
     * only for format 3. Then each frame: part count (unsigned byte), then for each part a tile
     * index (unsigned byte) and x/y. Then each sequence: step count (unsigned byte), then for each
     * step a frame id (short) and x/y. The coordinate encoding for both is set by the format byte.
     */
    private void loadFrames(MIDlet midlet, String frameFile, boolean[] useMask, boolean[] usedImages) {
        int wideTileX = 0;
        int wideTileY = 0;
        int wideFrameX = 0;
        int wideFrameY = 0;
        // Marks frames used by enabled sequences. It is sized 256, so frame ids must stay below
        // 256 to be marked.
        boolean[] usedFrames = new boolean[256];
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(frameFile);
            dataInputStream = new DataInputStream(inputStream);
            short frameCount = dataInputStream.readShort();
            short sequenceCount = dataInputStream.readShort();
            byte format = dataInputStream.readByte();
            // format 3: flag bits choose short (set) or byte (clear) coordinates
            if (format == 3) {
                byte flags = dataInputStream.readByte();
                wideTileX = (flags & 1) == 1 ? 1 : 0;
                wideTileY = ((flags >> 1) & 1) == 1 ? 1 : 0;
                wideFrameX = ((flags >> 2) & 1) == 1 ? 1 : 0;
                wideFrameY = ((flags >> 3) & 1) == 1 ? 1 : 0;
            }
            this.tileIndex = new short[frameCount][];
            this.tileX = new short[frameCount][];
            this.tileY = new short[frameCount][];
            this.frameIds = new short[sequenceCount][];
            this.frameX = new short[sequenceCount][];
            this.frameY = new short[sequenceCount][];
            for (int fi = 0; fi < frameCount; fi++) {
                // Read unsigned, so a frame can have 0 to 255 parts.
                short parts = (short) dataInputStream.readUnsignedByte();
                this.tileIndex[fi] = new short[parts];
                this.tileX[fi] = new short[parts];
                this.tileY[fi] = new short[parts];
                for (int pi = 0; pi < parts; pi++) {
                    // Unsigned byte 0 to 255, which always fits the 256-entry usedImages mask.
                    this.tileIndex[fi][pi] = (short) dataInputStream.readUnsignedByte();
                    if (format == 1) {
                        this.tileX[fi][pi] = dataInputStream.readByte();
                        this.tileY[fi][pi] = dataInputStream.readByte();
                    } else if (format == 2) {
                        this.tileX[fi][pi] = dataInputStream.readShort();
                        this.tileY[fi][pi] = dataInputStream.readShort();
                    } else if (format == 3) {
                        this.tileX[fi][pi] = wideTileX != 0 ? dataInputStream.readShort() : dataInputStream.readByte();
                        this.tileY[fi][pi] = wideTileY != 0 ? dataInputStream.readShort() : dataInputStream.readByte();
                    } else if (format == 4) {
                        // 12-bit signed x and y packed into three bytes
                        byte nibbles = dataInputStream.readByte();
                        byte lowX = dataInputStream.readByte();
                        byte lowY = dataInputStream.readByte();
                        // The high nibble gives bits 8 to 11 of x and lowX gives bits 0 to 7, a
                        // value from 0 to 4095. Values above 2048 have 4096 subtracted. Example:
                        // nibbles 0xF0 and lowX 0xFF give 4095, so x = -1.
                        this.tileX[fi][pi] = (short) ((((nibbles >> 4) & 0x0F) << 8) | (lowX & 0xFF));
                        this.tileX[fi][pi] = (this.tileX[fi][pi] > 2048 ? (short) (this.tileX[fi][pi] - 4096) : this.tileX[fi][pi]);
                        this.tileY[fi][pi] = (short) (((nibbles & 0xF) << 8) | (lowY & 0xFF));
                        this.tileY[fi][pi] = (this.tileY[fi][pi] > 2048 ? (short) (this.tileY[fi][pi] - 4096) : this.tileY[fi][pi]);
                    }
                    // Doubling happens after decoding, so it applies to every format.
                    if (this.doubled) {
                        this.tileX[fi][pi] *= 2;
                        this.tileY[fi][pi] *= 2;
                    }
                }
            }
            for (int fj = 0; fj < sequenceCount; fj++) {
                short steps = (short) dataInputStream.readUnsignedByte();
                this.frameIds[fj] = new short[steps];
                this.frameX[fj] = new short[steps];
                this.frameY[fj] = new short[steps];
                for (int ii = 0; ii < steps; ii++) {
                    this.frameIds[fj][ii] = dataInputStream.readShort();
                    // A null useMask enables every sequence. Otherwise only sequences whose mask
                    // entry is true mark their frames as used.
                    if (useMask == null || useMask[fj]) {
                        usedFrames[this.frameIds[fj][ii]] = true;
                    }
                    if (format == 1) {
                        this.frameX[fj][ii] = dataInputStream.readByte();
                        this.frameY[fj][ii] = dataInputStream.readByte();
                    } else if (format == 2) {
                        this.frameX[fj][ii] = dataInputStream.readShort();
                        this.frameY[fj][ii] = dataInputStream.readShort();
                    } else if (format == 3) {
                        this.frameX[fj][ii] = wideFrameX != 0 ? dataInputStream.readShort() : dataInputStream.readByte();
                        this.frameY[fj][ii] = wideFrameY != 0 ? dataInputStream.readShort() : dataInputStream.readByte();
                    } else if (format == 4) {
                        // Same 12-bit packing as for the part offsets: the high nibble goes with x
                        // and the low nibble with y.
                        byte nibbles = dataInputStream.readByte();
                        byte lowX = dataInputStream.readByte();
                        byte lowY = dataInputStream.readByte();
                        this.frameX[fj][ii] = (short) ((((nibbles >> 4) & 0x0F) << 8) | (lowX & 0xFF));
                        this.frameX[fj][ii] = (this.frameX[fj][ii] > 2048 ? (short) (this.frameX[fj][ii] - 4096) : this.frameX[fj][ii]);
                        this.frameY[fj][ii] = (short) (((nibbles & 0xF) << 8) | (lowY & 0xFF));
                        this.frameY[fj][ii] = (this.frameY[fj][ii] > 2048 ? (short) (this.frameY[fj][ii] - 4096) : this.frameY[fj][ii]);
                    }
                }
            }
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
        } catch (Exception ex) {
            System.out.println("loadAnimationFile Exception: " + "Błąd pliku o nazwie: " + " " + frameFile);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Turns the frame mask into an image mask: every tile that any used frame refers to is
        // kept.
        for (int ti = 0; ti < this.tileIndex.length; ti++) {
            if (usedFrames[ti]) {
                for (int tj = 0; tj < this.tileIndex[ti].length; tj++) {
                    usedImages[this.tileIndex[ti][tj]] = true;
                }
            }
        }
    }

    /**
     * Layout: three skipped bytes, an unsigned count, then one entry per image. Each entry starts
     * with a header byte. Embedded entries carry a short length and that many bytes in a standard
     * image format, decoded with Image.createImage. A length of zero or less leaves the slot null.
     * Derived entries carry a source index and take a transform from the header's low three bits.
     * The source must be an earlier, already built, non-null entry.
     */
    private static Image[] loadImages(MIDlet midlet, String imageFile, boolean[] useMask) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        Image[] array = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(imageFile);
            dataInputStream = new DataInputStream(inputStream);
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            int count = dataInputStream.readUnsignedByte();
            array = new Image[count];
            for (int i = 0; i < count; i++) {
                byte header = dataInputStream.readByte();
                // bit 7 set: embedded image data; otherwise a transformed copy of an earlier image
                byte embedded = (byte) ((header >> 7) & 0x01);
                if (embedded == 1) {
                    short length = dataInputStream.readShort();
                    if (length > 0) {
                        byte[] src = new byte[length];
                        int j = 0;
                        while (j < length) {
                            src[j] = dataInputStream.readByte();
                            j++;
                        }
                        array[i] = Image.createImage(src, 0, src.length);
                    } else {
                        array[i] = null;
                    }
                } else {
                    int source = dataInputStream.readUnsignedByte();
                    // 1 to 3 rotate by 90, 180 or 270 degrees, and 4 mirrors. 5 to 7 rotate the
                    // same way and then mirror the result. 0 leaves the slot null.
                    int k = header & 0x07;
                    if (k == 1) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_ROT90);
                    } else if (k == 2) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_ROT180);
                    } else if (k == 3) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_ROT270);
                    } else if (k == 4) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_MIRROR);
                    } else if (k == 5) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_ROT90);
                        array[i] = Image.createImage(array[i], 0, 0, array[i].getWidth(),
                                array[i].getHeight(), Sprite.TRANS_MIRROR);
                    } else if (k == 6) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_ROT180);
                        array[i] = Image.createImage(array[i], 0, 0, array[i].getWidth(),
                                array[i].getHeight(), Sprite.TRANS_MIRROR);
                    } else if (k == 7) {
                        array[i] = Image.createImage(array[source], 0, 0, array[source].getWidth(),
                                array[source].getHeight(), Sprite.TRANS_ROT270);
                        array[i] = Image.createImage(array[i], 0, 0, array[i].getWidth(),
                                array[i].getHeight(), Sprite.TRANS_MIRROR);
                    }
                }
            }
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
        } catch (Exception ex) {
            System.out.println("loadImages Exception: " + "Błąd pliku o nazwie: " + " " + imageFile);
            array = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Drops every image whose mask entry is false, so only tiles that used frames need stay in
        // memory.
        if (useMask != null) {
            for (int l = 0; l < array.length; l++) {
                if (!useMask[l]) {
                    array[l] = null;
                }
            }
        }
        return array;
    }

    private static Image[] loadImageArray(MIDlet midlet, String imageFile, boolean[] useMask) {
        return loadImages(midlet, imageFile, useMask);
    }

    /**
     * An out-of-range sequence falls back to 0, and a step past the end wraps. Example: step 7 in
     * a 3-step sequence becomes 7 % 3 = 1. Types 1 and 2 draw only when the frame box, with the
     * origin subtracted from its min edges, spans coordinate 0 on both axes. Type 2 also applies
     * the same test to each part's own image rectangle, so every part's tile must be non-null. Any
     * other type draws all parts. Anchor 0 places each image by its top-left corner.
     */
    public final void drawFrame(int sequence, int step, int x, int y, int type, Graphics g) {
        if (sequence >= this.frameIds.length) {
            sequence = 0;
        }
        if (step >= this.frameIds[sequence].length) {
            step %= this.frameIds[sequence].length;
        }
        this.curFrame = this.frameIds[sequence][step];
        this.curX = this.frameX[sequence][step];
        this.curY = this.frameY[sequence][step];
        if (type == 1 || type == 2) {
            if (x + this.curX + (this.minX[this.curFrame] - this.originX) <= 0 && x + this.curX + this.maxX[this.curFrame] >= 0 && y + this.curY + (this.minY[this.curFrame] - this.originY) <= 0 && y + this.curY + this.maxY[this.curFrame] >= 0) {
                this.partCount = this.tileIndex[this.curFrame].length;
                for (int i = 0; i < this.partCount; i++) {
                    this.curTile = this.tileIndex[this.curFrame][i];
                    this.partX = this.tileX[this.curFrame][i];
                    this.partY = this.tileY[this.curFrame][i];
                    if (type != 2 || (x + this.partX + this.curX - this.originX <= 0 && x + this.partX + this.curX + this.images.tiles[this.curTile].getWidth() >= 0 && y + this.partY + this.curY - this.originY <= 0 && y + this.partY + this.curY + this.images.tiles[this.curTile].getHeight() >= 0)) {
                        g.drawImage(this.images.tiles[this.curTile], x + this.partX + this.curX, y + this.partY + this.curY, 0);
                    }
                }
            }
        } else {
            this.partCount = this.tileIndex[this.curFrame].length;
            for (int j = 0; j < this.partCount; j++) {
                this.curTile = this.tileIndex[this.curFrame][j];
                this.partX = this.tileX[this.curFrame][j];
                this.partY = this.tileY[this.curFrame][j];
                g.drawImage(this.images.tiles[this.curTile], x + this.partX + this.curX, y + this.partY + this.curY, 0);
            }
        }
    }
}
