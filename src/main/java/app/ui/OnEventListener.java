/*
 * Declares one no-argument callback, onEvent, for implementers to supply.
 */
package app.ui;

public interface OnEventListener
{
    public void onEvent();
}
