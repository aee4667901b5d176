package app.base;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.feed.RetrofitHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity, then the page of the menu whose
 * tab id -Dstart.tab names, or the menu's entry whose title -Dstart.menu names, if any, then follows the links
 * -Dstart.links names (in the open popup, else in the main page; an activity a link starts is then shown).
 * Prints the alarms set and the notifications posted (-Dstart.alarms=fire lets the alarms go off) and the texts
 * shown, and writes a PNG of the window and the HTML of each WebView to target/.
 *
 *   mvn -q test -Dtest=Start
 *   mvn -q test -Dtest=Start -Dstart.tab=3
 *   mvn -q test -Dtest=Start "-Dstart.menu=John quiz"
 *   mvn -q test -Dtest=Start -Dstart.links=X-1,R-0,I-0
 *   mvn -q test -Dtest=Start "-Dstart.menu=Reading plans" -Dstart.links=P-gospel,PLAN-start,R-1,PLAN-next,R-1,PLAN-next,PLAN-next -Dstart.alarms=fire
 *
 * Not a *Test class: a plain "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    // The launcher's intent, as the home screen makes it from the manifest
    static Intent launcherIntent() {
        // The package name scopes the query to this app's own manifest, as the home screen's
        // launcher intent would.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest of " + pkg);
        }
        // When several activities match, the first the package manager returns is the one started.
        ActivityInfo info = found.get(0).activityInfo;
        // NEW_TASK, as a launcher starts the activity from outside any task of the app.
        return intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Activity launch() throws ClassNotFoundException {
        Intent intent = launcherIntent();
        // The class comes from the manifest entry, so no activity is named in code. asSubclass
        // throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // setup() runs create, start and resume. Idling then runs what those posted to the main
        // thread, so the views are complete before anyone reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first, parent before children, the given view included. start() numbers the WebViews
     * in this order.
     */
    static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), out);
            }
        }
        return out;
    }

    // Waits for the calls the pages made over the network (the feed page's), and runs what they posted to the main thread
    static void awaitCalls() throws InterruptedException {
        // This cast assumes Retrofit's call factory is an OkHttpClient; anything else throws
        // ClassCastException.
        Dispatcher calls = ((OkHttpClient) RetrofitHolder.getRetrofit().callFactory()).dispatcher();
        // A 10-second cap. Calls still running after it are left alone, and no error is raised.
        long deadline = System.currentTimeMillis() + 10000;
        // Idle first, so calls the main thread has yet to enqueue are in the dispatcher before it
        // is counted.
        shadowOf(Looper.getMainLooper()).idle();
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Responses reach the pages through callbacks posted to the main thread; this idle runs
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Clicks the entry of the activity's menu that has the given title
    static void clickMenuEntry(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences and may be styled, so contentEquals compares characters.
            // The first entry with a matching title is clicked.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    // Prints the texts shown in the view and writes its picture
    private static void screenshot(View root, File png) throws Exception {
        for (View v : views(root, new ArrayList<>())) {
            // isShown requires every ancestor to be visible; getGlobalVisibleRect is false for a
            // view clipped entirely away.
            if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
                System.out.println("text: " + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
            }
        }
        // createBitmap throws if the view has zero width or height, that is, if it was never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    // Prints the alarms the app set and, with -Dstart.alarms=fire, lets them go off (the permission to post given);
    // then prints the notifications posted
    private static void printAlarmsAndNotifications(Activity activity) {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // A copy, so firing an alarm, which can change the scheduled alarms, leaves the loop's
        // list as it was. Alarms set while firing are printed but not fired in this pass.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            System.out.println("alarm: " + new Date(alarm.triggerAtTime));
            if ("fire".equals(System.getProperty("start.alarms"))) {
                // The permission is granted before firing so that what the alarm posts can be
                // shown as a notification.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                shadowOf(alarms).fireAlarm(alarm);
                // Runs the work the fired alarm posted to the main thread, before the
                // notifications are read.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + shown.getChannelId() + " \"" + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" \"" + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("start: " + activity.getComponentName().flattenToShortString());
        String tab = System.getProperty("start.tab", "");
        String entry = System.getProperty("start.menu", "");
        String links = System.getProperty("start.links", "");
        String name = "start";
        // When both are given, start.tab wins and start.menu is ignored.
        if (!tab.isEmpty()) {
            // start.tab is a menu item id, not a position. A value that is not a number throws
            // NumberFormatException.
            shadowOf(activity).clickMenuItem(Integer.parseInt(tab));
            awaitCalls();
            name += "-tab" + tab;
        } else if (!entry.isEmpty()) {
            clickMenuEntry(activity, entry);
            // For the file names, each run of non-word characters becomes "-": "John quiz" gives
            // "start-John-quiz".
            name += "-" + entry.replaceAll("\\W+", "-");
        }
        if (!links.isEmpty()) {
            for (String link : links.split(",")) {
                // Read again for each link, since the previous link may have opened or closed a
                // dialog.
                Dialog popup = ShadowDialog.getLatestDialog();
                View root = (popup != null && popup.isShowing() ? popup.getWindow() : activity.getWindow()).getDecorView();
                // Clicks in the first WebView under the root, in views() order.
                MainActivityTest.click(MainActivityTest.webView(root), link);
            }
            // Checked once, after all links: only the next started activity is shown, and it
            // replaces activity for the rest of the output.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, started).setup().get();
                System.out.println("started: " + activity.getComponentName().flattenToShortString());
            }
            // For example, "X-1,R-0" adds "-X-1-R-0".
            name += "-" + links.replaceAll("\\W+", "-");
        }
        shadowOf(Looper.getMainLooper()).idle();
        printAlarmsAndNotifications(activity);
        View decor = activity.getWindow().getDecorView();
        // Collected before the screenshots; this list supplies the WebViews below.
        List<View> views = views(decor, new ArrayList<>());
        // Relative to the working directory, which under Maven is the module's.
        File dir = new File("target");
        screenshot(decor, new File(dir, name + ".png"));
        // a popup window (the text-appearance popup) is not drawn in the window: its own picture
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            screenshot(popup.getContentView(), new File(dir, name + "-popup.png"));
        }

        // n counts WebViews in tree order, so the files are -webview0, -webview1 and so on in that
        // order.
        int n = 0;
        for (View v : views) {
            if (v instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) v);
                // Data loaded with a base URL is taken first. If neither kind of load happened,
                // html stays null and no file is written.
                String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
                if (html == null && web.getLastLoadData() != null) {
                    ShadowWebView.LoadData data = web.getLastLoadData();
                    // loadData content may be base64 as its encoding says; it is decoded as UTF-8.
                    html = "base64".equalsIgnoreCase(data.encoding)
                            ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8) : data.data;
                }
                if (web.getLastLoadedUrl() != null) {
                    System.out.println("webview " + n + " url: " + web.getLastLoadedUrl());
                }
                if (html != null) {
                    File file = new File(dir, name + "-webview" + n + ".html");
                    Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
                    System.out.println("webview " + n + " html: " + file);
                }
                n++;
            }
        }
    }
}
