/*
 * Single-method callback receiving a width and height; BaseTarget.getSize calls it immediately.
 */
package target;

public interface SizeCallback {
    void onSizeReady(int width, int height);
}
