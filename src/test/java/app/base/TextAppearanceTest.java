/*
 * Drives the text-appearance popup under Robolectric and checks that each of its controls changes
 * the chapter page that is rendered. A test opens the popup through the launched activity's menu
 * and flattens the popup's view tree into a list. It then acts on the sliders, a theme swatch or
 * the font row, and reads the body rule back from the chapter web view's HTML through bodyStyle.
 * The activity and popup fields are filled in by openPopup or showPopup, so a test must call one
 * of them before it reads either field. The main looper is idled after actions whose effects are
 * posted rather than run at once.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ColoredTextView;
import app.ui.CustomSeekBar;
import app.ui.FontPreviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The text-appearance popup from the launcher's menu: its sliders, themes and font row re-render the chapter page
@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {

    /**
     * Assigned by openPopup, or directly by a test that changes settings before showing the popup;
     * bodyStyle and the settings lookups read it.
     */
    private MainActivity activity;
    /**
     * Filled in by showPopup; the theme test reads it again later to check that the popup has
     * closed.
     */
    private PopupWindow popup;

    // The popup's views, opened as the menu's entry opens it
    private List<View> openPopup() throws Exception {
        activity = (MainActivity) Start.launch();
        return showPopup();
    }

    /**
     * Idling the main looper after the click lets the posted work that shows the popup run;
     * without it, the latest popup window may not be showing yet. The content view's tree is
     * collected into a fresh list through Start.views.
     */
    private List<View> showPopup() {
        Start.clickMenuEntry(activity, "Text appearance");
        shadowOf(Looper.getMainLooper()).idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return Start.views(popup.getContentView(), new ArrayList<>());
    }

    /**
     * isInstance also admits subclasses, and stream order is kept, so index 0 is the first match
     * in the collected list.
     */
    private <T extends View> List<T> find(List<View> views, Class<T> type) {
        return views.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    // The style of the chapter page's body
    private String bodyStyle() {
        // Takes the text from the first "body {" up to, but not including, the next closing brace.
        // If the page has no body rule, start is -1 and substring throws.
        String html = MainActivityTest.html(MainActivityTest.webView(activity.getWindow().getDecorView()));
        int start = html.indexOf("body {");
        return html.substring(start, html.indexOf('}', start));
    }

    /**
     * Both the down time and the event time are the current uptime, and y is the vertical middle
     * so the touch lands on the bar. An x equal to the view's width is its right edge.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void slidersReRenderTheChapterWithTheNewSpacing() throws Exception {
        List<View> views = openPopup();
        List<CustomSeekBar> sliders = find(views, CustomSeekBar.class);
        assertEquals(2, sliders.size());
        // the values they start at: the reader's spacing (none chosen yet)
        assertEquals(0, sliders.get(0).getProgress());
        assertEquals(100, sliders.get(1).getProgress());
        // At the starting values the body rule carries a zero letter spacing and no line-height at
        // all.
        assertTrue(bodyStyle(), bodyStyle().contains("letter-spacing: 0px;") && !bodyStyle().contains("line-height"));

        // the ends of the bars: the app definition's largest spacing
        CustomSeekBar letters = sliders.get(0);
        // The letter bar gets only a press, yet its value still reaches the page; the line bar
        // gets both a press and a release.
        touch(letters, MotionEvent.ACTION_DOWN, letters.getWidth());
        CustomSeekBar lines = sliders.get(1);
        touch(lines, MotionEvent.ACTION_DOWN, lines.getWidth());
        touch(lines, MotionEvent.ACTION_UP, lines.getWidth());
        // A progress of 250 is shown as the label "2.50" (250 / 100) and is written into the page
        // as line-height 250%.
        assertEquals(250, lines.getProgress());
        List<String> labels = find(views, TextView.class).stream().map(v -> v.getText().toString()).collect(Collectors.toList());
        assertTrue(labels.toString(), labels.contains("5") && labels.contains("2.50"));
        assertTrue(bodyStyle(), bodyStyle().contains("letter-spacing: 5px;") && bodyStyle().contains("line-height: 250%;"));
    }

    // Before a choice: the letter spacing within the app definition's range, the book's line spacing
    @Test
    public void slidersStartWithinTheRangesAndAtTheBooksLineSpacingWhenTheReaderChoseNone() throws Exception {
        // The activity is launched without opening the popup, so the book and app settings below
        // can be changed before the popup reads them.
        activity = (MainActivity) Start.launch();
        ((AppHost) activity.getApplicationContext()).getAppComponent().getProject().getCurrentBook().getSettings()
                .setInteger("line-spacing", 150);
        ((AppHost) activity.getApplicationContext()).getAppComponent().getContent().getProperties().setInteger("letter-spacing-min", 1);
        List<View> views = showPopup();
        // A letter-spacing minimum of 1 lifts the first slider's start from 0 to 1; the second
        // slider starts at the book's 150.
        assertEquals(1, find(views, CustomSeekBar.class).get(0).getProgress());
        assertEquals(150, find(views, CustomSeekBar.class).get(1).getProgress());
    }

    @Test
    public void themeSwatchSetsTheThemeAndReRendersTheChapter() throws Exception {
        List<View> views = openPopup();
        // These are the colours of the starting theme, before any swatch is tapped.
        assertTrue(bodyStyle(), bodyStyle().contains("background-color: #FFFFFF; color: #212121;"));
        // a swatch per theme of the app definition, in its order
        List<ColoredTextView> swatches = find(views, ColoredTextView.class);
        assertEquals("[Normal, Sepia, Dark]", swatches.stream().map(View::getTag).collect(Collectors.toList()).toString());

        // Index 2 is the swatch tagged "Dark", given the tag order asserted above.
        swatches.get(2).performClick();
        assertEquals("Dark", ((AppHost) activity.getApplicationContext()).getAppComponent().getContent().getCurrentTheme());
        assertTrue(bodyStyle(), bodyStyle().contains("background-color: #121212; color: #E0E0E0;"));
        // Choosing a swatch also closes the popup.
        assertFalse(popup.isShowing());
    }

    // The check mark of the font list's row, or null
    private static Object checkMark(RecyclerView rows, int position) {
        // The row's first child must be an ImageView, and a null drawable means the row is
        // unchecked. findViewHolderForAdapterPosition returns null for a row that is not laid out,
        // so the row must already be bound.
        return ((ImageView) ((ViewGroup) rows.findViewHolderForAdapterPosition(position).itemView).getChildAt(0)).getDrawable();
    }

    @Test
    public void fontRowChoosesTheFontThroughTheFontList() throws Exception {
        List<View> views = openPopup();
        assertTrue(bodyStyle(), bodyStyle().contains("font-family: 'Andika';"));
        find(views, FontPreviewView.class).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The font list is a dialog fragment found under the tag "font-list"; the looper idle
        // above lets its transaction commit first.
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("font-list");
        View root = list.getDialog().getWindow().getDecorView();
        RecyclerView rows = find(Start.views(root, new ArrayList<>()), RecyclerView.class).get(0);
        // the app's fonts, the one the chapter is shown in checked; the check moves to the row tapped
        assertEquals(3, rows.getAdapter().getItemCount());
        assertNotNull(checkMark(rows, 0));
        // Row 2 is the third font, which the later assertions expect to be DejaVu Serif.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertNull(checkMark(rows, 0));
        Button ok = root.findViewById(ViewIds.positiveButton);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // Idling lets the dismissal and the re-render run before the page, the preference and the
        // fragment manager are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bodyStyle(), bodyStyle().contains("font-family: 'DejaVu Serif';"));
        // The choice is also stored in the shared preferences under "text-font".
        assertEquals("DejaVu Serif", ((AppHost) activity.getApplicationContext()).getSharedPreferences().getString("text-font", null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("font-list"));
    }
}
