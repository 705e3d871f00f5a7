/**
 * A number in 16.16 fixed point held in a long, for the aim angle. Angles are in radians; PI
 * is pi. The operations return new values and leave this one as it is.
 */
public final class FixedPoint {
    private static final int SHIFT = 16;

    /**
     * Pi times 65536, about 205887.4, kept as its integer part.
     */
    public static final FixedPoint PI = raw(205887L);

    /* atan(2^-i) in 16.16, the CORDIC steps of atan2 */
    private static final int[] ATAN_STEPS = {
        51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2
    };

    private long value;

    /** The integer v. */
    public FixedPoint(long v) {
        value = v << SHIFT;
    }

    public FixedPoint(FixedPoint o) {
        value = o.value;
    }

    private static FixedPoint raw(long v) {
        FixedPoint f = new FixedPoint(0L);
        f.value = v;
        return f;
    }

    public boolean equals(FixedPoint o) {
        return value == o.value;
    }

    public boolean greaterThan(FixedPoint o) {
        return value > o.value;
    }

    public boolean lessThan(FixedPoint o) {
        return value < o.value;
    }

    /** True when this differs from the integer v. */
    public boolean notEqualTo(long v) {
        // Shifts v into 16.16 so that the raw values compare directly.
        return value != v << SHIFT;
    }

    public FixedPoint divide(long d) {
        return raw(value / d);
    }

    public FixedPoint multiply(long m) {
        return raw(value * m);
    }

    public FixedPoint add(FixedPoint o) {
        return raw(value + o.value);
    }

    public FixedPoint divideBy(FixedPoint d) {
        // The dividend is shifted first so the quotient keeps 16 fraction bits. For 3.0 / 2.0 this
        // is (196608 << 16) / 131072 = 98304, which is 1.5. A zero divisor throws
        // ArithmeticException.
        return raw((value << SHIFT) / d.value);
    }

    /** The integer part, truncated toward zero. */
    public long toLong() {
        // Uses division rather than >> so that -1.5 gives -1, not -2.
        return value / (1L << SHIFT);
    }

    /**
     * The angle of the point (x, y) in -pi..pi, by CORDIC: the point is turned onto the positive
     * x axis in steps of atan(2^-i) and the steps are summed.
     */
    public static FixedPoint atan2(FixedPoint y, FixedPoint x) {
        long px = x.value;
        long py = y.value;
        long angle = 0;
        // On the x axis the result is 0 or pi; the point (0, 0) gives 0.
        if (py == 0) {
            return raw(px < 0 ? PI.value : 0);
        }
        if (px < 0) {
            /* turn by half a circle into the right half */
            angle = py > 0 ? PI.value : -PI.value;
            px = -px;
            py = -py;
        }
        // The steps add up to about 99.9 degrees, enough for any point in the right half. The
        // CORDIC gain is never corrected because only the angle is returned.
        for (int i = 0; i < ATAN_STEPS.length; i++) {
            long nx;
            if (py > 0) {
                nx = px + (py >> i);
                py -= px >> i;
                angle += ATAN_STEPS[i];
            } else {
                nx = px - (py >> i);
                py += px >> i;
                angle -= ATAN_STEPS[i];
            }
            px = nx;
        }
        return raw(angle);
    }
}
