/*
 * Declares one no-argument callback, onConfirm, for implementers to supply.
 */
package app.ui;

public interface OnConfirmListener
{
  public void onConfirm();
}
