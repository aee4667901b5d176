/*
 * Tests the app's notifier in two ways. Through the main page, a reading plan started with a
 * reminder schedules an alarm; firing the alarm posts the notification once permission is granted,
 * and sets the next alarm. Directly, NotificationSpec objects of the custom, picture and progress
 * styles, and ones with actions, are built into Notification objects without posting them. Native
 * graphics mode makes the custom style's bitmaps really drawn, so inkIn can count their dark
 * pixels. picture inflates a RemoteViews to reach its image.
 */
package app.base;

import static app.base.MainActivityTest.click;
import static app.base.MainActivityTest.html;
import static app.base.MainActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.webkit.WebView;

import app.notification.NotificationSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import model.NotificationStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

// The app's notifier: the reading plan's reminders from their alarms, and the notifications of each style
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    // The next alarm goes off at the reminder's 08:00, the first to come after the test's start (a day of 25 hours
    // at most, when the clocks go back)
    private static void assertNextEightOClock(ShadowAlarmManager alarms, long start) {
        // The alarm's clock time is turned into milliseconds since midnight in the default time
        // zone, and it must be exactly eight hours. For example, 08:00:00.000 gives ((8 * 60 + 0)
        // * 60 + 0) * 1000 = 28,800,000.
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(at);
        assertEquals(8 * 60 * 60 * 1000, ((time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)) * 60
                + time.get(Calendar.SECOND)) * 1000 + time.get(Calendar.MILLISECOND));
        // The alarm must fall after the start and no more than 25 hours from now, so it is the
        // coming 08:00 and not the one a day later.
        assertTrue(at > start && at <= System.currentTimeMillis() + 25 * 60 * 60 * 1000);
    }

    @Test
    public void planStartedWithAReminderPostsItFromItsAlarm() throws Exception {
        long start = System.currentTimeMillis();
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);

        // no dates, one reminder at the time it has until one is chosen (08:00)
        Start.clickMenuEntry(activity, "Reading plans");
        // P-gospel opens the plan and PLAN-start its setup. The first R-1 takes no set days, and
        // the second R-1 takes one reminder. The last PLAN-next steps pass the reminder's time as
        // it stands.
        click(page, "P-gospel");
        click(page, "PLAN-start");
        click(page, "R-1");
        click(page, "PLAN-next");
        click(page, "R-1");
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Plan started"));
        // Exactly one alarm is scheduled, for the one reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNextEightOClock(alarms, start);
        // Starting a plan with a reminder asks for the notification permission, and only that one.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // without the permission (API 33+) nothing is posted, but the next alarm is set
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's work runs on the main looper, so the looper is idled before notifications
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        // The fired alarm is replaced by the next one, so one alarm is still scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // With the permission granted, the next firing posts the reminder.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals("channel-message", reminder.getChannelId());
        // The title is the plan's name, and the text is the first day's readings joined by a comma
        // and a space.
        assertEquals("John in a week", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("John 1:1-5, John 1:14", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNextEightOClock(alarms, start);
        // The channels exist once a reminder is posted: messages at high importance, and the media
        // player channel without a sound.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("channel-message").getImportance());
        assertEquals("Reminders and messages", manager.getNotificationChannel("channel-message").getName().toString());
        assertNull(manager.getNotificationChannel("channel-media-player").getSound());

        // a tap opens the launcher
        Intent opened = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // the plan stopped: its alarm is cancelled
        Start.clickMenuEntry(activity, "Plan settings");
        click(page, "PLAN-stop");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    // The title and text drawn into the custom layout's picture: one line each, all of the text when expanded
    @Test
    public void customSpecDrawsTitleAndTextIntoItsPicture() {
        // buildNotification returns the notification without posting it, so each style is checked
        // with no alarm or permission involved.
        AppHost host = (AppHost) RuntimeEnvironment.getApplication();
        NotificationSpec spec = new NotificationSpec("channel-message", "John in a week",
                "In the beginning was the Word, and the Word was with God, and the Word was God. The same was in the beginning with God.");
        // CUSTOM draws the title and text into bitmaps, which the content and big content
        // RemoteViews show in an ImageView.
        spec.setStyle(NotificationStyle.CUSTOM);
        Notification notification = host.getNotifier().buildNotification(spec);

        Bitmap collapsed = picture(notification.contentView);
        Bitmap expanded = picture(notification.bigContentView);
        // More than 100 dark pixels shows that text was drawn at all. The expanded picture must be
        // over twice as high, since the long text is written whole there, while both pictures
        // share one width.
        assertTrue(inkIn(collapsed) > 100);
        assertTrue(expanded.getHeight() > collapsed.getHeight() * 2);
        assertEquals(collapsed.getWidth(), expanded.getWidth());
    }

    // A picture's notification shows it and opens the file through the app's FileProvider; progress is ongoing below 100
    @Test
    public void pictureAndProgressSpecs() throws Exception {
        // The content intent maps the file through FileProvider, so the provider's folders from
        // earlier tests are cleared first.
        MediaFileManagerTest.forgetFileProviderFolders();
        AppHost host = (AppHost) RuntimeEnvironment.getApplication();
        File file = new File(host.getCacheDir(), "clip.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG written to the cache; its width read back from EXTRA_PICTURE shows the
            // file was decoded into the big picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotificationSpec picture = new NotificationSpec("channel-media-player", "Clip", "Saved");
        picture.setStyle(NotificationStyle.PICTURE);
        picture.setFilePath(file.getPath());
        Notification shown = host.getNotifier().buildNotification(picture);
        assertEquals(8, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // The content intent views the file by its content URI with the image/png type, not by its
        // file path.
        Intent view = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://app.reader.file.provider/cache/clip.png", view.getData().toString());
        assertEquals("image/png", view.getType());

        NotificationSpec progress = new NotificationSpec("channel-media-player", "Clip", "Encoding");
        progress.setStyle(NotificationStyle.PROGRESS);
        progress.setProgress(40);
        // At 40 the notification carries FLAG_ONGOING_EVENT; at 100 the flag is cleared, so the
        // user can dismiss it.
        assertTrue((host.getNotifier().buildNotification(progress).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        progress.setProgress(100);
        assertEquals(0, host.getNotifier().buildNotification(progress).flags & Notification.FLAG_ONGOING_EVENT);
    }

    // Each notification's action opens with its own extras, not those of the one posted after it
    @Test
    public void actionsOfTwoNotificationsKeepTheirExtras() {
        AppHost host = (AppHost) RuntimeEnvironment.getApplication();
        Notification[] shown = new Notification[2];
        // Both notifications are built before either intent is read. Had the second PendingIntent
        // replaced the first one's extras, shown[0] would read plan-1.
        for (int i = 0; i < 2; i++) {
            NotificationSpec spec = new NotificationSpec("channel-message", "Plan " + i, "John 1");
            spec.addAction("Read", Map.of("plan", "plan-" + i));
            shown[i] = host.getNotifier().buildNotification(spec);
        }
        assertEquals("plan-0", shadowOf(shown[0].actions[0].actionIntent).getSavedIntent().getStringExtra("plan"));
        assertEquals("plan-1", shadowOf(shown[1].actions[0].actionIntent).getSavedIntent().getStringExtra("plan"));
    }

    private static Bitmap picture(RemoteViews views) {
        // apply inflates the RemoteViews into real views under a throwaway parent, and the image
        // view's bitmap is taken from those.
        View view = views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((BitmapDrawable) ((ImageView) view.findViewById(ViewIds.notificationImage)).getDrawable()).getBitmap();
    }

    // The number of pixels drawn dark
    private static int inkIn(Bitmap bitmap) {
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as ink when its alpha is over 128 and its red is under 100, so a
                // white or transparent background adds nothing.
                if (Color.alpha(pixel) > 128 && Color.red(pixel) < 100) {
                    ink++;
                }
            }
        }
        return ink;
    }
}
