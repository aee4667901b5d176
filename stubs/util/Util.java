// Stand-in for the image-loading library's utilities.
package util;

public final class Util {
    private static final int SIZE_ORIGINAL = Integer.MIN_VALUE;

    private Util() {
    }

    /** True when both sizes are positive or stand for the original size. */
    public static boolean isValidDimensions(int width, int height) {
        return isValidDimension(width) && isValidDimension(height);
    }

    private static boolean isValidDimension(int size) {
        return size > 0 || size == SIZE_ORIGINAL;
    }
}
