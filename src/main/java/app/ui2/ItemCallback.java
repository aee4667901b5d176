/*
 * Receives button presses from a message dialog; checkbox changes are optional and do nothing by
 * default.
 */
package app.ui2;

import app.dialog.DialogAction;

public interface ItemCallback {
    void onButtonClicked(MessageDialogFragment sender, DialogAction action);

    default void onCheckboxChanged(MessageDialogFragment sender, int index, boolean checked) {
    }
}
