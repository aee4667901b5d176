/*
 * Holds one notification button: its label and the extras that AbstractNotifier puts into the
 * intent the button opens.
 */
package app.notification;

import java.util.Map;

public class NotificationAction {

    private final String title;
    private Map extras;

    public NotificationAction(String title, Map extras) {
        this.title = title;
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public Map getExtras() {
        return extras;
    }

}
