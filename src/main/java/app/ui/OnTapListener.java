/*
 * Declares one no-argument callback, onTap, for implementers to supply.
 */
package app.ui;

public interface OnTapListener
{
    public void onTap();
}
