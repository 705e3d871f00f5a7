import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite of a resource pack: numbered frames (1..frameTotal), the sequences that play them and
 * the tables the game reads beside them. The art is a plain filled rectangle per frame.
 *
 * Stream (big-endian), read whole by the constructor: int fill colour; short frameTotal; per
 * frame short boxW, boxH, x, y, w, h (the frame box and the filled rect inside it); short x, y,
 * w, h of the sprite box; frameTotal + 1 pairs short x, y (row 0 the sprite anchor, row f the
 * offset of frame f); byte 1 + four shorts for the collision mask, or byte 0; byte sequence
 * count, per sequence byte delay, byte length and the frame numbers as bytes; byte count + bytes
 * of the leg sequences; short count + bytes of the tile types. A count of 0 leaves the field null.
 */
public final class AnimatedSprite {
    public byte[][] sequences;
    public int[][] frameOffsets;
    public int[] spriteBox;
    public int frameTotal;
    public int[] maskRect;
    public int[] sequenceDelays;
    public byte[] legSequences;
    public int[] anchor;
    public int[][] frameRects;
    public int[][] frameSizes;
    public int[] tileTypes;
    private int color;

    /**
     * Reads the whole stream in the order the class comment gives. A short stream throws
     * EOFException, and a negative frameTotal throws NegativeArraySizeException.
     */
    public AnimatedSprite(DataInputStream in) throws IOException {
        color = in.readInt();
        frameTotal = in.readShort();
        frameSizes = new int[frameTotal][];
        frameRects = new int[frameTotal][];
        for (int i = 0; i < frameTotal; i++) {
            frameSizes[i] = new int[] {in.readShort(), in.readShort()};
            frameRects[i] = readShorts(in, 4);
        }
        spriteBox = readShorts(in, 4);
        // The clip origin of a sprite shown through an opening is its box corner.
        anchor = new int[] {spriteBox[0], spriteBox[1]};
        // Has one row more than there are frames: row 0 is the sprite anchor, so frame f reads row
        // f with no minus one.
        frameOffsets = new int[frameTotal + 1][];
        for (int i = 0; i <= frameTotal; i++) {
            frameOffsets[i] = readShorts(in, 2);
        }
        if (in.readByte() != 0) {
            maskRect = readShorts(in, 4);
        }
        // Counts and delays are unsigned bytes, so up to 255 sequences. A sequence length of 0
        // gives an empty array.
        int count = in.readUnsignedByte();
        if (count > 0) {
            sequences = new byte[count][];
            sequenceDelays = new int[count];
            for (int i = 0; i < count; i++) {
                sequenceDelays[i] = in.readUnsignedByte();
                sequences[i] = new byte[in.readUnsignedByte()];
                in.readFully(sequences[i]);
            }
        }
        count = in.readUnsignedByte();
        if (count > 0) {
            legSequences = new byte[count];
            in.readFully(legSequences);
        }
        // Read as a signed short, so a count above 32767 comes out negative and leaves tileTypes
        // null, the same as 0.
        count = in.readShort();
        if (count > 0) {
            tileTypes = new int[count];
            for (int i = 0; i < count; i++) {
                tileTypes[i] = in.readUnsignedByte();
            }
        }
    }

    private static int[] readShorts(DataInputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public void draw(Graphics g, int x, int y, int frame, boolean flipH) {
        // Frames are numbered from 1 and stored at index frame - 1, so frame 0 or below draws
        // nothing.
        if (frame <= 0) {
            return;
        }
        int[] rect = frameRects[frame - 1];
        // Mirrored, the rect is reflected inside its frame box. With boxW 20, x 3 and w 5, left
        // becomes 20 - 3 - 5 = 12.
        int left = flipH ? frameSizes[frame - 1][0] - rect[0] - rect[2] : rect[0];
        g.setColor(color);
        g.fillRect(x + left, y + rect[1], rect[2], rect[3]);
    }

    /**
     * Frame is 1-based here too, so frame 0 throws ArrayIndexOutOfBoundsException.
     */
    public int getFrameWidth(int frame) {
        return frameSizes[frame - 1][0];
    }

    public int getFrameHeight(int frame) {
        return frameSizes[frame - 1][1];
    }

    public int getOffsetX(int entry) {
        return frameOffsets[entry][0];
    }

    public int getOffsetY(int entry) {
        return frameOffsets[entry][1];
    }

    /**
     * Keeps spriteBox, anchor, maskRect, frameTotal and the colour. After this, draw with a frame
     * above 0 and the frame getters throw NullPointerException.
     */
    public void release() {
        sequences = null;
        frameOffsets = null;
        frameRects = null;
        frameSizes = null;
        sequenceDelays = null;
        legSequences = null;
        tileTypes = null;
    }
}
