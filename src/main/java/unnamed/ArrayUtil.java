/*
 * Sets every element of a short or int array to one value, from the last index down; an empty
 * array stays unchanged.
 */
package unnamed;

/**
 * Fills whole arrays with one value.
 */
public final class ArrayUtil {

    /**
     * A null array throws NullPointerException at the length read.
     */
    public static void fill(short[] array, short value) {
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = value;
        }
    }

    public static void fill(int[] array, int value) {
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = value;
        }
    }
}
