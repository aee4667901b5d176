package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheAppNamedByTheAppDefinition() throws Exception {
        Activity activity = Start.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals("Sample Reader", activity.getTitle().toString());
        // The application object is the app host; its component holds the project that the app
        // definition loaded.
        AppHost host = (AppHost) activity.getApplicationContext();
        assertEquals("Sample Bible", host.getAppComponent().getProject().getCurrentBook().getNames().get("en"));
    }

    // A swipe to the left shows the next chapter, to the right the one before; nothing past the first or the last
    // (the introduction is no chapter), or while a quiz is shown
    @Test
    public void swipesTurnTheChapters() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        // Each direction is swiped twice: the first turns the chapter, and the second must leave
        // the page as it is, at the end.
        swipe(page, -1);
        assertTrue(html(page).contains("The wedding at Cana"));
        swipe(page, -1);
        assertTrue(html(page).contains("The wedding at Cana"));
        swipe(page, 1);
        assertTrue(html(page).contains("In the beginning was the Word,"));
        swipe(page, 1);
        assertTrue(html(page).contains("In the beginning was the Word,"));
        // While the quiz is shown, the whole page string is compared, so any change a swipe makes
        // fails the test.
        Start.clickMenuEntry(activity, "John quiz");
        String quiz = html(page);
        swipe(page, -1);
        assertEquals(quiz, html(page));
    }

    @Test
    public void mainPageShowsTheFirstChapterAndAnswersItsLinks() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        String chapter = html(page);
        assertTrue(chapter.contains("In the beginning was the Word,"));
        // The chapter must carry one link of each kind before they are clicked below.
        assertTrue(chapter.contains("href=\"F-0\"") && chapter.contains("href=\"X-0\"") && chapter.contains("href=\"G-0-0\""));

        // the page's links reach the app as file:///android_asset/<link>
        click(page, "F-0");
        assertTrue(popup().contains("The Greek word is “Logos”"));
        click(page, "X-0");
        assertTrue(popup().contains("Gen 1:1"));
        click(page, "G-0-0");
        assertTrue(popup().contains("eternal Son of God"));

        // a reference in a popup moves the main page to its chapter
        click(page, "X-1");
        // The popup lists the reference with an R-0 link. Clicking it in the popup's web view
        // still changes the main page.
        assertTrue(popup().contains("href=\"R-0\">John 2:11"));
        click(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "R-0");
        assertTrue(html(page).contains("The wedding at Cana"));
    }

    // A swipe across the view: to the left (-1) or to the right (1)
    static void swipe(View view, int direction) {
        // Events 0 to 4 are a down, three moves and an up, 20 ms apart, sharing one down time so
        // the view reads them as one gesture. x moves 60 px a step from 360; with direction -1 the
        // finger goes 360, 300, 240, 180, 120 at y 400.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 360 + direction * i * 60, 400, 0));
        }
    }

    static void click(WebView page, String link) {
        // Only the URL matters to the page's client here; the other fields answer as for a tapped
        // main-frame GET link.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("file:///android_asset/" + link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The client must claim the link by returning true; otherwise the WebView would load the
        // URL itself and the test stops here.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request));
        // idle() runs whatever the click posted to the main looper before the caller reads the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This fails if the latest dialog was already dismissed, so an old popup is never read.
        assertTrue(dialog.isShowing());
        return html(webView(dialog.getWindow().getDecorView()));
    }

    static WebView webView(View root) {
        // The first WebView in the order Start.views collects them is returned; a root with none
        // fails the test.
        List<View> views = Start.views(root, new ArrayList<>());
        for (View view : views) {
            if (view instanceof WebView) {
                return (WebView) view;
            }
        }
        throw new AssertionError("no web view");
    }

    static String html(WebView view) {
        // Robolectric records loadDataWithBaseURL calls, and only the last call's data comes back,
        // so a page loaded in another way would not show here.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
