/*
 * Declares one callback that receives the new boolean value when notified.
 */
package app.ui;

public interface OnValueChangedListener
{
  public void onValueChanged(boolean value);
}
