/*
 * Declares two no-argument callbacks, one for single taps, one for double.
 */
package app.ui;

public interface OnScreenTapListener
{
    public void onSingleTap();
    public void onDoubleTap();
}
