package app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.base.AppHost;

// A reading plan's reminder alarm: the app's notifier posts the reminder and sets the next alarm
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * The extra names the plan by its title; the notifier posts its reminder and sets the alarm
     * again
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((AppHost) context.getApplicationContext()).getNotifier().showReminder(intent.getStringExtra(AppNotifier.EXTRA_PLAN));
    }
}
