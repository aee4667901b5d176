/*
 * Checks through a minimal BaseTarget subclass that getSize reports the width and height given,
 * Integer.MIN_VALUE for both when none is given, and that a zero or negative size is refused.
 */
package target;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BaseTargetTest {

    /**
     * Empty callbacks: only the sizing inherited from BaseTarget is under test.
     */
    private static class ImageTarget extends BaseTarget {
        ImageTarget() {
        }

        ImageTarget(int width, int height) {
            super(width, height);
        }

        @Override
        public void onResourceReady(Object resource, transition.Transition transition) {
        }

        @Override
        public void onLoadPlaceholder(android.graphics.drawable.Drawable placeholder) {
        }
    }

    /**
     * Reads the size only if the callback runs before getSize returns; otherwise the array stays
     * at zero.
     */
    private static int[] sizeOf(Target target) {
        int[] size = new int[2];
        target.getSize((width, height) -> {
            size[0] = width;
            size[1] = height;
        });
        return size;
    }

    @Test
    public void reportsItsSizeOrTheOriginalSize() {
        assertArrayEquals(new int[] {120, 80}, sizeOf(new ImageTarget(120, 80)));
        assertArrayEquals(new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE}, sizeOf(new ImageTarget()));
        assertThrows(IllegalArgumentException.class, () -> new ImageTarget(0, 80));
        assertThrows(IllegalArgumentException.class, () -> new ImageTarget(120, -1));
    }
}
