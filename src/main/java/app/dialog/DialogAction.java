package app.dialog;

import util.EnumUtils;

// A button of the message dialog; its key names it in the dialog's links ("button-yes")
public enum DialogAction {
    SIGN_OUT,
    CANCEL,
    YES,
    NO;

    public String getKey() {
        return EnumUtils.toString(this);
    }

    // The action of a link's key, or null
    public static DialogAction fromKey(String key) {
        return EnumUtils.fromString(values(), key);
    }
}
