/*
 * Declares one no-argument callback, onAction, for implementers to supply.
 */
package app.ui;

public interface OnActionListener
{
  public void onAction();
}
