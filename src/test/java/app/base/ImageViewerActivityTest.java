/*
 * Checks the picture viewer that the chapter page opens. pictureOfChapterTwo drives the main
 * activity to chapter 2 through a cross-reference popup and returns the intent that the picture
 * link starts; the first test builds the viewer from that intent. The tests follow the controls
 * overlay between two states: hidden with the window full screen, and shown with it not full
 * screen. They move it by a tap, the full-screen button and the close button. They also check that
 * the overlay's top margin and the app bar's height follow the status bar inset.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    // The viewer the chapter page starts when its picture (chapter 2's cana.jpg) is tapped
    private static Intent pictureOfChapterTwo() throws Exception {
        Activity main = Start.launch();
        WebView page = MainActivityTest.webView(main.getWindow().getDecorView());
        // X-1 opens the cross-reference popup, and its R-0 link, sent to the popup's own web view,
        // moves the main page to chapter 2.
        MainActivityTest.click(page, "X-1");
        MainActivityTest.click(MainActivityTest.webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "R-0");
        // This pins the picture link the next click follows, so a change in the chapter's markup
        // fails here rather than as a missing intent.
        assertTrue(MainActivityTest.html(page).contains("<a href=\"I-0\"><img src=\"cana.jpg\" /></a>"));
        MainActivityTest.click(page, "I-0");
        // getNextStartedActivity returns the intent the activity asked to start without running
        // it; the caller builds the viewer from it.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * True when the window's flags carry the FLAG_FULLSCREEN bit; the tests expect it set exactly
     * while the overlay is hidden.
     */
    private static boolean fullScreen(Activity viewer) {
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void chapterPictureOpensFullScreenAndTheOverlayComesAndGoes() throws Exception {
        Intent intent = pictureOfChapterTwo();
        assertEquals(AppImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cana.jpg", intent.getStringExtra("image-filename"));

        // setup() runs the viewer through create, start and resume, so the picture is loaded and
        // the overlay's starting state set before any assertion.
        Activity viewer = Robolectric.buildActivity(AppImageViewerActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(ViewIds.imageView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(96, shown.getWidth());
        assertEquals(64, shown.getHeight());
        View controls = viewer.findViewById(ViewIds.controlsLayout);
        // With no fullscreen extra, the viewer starts with the overlay hidden and the window full
        // screen; the second test passes false to get the other start.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertTrue(fullScreen(viewer));

        // a tap on the picture shows the overlay and leaves immersive mode
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (10, 10) make one tap.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // A single tap is only taken once the double-tap timeout passes with no second tap, so the
        // looper is run to that timeout plus 100 ms before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertFalse(fullScreen(viewer));

        // The full-screen button hides the overlay and sets the flag again; the close button then
        // finishes the activity.
        viewer.findViewById(ViewIds.fullscreenButton).performClick();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertTrue(fullScreen(viewer));
        viewer.findViewById(ViewIds.closeButton).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void overlayShownAtStartSitsBelowTheStatusBar() {
        // fullscreen false starts the viewer with the overlay shown, without any tap.
        Intent intent = new Intent().putExtra("image-filename", "cana.jpg").putExtra("fullscreen", false);
        Activity viewer = Robolectric.buildActivity(AppImageViewerActivity.class, intent).setup().get();
        View controls = viewer.findViewById(ViewIds.controlsLayout);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertFalse(fullScreen(viewer));

        // A 48 px system bar inset at the top only, dispatched straight to the overlay view.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 0)).build();
        ViewCompat.dispatchApplyWindowInsets(controls, insets);
        // The inset becomes the overlay's top margin and the app bar's height, so the controls
        // start below the status bar.
        assertEquals(48, ((ViewGroup.MarginLayoutParams) controls.getLayoutParams()).topMargin);
        assertEquals(48, viewer.findViewById(ViewIds.appBar).getLayoutParams().height);
    }
}
