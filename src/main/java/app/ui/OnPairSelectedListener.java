/*
 * Declares one callback receiving a selected name and value pair.
 */
package app.ui;

public interface OnPairSelectedListener
{
    public void onPairSelected(String name, String value);
}
