package app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.plan.DateNames;
import app.plan.Item;
import app.plan.ItemType;
import app.plan.PlanSection;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plan.ScheduleEntry;

import config.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

// The app's notifier: posts the reminders of the reading plans, each from an alarm set for the plan's next reminder
public class AppNotifier extends AbstractNotifier {

    // The extra of the alarm's intent that names the plan (its title, by which the plans are found)
    static final String EXTRA_PLAN = "plan";

    public AppNotifier(Context context, AppConfig config) {
        super(context, config);
    }

    // Sets an alarm for the next reminder of each started plan that has one; cancels the others' alarms
    @Override
    public void prepare() {
        // Every plan is walked, so each alarm is either set or cancelled
        for (PlanSetup plan : getPlanManager().getPlans(EnumSet.allOf(PlanStatus.class))) {
            // The request code is the title's hash and the intent does not change, so set replaces
            // a plan's earlier alarm and cancel finds it
            PendingIntent alarm = createAlarmIntent(plan);
            Date date = plan.getReminderDate();
            // While the notifier is not configured, every alarm is cancelled
            if (isConfigured() && date != null) {
                getAlarmManager().set(AlarmManager.RTC_WAKEUP, date.getTime(), alarm);
            } else {
                getAlarmManager().cancel(alarm);
            }
        }
    }

    // Posts the plan's reminder (its title, and the readings of its first day not all read), then sets the next one
    public void showReminder(String title) {
        PlanSetup plan = getPlanManager().findPlan(title);
        // A plan not found, not started or with nothing left to read posts nothing; the alarms are
        // still prepared below
        ScheduleEntry entry = plan != null && plan.isStarted() ? plan.getSchedule().findOpenEntry() : null;
        if (entry != null && canPostNotifications()) {
            String language = getConfig().getPreferences().getLanguage();
            NotificationSpec spec = new NotificationSpec("channel-message", plan.getLocalizedTitle().getText(language),
                    getReadings(entry.getDay(), language));
            // The title's hash as id, so a plan's new reminder replaces its previous one
            showNotification(title.hashCode(), buildNotification(spec));
        }
        // An alarm fires once, so the next one is set here
        prepare();
    }

    // The passages of the day, as its page shows them
    private String getReadings(PlanSection day, String language) {
        List<String> readings = new ArrayList<>();
        for (Item item : day.getItems()) {
            // Headings and notes are left out
            if (item.getType() == ItemType.REFERENCE) {
                readings.add(item.getLabel().getText(language));
            }
        }
        return String.join(", ", readings);
    }

    private PendingIntent createAlarmIntent(PlanSetup plan) {
        // The title is what findPlan looks the plan up by
        Intent intent = new Intent(getContext(), ReminderReceiver.class).putExtra(EXTRA_PLAN, plan.getTitle());
        return PendingIntent.getBroadcast(getContext(), plan.getTitle().hashCode(), intent, getPendingIntentFlags());
    }

    private DateNames getPlanManager() {
        return getConfig().getProject().getPlanManager();
    }
}
