/*
 * Static helper whose parameters mirror ItemCallback.onCheckboxChanged, taking the callback
 * together with the sender dialog, checkbox index and checked state.
 */
package app.ui2;

public abstract class CallbackUtils {

    public static void notifyCheckbox(final ItemCallback callback,
                                      final MessageDialogFragment messageDialogFragment,
                                      final int index,
                                      final boolean checked) {
    }
}
