/*
 * Tests the message dialog and the web dialog by showing them through MainActivity and reading the
 * HTML of the web view inside each dialog's window. Link clicks are simulated by href name with
 * MainActivityTest.click, and the recorder callback appends every button action and checkbox
 * change to answers, so a test compares that list. shownMessage() idles the main looper before
 * looking the dialog up by its "message" tag, and returns null once it is dismissed. The last test
 * reaches isLandscape through a small page subclass.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.TextView;

import app.dialog.DialogAction;
import app.ui2.BaseAudioFragment;
import app.ui2.DialogMessage;
import app.ui2.ItemCallback;
import app.ui2.MessageDialogFragment;
import app.ui2.WebDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The message dialog and the web dialog as the launcher shows them, and what every page takes from its base
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Filled by the recorder; a new list for each test, since JUnit makes a fresh instance.
     */
    private final List<String> answers = new ArrayList<>();

    private final ItemCallback recorder = new ItemCallback() {
        @Override
        public void onButtonClicked(MessageDialogFragment sender, DialogAction action) {
            // Stored by its string form, so the tests compare values such as "NO".
            answers.add(String.valueOf(action));
        }

        @Override
        public void onCheckboxChanged(MessageDialogFragment sender, int index, boolean checked) {
            // Stored as index=checked, for example "1=true".
            answers.add(index + "=" + checked);
        }
    };

    private static MainActivity launch() throws Exception {
        return (MainActivity) Start.launch();
    }

    private static MessageDialogFragment shownMessage(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message");
    }

    private static WebView page(MessageDialogFragment dialog) {
        return MainActivityTest.webView(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    public void buttonLinkReachesTheCallbackAndClosesTheDialog() throws Exception {
        MainActivity activity = launch();
        DialogMessage message = new DialogMessage("Sign out", "Sign out of your account?");
        message.enableYesNo();
        message.setCallback(recorder);
        activity.showMessageFragment(message);
        MessageDialogFragment dialog = shownMessage(activity);
        String html = MainActivityTest.html(page(dialog));
        assertTrue(html, html.contains("href=\"button-yes\">Yes</a>") && html.contains("href=\"button-no\">No</a>"));

        MainActivityTest.click(page(dialog), "button-no");
        // Clicking the No link reports NO to the callback, and the next line finds the dialog
        // removed.
        assertEquals(List.of("NO"), answers);
        assertNull(shownMessage(activity));
    }

    // Made again by the system (as after a rotation), the dialog shows the same message
    @Test
    public void messageDialogMadeAgainShowsItsMessage() throws Exception {
        // setup() takes the activity through create, start and resume, so recreate() can tear it
        // down and build a new one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
        controller.get().showMessageNoFinish("Sign in", "The sign-in failed.");
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        // controller.get() now returns the new activity, whose fragment manager holds the dialog
        // made again.
        String html = MainActivityTest.html(page(shownMessage(controller.get())));
        assertTrue(html, html.contains("The sign-in failed."));
    }

    @Test
    public void checkboxLinkTogglesTheBoxInThePage() throws Exception {
        MainActivity activity = launch();
        DialogMessage message = new DialogMessage("Options", "");
        message.addItem("Keep me signed in");
        message.addItem("Remember my email");
        message.setCallback(recorder);
        activity.showMessageFragment(message);
        WebView page = page(shownMessage(activity));
        assertTrue(MainActivityTest.html(page).contains("<a id=\"checkbox-1\" class=\"checkbox\" href=\"checkbox-1\">"));

        MainActivityTest.click(page, "checkbox-1");
        // Each click changes the box inside the page by running changeCheckbox with the index and
        // the new state.
        assertEquals("changeCheckbox(1, true)", shadowOf(page).getLastEvaluatedJavascript());
        MainActivityTest.click(page, "checkbox-1-unchecked");
        assertEquals("changeCheckbox(1, false)", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(List.of("1=true", "1=false"), answers);
        // The dialog stays open after checkbox clicks, unlike after a button.
        assertTrue(shownMessage(activity).isVisible());
    }

    @Test
    public void progressMovesInStepsOfFive() throws Exception {
        MainActivity activity = launch();
        activity.showMessageFromSettings(new DialogMessage("", "Looking for the audio file"));
        WebView page = page(shownMessage(activity));
        assertTrue(MainActivityTest.html(page).contains("function updateProgress(percent)"));
        activity.updateMessageProgress(3);
        assertEquals("updateProgress(5);", shadowOf(page).getLastEvaluatedJavascript());
        activity.updateMessageProgress(42);
        // 3 becomes 5 and 42 becomes 40, which fits rounding to the nearest multiple of five;
        // truncating would have given 0 for 3.
        assertEquals("updateProgress(40);", shadowOf(page).getLastEvaluatedJavascript());
        activity.dismissMessage();
        assertNull(shownMessage(activity));
    }

    @Test
    public void aboutEntryShowsTheAboutPageInTheWebDialogThatItsButtonCloses() throws Exception {
        MainActivity activity = launch();
        // the feed page sets the window's title; the about page names the app
        activity.setTitle("News");
        Start.clickMenuEntry(activity, "About");
        shadowOf(Looper.getMainLooper()).idle();
        WebDialogFragment dialog = (WebDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about");
        String html = MainActivityTest.html(MainActivityTest.webView(dialog.getDialog().getWindow().getDecorView()));
        assertTrue(html, html.contains("<body class=\"about\">") && html.contains("Sample Reader") && html.contains("World English Bible"));
        TextView close = dialog.getDialog().findViewById(ViewIds.positiveButton);
        assertEquals("Close", close.getText().toString());
        // ui.button.about-close: DejaVu Sans, which the app definition ships as fonts/DejaVuSans.ttf, at 16sp
        Typeface font = close.getTypeface();
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(font).getFontDescription().getFamilyName());
        // The expected size is 16sp converted to pixels for the current display, compared with a
        // tolerance of 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, activity.getResources().getDisplayMetrics()),
                close.getTextSize(), 0.01f);

        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the close click and an idle, no fragment with the "about" tag is left.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("about"));
    }

    // A page of the app, to ask its base
    public static class Page extends BaseAudioFragment {
        /**
         * Exposes the base page's isLandscape to this test.
         */
        boolean landscape() {
            return isLandscape();
        }
    }

    @Test
    public void orientationFollowsTheScreensSize() throws Exception {
        MainActivity activity = launch();
        Page page = new Page();
        // Added without a container and committed with commitNow, so the page is attached before
        // the checks.
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        assertTrue(page.landscape());
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        // A width greater than the height counts as landscape: 640 by 360 dp is, 360 by 640 dp is
        // not.
        assertFalse(page.landscape());
    }
}
