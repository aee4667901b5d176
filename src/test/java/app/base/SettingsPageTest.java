/*
 * Robolectric tests of the settings page. openSettings builds MainActivity from the launcher
 * intent, clicks menu item 3, checks that a SettingsFragment fills the page container and returns
 * that fragment's WebView. Clicking its I-n links opens a setting, and each test then checks where
 * the choice lands: the stored SharedPreferences (saved), the preferences map the content reads
 * (chosen), and the JavaScript evaluated back on the page. Dialogs are looked up by tag after the
 * main looper runs. The controller and activity fields are shared, so openSettings (or the launch
 * in the font test) must run before the other helpers.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.ui.FontPreviewView;
import app.ui2.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// The settings page from the launcher's menu (tab 3), its list and time dialogs, and the font preview
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    /**
     * Kept so the rotation test can recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Read by dialog, saved and chosen; replaced after recreate, since the old instance no longer
     * holds the dialogs.
     */
    private MainActivity activity;

    // The settings page, opened as the menu's tab 3 opens it in the launcher
    private WebView openSettings() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
        activity = controller.get();
        // Runs the work the setup posted before the menu click; the second idle lets the fragment
        // transaction commit before the container is searched.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(ViewIds.pageContainer);
        assertTrue(page instanceof SettingsFragment);
        return MainActivityTest.webView(page.getView());
    }

    /**
     * Idles first so a dialog shown by the last click is committed. The lookup yields null once
     * the dialog is dismissed, which the tests assert.
     */
    private DialogFragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private SharedPreferences saved() {
        return ((AppHost) activity.getApplicationContext()).getSharedPreferences();
    }

    /**
     * Values in this map are strings, so a checkbox reads as "false" or "true".
     */
    private String chosen(String key) {
        return ((AppHost) activity.getApplicationContext()).getAppComponent().getContent().getPreferences().get(key);
    }

    @Test
    public void checkboxIsToggledSavedAndChangedInThePage() throws Exception {
        WebView page = openSettings();
        String html = MainActivityTest.html(page);
        // The page starts with setting 0 checked, so brief notices are on by default.
        assertTrue(html, html.contains("<a id=\"setting-0\" class=\"setting checked\" href=\"I-0\"><span class=\"box\"></span>"
                + "<span class=\"title\">Brief notices</span>"));
        assertTrue(html, html.contains("href=\"I-1\"><span class=\"title\">Verse layout</span><span id=\"summary-1\" class=\"summary\">Paragraphs</span>"));
        assertTrue(html, html.contains("href=\"I-2\"><span class=\"title\">Daily reminder</span><span id=\"summary-2\" class=\"summary\">07:00</span>"));
        assertTrue(html.contains("function changeCheckbox(index, checked)") && html.contains("function changeSummary(index, summary)"));

        MainActivityTest.click(page, "I-0");
        // The page is updated by a script call rather than reloaded.
        assertEquals("changeCheckbox(0, false)", shadowOf(page).getLastEvaluatedJavascript());
        // Passing true as the default means the assertion holds only if false was actually stored;
        // the later check passes false as the default for the same reason.
        assertFalse(saved().getBoolean("toasts", true));
        // the app's notices follow the setting
        assertEquals("false", chosen("toasts"));
        assertFalse(((AppHost) activity.getApplicationContext()).getAppComponent().getPreferences().areToastsEnabled());

        MainActivityTest.click(page, "I-0");
        assertEquals("changeCheckbox(0, true)", shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(saved().getBoolean("toasts", false));
    }

    @Test
    public void listSettingIsChosenInItsDialog() throws Exception {
        WebView page = openSettings();
        MainActivityTest.click(page, "I-1");
        DialogFragment list = dialog("settings-list");
        WebView choices = MainActivityTest.webView(list.getDialog().getWindow().getDecorView());
        String html = MainActivityTest.html(choices);
        assertTrue(html, html.contains("<div class=\"title\">Verse layout</div>"));
        // The current choice is marked checked, and each choice links to L-n by its index in the
        // list.
        assertTrue(html, html.contains("<a class=\"choice checked\" href=\"L-0\"><span class=\"radio\"></span>Paragraphs</a>"));
        assertTrue(html, html.contains("<a class=\"choice\" href=\"L-1\"><span class=\"radio\"></span>One verse per line</a>"));

        MainActivityTest.click(choices, "L-1");
        // The stored value is the choice's key, while the page summary shows its label.
        assertEquals("one-per-line", saved().getString("verse-layout", null));
        assertEquals("changeSummary(1, 'One verse per line')", shadowOf(page).getLastEvaluatedJavascript());
        assertNull(dialog("settings-list"));
        // the chapter page is written with the layout chosen
        assertEquals("one-per-line", chosen("verse-layout"));
    }

    // The list dialog made again by the system (as after a rotation): the choice is saved all the same
    @Test
    public void listDialogMadeAgainSavesTheChoice() throws Exception {
        MainActivityTest.click(openSettings(), "I-1");
        // Lets the list dialog show before the recreate, so the system restores it in the new
        // activity's fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.recreate().get();
        MainActivityTest.click(MainActivityTest.webView(dialog("settings-list").getDialog().getWindow().getDecorView()), "L-1");
        assertEquals("one-per-line", saved().getString("verse-layout", null));
        assertNull(dialog("settings-list"));
    }

    @Test
    public void timeSettingIsChosenInTheTimeDialog() throws Exception {
        WebView page = openSettings();
        MainActivityTest.click(page, "I-2");
        TimePickerDialog picker = (TimePickerDialog) dialog("settings-time").getDialog();
        // 6:05 is stored as "06:05", with both fields padded to two digits.
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's result is handled on the main looper, so it is idled before the
        // stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06:05", saved().getString("reminder-time", null));
        assertEquals("changeSummary(2, '06:05')", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontPreviewKeepsItsTextInsideBothPaddings() throws Exception {
        // Launched directly, without the settings page; the preview is drawn on its own into a
        // bitmap.
        activity = (MainActivity) Start.launch();
        FontPreviewView preview = new FontPreviewView(activity);
        preview.setAppDefinition(((AppHost) activity.getApplicationContext()).getAppComponent());
        preview.setFontName("DejaVu Serif");
        preview.setText("Wide preview text");
        preview.setPaddingLeftRight(20);
        preview.setPaddingTopBottom(0);
        // A 300 by 200 view with 20 pixels of side padding, so the text must stay within columns
        // 20 to 279.
        preview.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        int left = -1;
        int right = -1;
        // Columns are scanned left to right, so left ends as the first column with any
        // non-transparent pixel and right as the last; e.g. text drawn from 24 to 270 passes both
        // checks.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    left = left < 0 ? x : left;
                    right = x;
                }
            }
        }
        assertTrue("text starts at " + left, left >= 20);
        assertTrue("text ends at " + right, right < 300 - 20);
    }
}
