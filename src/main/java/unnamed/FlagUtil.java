package unnamed;

/**
 * Bit-mask tests on flag words. A byte argument widens to int, so one method serves both.
 */
public final class FlagUtil {

    /** True when any bit of mask is set in value: hasFlag(6, 2) is true, hasFlag(4, 3) is false. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /** Returns value with the bits of mask set. */
    public static int setFlag(int value, int mask) {
        return value | mask;
    }
}
