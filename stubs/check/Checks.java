// Stand-in for the image-loading library's argument checks.
package check;

public final class Checks {
    private Checks() {
    }

    public static <T> T notNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
