package app.dialog;

import java.util.Locale;

// A button of the message dialog; its key names it in the dialog's links ("button-yes")
public enum DialogAction {
    SIGN_OUT,
    CANCEL,
    YES,
    NO;

    public String getKey() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    // The action of a link's key, or null
    public static DialogAction fromKey(String key) {
        for (DialogAction action : values()) {
            if (action.getKey().equals(key)) {
                return action;
            }
        }
        return null;
    }
}
