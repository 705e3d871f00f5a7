public final class Path {
    public int length;
    public short[] cellX;
    public short[] cellY;
    public byte[] stepTypes;
    public boolean complete;
    public int status;
    public int searchSteps;

    public void init(int width, int height, byte profile) {
    }

    public void findPath(short sx, short sy, short tx, short ty) {
    }

    public void release() {
    }
}
