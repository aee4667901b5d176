// Stand-in for the utility library's integer arithmetic.
package math;

public final class MathUtils {
    private MathUtils() {
    }

    /** a * b, held at Integer.MAX_VALUE or MIN_VALUE where it would overflow. */
    public static int multiply(int a, int b) {
        long product = (long) a * b;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, product));
    }
}
