/*
 * Holds a Context and supplies chooser hooks that, as written, report disabled and invisible,
 * return no items and ignore selection.
 */
package app.base;

import android.content.Context;

import java.util.List;

public class ChooserBase {
    private final Context context;

    public ChooserBase(Context context) {
        this.context = context;
    }

    public boolean isEnabledFor(PermissionHelper permissionHelper) {
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    public List getItems() {
        return null;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    public void onSelected(PermissionHelper permissionHelper) {
        
    }
}
