public final class FixedPoint {
    public static final FixedPoint UNIT = new FixedPoint(0L);

    public FixedPoint(long v) {
    }

    public FixedPoint(FixedPoint o) {
    }

    public boolean equals(FixedPoint o) {
        return false;
    }

    public boolean greaterThan(FixedPoint o) {
        return false;
    }

    public boolean lessThan(FixedPoint o) {
        return false;
    }

    public boolean notEqualTo(long v) {
        return false;
    }

    public FixedPoint divide(long d) {
        return this;
    }

    public FixedPoint multiply(long m) {
        return this;
    }

    public FixedPoint add(FixedPoint o) {
        return this;
    }

    public FixedPoint divideBy(FixedPoint d) {
        return this;
    }

    public long toLong() {
        return 0;
    }

    public static FixedPoint atan2(FixedPoint y, FixedPoint x) {
        return x;
    }
}
