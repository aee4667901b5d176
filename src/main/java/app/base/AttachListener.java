/*
 * Empty callback that takes a Context on attach and does nothing.
 */
package app.base;

import android.content.Context;

public class AttachListener {
    public void onAttach(Context context) {

    }
}
