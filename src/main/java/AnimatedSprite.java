import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    public byte[][] sequences;
    public int[][] frameOffsets;
    public int[] frameSize;
    public int frameTotal;
    public int[] maskRect;
    public int[] frameDelays;
    public byte[] frameMap;
    public int[] anchor;
    public int[][] frameRects;
    public int[][] frameSizes;
    public int[] tileTypes;

    public AnimatedSprite(DataInputStream in) throws IOException {
    }

    public void draw(Graphics g, int x, int y, int frame, boolean flipH) {
    }

    public int getFrameWidth(int frame) {
        return 0;
    }

    public int getFrameHeight(int frame) {
        return 0;
    }

    public int getOffsetX(int entry) {
        return 0;
    }

    public int getOffsetY(int entry) {
        return 0;
    }

    public void release() {
    }
}
