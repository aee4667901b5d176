/*
 * Drives the app's custom widgets under Robolectric with synthetic touch events, measure specs and
 * drawings into bitmaps, then checks taps, sizes, zoom scale, pixels, progress and page
 * transforms. The helpers build single-finger and two-finger MotionEvents, tap a view, and advance
 * the main looper so delayed tap callbacks fire. Tests measure views at a fixed width of 200 px,
 * and the playing-state test draws into a native-graphics bitmap to read pixels. The later tests
 * check the numbers that a seek bar, a page transformer and several small widgets produce for
 * given inputs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.base.MainActivity;
import app.media.composer.AudioState;

import settings.PageTransitionStyle;

import style.ButtonStyle;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static MotionEvent touch(long downTime, long time, int action, float x) {
        // The event has one pointer at y 10 and no meta state; only x, the action and the times
        // vary.
        return MotionEvent.obtain(downTime, time, action, x, 10, 0);
    }

    private static void tap(View view, long downTime) {
        view.onTouchEvent(touch(downTime, downTime, MotionEvent.ACTION_DOWN, 10));
        // The finger lifts 50 ms after it goes down at the same place, which makes a tap rather
        // than a drag.
        view.onTouchEvent(touch(downTime, downTime + 50, MotionEvent.ACTION_UP, 10));
    }

    // The taps the listener hears after a single tap, then a double tap, on the view
    private static List<String> singleThenDoubleTap(View view, List<String> taps) {
        long now = SystemClock.uptimeMillis();
        tap(view, now);
        // Idling the paused main looper for a second also advances the system clock, letting the
        // delayed single-tap callback fire before the next taps.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The time is read again because the idle above moved the clock forward.
        now = SystemClock.uptimeMillis();
        tap(view, now);
        // A second tap 100 ms after the first turns the pair into one double tap, so only "double"
        // is added for them.
        tap(view, now + 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return taps;
    }

    private static OnScreenTapListener recorder(List<String> taps) {
        return new OnScreenTapListener() {
            public void onSingleTap() {
                taps.add("single");
            }

            public void onDoubleTap() {
                taps.add("double");
            }
        };
    }

    // Two fingers at the given distance across the middle of a 200 x 150 view
    private static MotionEvent fingers(long downTime, int action, float span) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            // The fingers sit span apart, centred on x 100; for a span of 200 they are at 0 and
            // 200.
            places[i].x = 100 + (i == 0 ? -span : span) / 2;
            places[i].y = 75;
        }
        // Two pointers, with metaState, buttonState, deviceId, edgeFlags, source and flags all 0
        // and both precisions 1.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, pointers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // A 400 x 300 picture
    private static ColorDrawable picture() {
        return new ColorDrawable(Color.RED) {
            public int getIntrinsicWidth() {
                return 400;
            }

            public int getIntrinsicHeight() {
                return 300;
            }
        };
    }

    // 200 px wide, as high as it likes
    private static void measure(View view) {
        // Width is exactly 200, height may reach 1000, so the view chooses its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void gestureImageViewTellsSingleFromDoubleTapsAndKeepsTheImageAspect() {
        GestureImageView view = new GestureImageView(context, null);
        List<String> taps = new ArrayList<>();
        view.setOnScreenTapListener(recorder(taps));
        assertEquals(List.of("single", "double"), singleThenDoubleTap(view, taps));

        view.setImageDrawable(picture());
        measure(view);
        // The 400 x 300 picture scaled to a width of 200 keeps its aspect at a height of 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void zoomImageViewPassesTapsToTheListenerAndPinchesToTheZoom() {
        ZoomImageView view = new ZoomImageView(context);
        List<String> taps = new ArrayList<>();
        view.setOnScreenTapListener(recorder(taps));
        view.setImageDrawable(picture());
        measure(view);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertEquals(List.of("single", "double"), singleThenDoubleTap(view, taps));

        float[] matrix = new float[9];
        view.getImageMatrix().getValues(matrix);
        // The picture starts fitted to the view, 200 of 400 px wide, giving a scale of 0.5.
        assertEquals(0.5f, matrix[Matrix.MSCALE_X], 0.001f);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 0));
        // The second pointer goes down with index 1 packed into the action bits, the two fingers
        // 200 px apart.
        view.onTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        // The spread grows from 220 to 400 in steps of 20, ten moves that double the starting
        // distance.
        for (int span = 220; span <= 400; span += 20) {
            view.onTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, span));
        }
        view.getImageMatrix().getValues(matrix);
        assertTrue(matrix[Matrix.MSCALE_X] > 0.8f);  // zoomed as the fingers spread
    }

    // A drawable with no size of its own (a shape placeholder) is measured as the base view measures it
    @Test
    public void zoomImageViewMeasuresADrawableWithoutSize() {
        ZoomImageView view = new ZoomImageView(context);
        // A plain ShapeDrawable reports no intrinsic size, so the exact width spec alone decides
        // the measured width.
        view.setImageDrawable(new ShapeDrawable());
        measure(view);
        assertEquals(200, view.getMeasuredWidth());
    }

    @Test
    public void loadingDialogShowsItsMessageBesideAProgressBarUntilItIsDismissed() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        LoadingDialog dialog = LoadingDialog.showMessage(activity, "", "Loading the book", true);
        assertTrue(dialog.isShowing());
        // The dialog must not be cancelable, even though true is passed as the last argument.
        assertFalse(shadowOf(dialog).isCancelable());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The dialog's own layout is the last child of the content frame: a progress bar first,
        // then the message text.
        ViewGroup shown = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(shown.getChildAt(0) instanceof ProgressBar);
        assertEquals("Loading the book", ((TextView) shown.getChildAt(1)).getText().toString());
        dialog.dismiss();
        assertFalse(dialog.isShowing());

        content = LoadingDialog.showDefault(activity).findViewById(android.R.id.content);
        // The default dialog's layout holds just one child.
        assertEquals(1, ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playPauseButtonDrawsPlayPauseAndAPreparingArc() throws Exception {
        PlayPauseButton button = new PlayPauseButton(Robolectric.setupActivity(MainActivity.class));
        // At 96 x 96, pixel (48, 48) is the centre of the button.
        button.layout(0, 0, 96, 96);
        button.setState(AudioState.PAUSED, Color.BLUE);
        Bitmap play = drawn(button);
        assertEquals(Color.BLUE, play.getPixel(48, 48));  // the middle of the arrow
        assertTrue(button.isClickable());
        button.setState(AudioState.PLAYING);
        Bitmap pause = drawn(button);
        // In the pause icon the centre falls in the transparent gap between the bars, while x 36
        // lies on the left bar.
        assertEquals(0, Color.alpha(pause.getPixel(48, 48)));  // between the bars
        assertEquals(Color.BLUE, pause.getPixel(36, 48));
        button.setButtonStyle(ButtonStyle.FILLED_CIRCLE);
        button.setState(AudioState.PLAYING);
        // With the filled-circle style the centre is the circle's colour, since the bars are cut
        // out of it.
        assertEquals(Color.BLUE, drawn(button).getPixel(48, 48));  // the circle between the cut-out bars

        button.setState(AudioState.PREPARING, Color.RED);
        // While preparing, the button has no drawable and cannot be clicked; it draws an arc
        // instead.
        assertNull(button.getDrawable());
        assertFalse(button.isClickable());
        Bitmap arc = drawn(button);
        Bitmap turned = arc;
        // its timer turns it every 50 ms
        for (long until = System.currentTimeMillis() + 5000; arc.sameAs(turned) && System.currentTimeMillis() < until; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            turned = drawn(button);
        }
        // The animation stops before the assertion, so it stops even when the assertion fails.
        button.stopAnimation();
        assertFalse(arc.sameAs(turned));
    }

    @Test
    public void seekBarSetsProgressWhereItIsTouched() {
        CustomSeekBar bar = new CustomSeekBar(context);
        bar.setPadding(40, 0, 10, 0);
        bar.layout(0, 0, 272, 24);  // mdpi: inside the padding, 11 px for the thumb at each end, 200 px of track
        bar.setMin(50);
        bar.setMax(250);
        int[] reported = new int[1];
        bar.setOnSeekBarChangeListener((seekBar, progress) -> reported[0] = progress);
        long now = SystemClock.uptimeMillis();
        // Progress maps across the 200 px track that starts at x 51; x 151 is halfway, so 50 + 0.5
        // × 200 = 150.
        assertTrue(bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 151)));
        assertEquals(150, bar.getProgress());
        // A touch beyond the track clamps progress to the maximum, 250, which the listener
        // receives.
        assertTrue(bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_MOVE, 500)));
        assertEquals(250, reported[0]);

        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Right to left the track runs from x 251 leftward; x 101 is 150 px in, so 50 + 0.75 × 200
        // = 200.
        bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_MOVE, 101));
        assertEquals(200, bar.getProgress());
        // lifting the finger draws the bar again, without the pressed halo
        shadowOf(bar).clearWasInvalidated();
        // The seek bar returns false for the finger lifting but must still invalidate itself.
        assertFalse(bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_UP, 101)));
        assertTrue(shadowOf(bar).wasInvalidated());
    }

    @Test
    public void pageTransformerMovesPagesByStyle() {
        View page = new View(context);
        page.layout(0, 0, 100, 200);
        StylePageTransformer transformer = new StylePageTransformer(PageTransitionStyle.FADE);
        transformer.transformPage(page, 0.25f);
        // Offsets are in page widths: with a 100 px wide page, FADE at 0.25 shifts it by −25 px
        // and sets its alpha to 0.75.
        assertEquals(-25f, page.getTranslationX(), 0.01f);
        assertEquals(0.75f, page.getAlpha(), 0.01f);
        transformer.transformPage(page, 1f);
        // A page a full width away is fully transparent.
        assertEquals(0f, page.getAlpha(), 0.01f);

        transformer.setStyle(PageTransitionStyle.DEPTH);
        transformer.transformPage(page, 0.5f);
        // DEPTH at half a page shrinks the page to 0.875 and moves it back by 50 px, half its
        // width.
        assertEquals(0.875f, page.getScaleX(), 0.001f);
        assertEquals(-50f, page.getTranslationX(), 0.01f);

        transformer.setStyle(PageTransitionStyle.ZOOM);
        transformer.transformPage(page, -0.5f);
        assertEquals(0.85f, page.getScaleY(), 0.001f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);

        transformer.setStyle(PageTransitionStyle.SLIDE_OVER);
        transformer.transformPage(page, -0.5f);
        // SLIDE_OVER at −0.5 moves the page right by 50 px and makes it half transparent.
        assertEquals(50f, page.getTranslationX(), 0.01f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);

        transformer.setStyle(PageTransitionStyle.FLOW);
        transformer.transformPage(page, 0.5f);
        // FLOW turns a page half a width away by −15 degrees about the y axis.
        assertEquals(-15f, page.getRotationY(), 0.01f);
    }

    @Test
    public void smallWidgetsKeepWhatTheyPromise() {
        ColoredTextView swatch = new ColoredTextView(context);
        swatch.setBackgroundColor(Color.BLUE);
        swatch.setBackgroundColor(Color.RED);
        // The second colour does not replace the first: getBackColor still returns blue.
        assertEquals(Color.BLUE, swatch.getBackColor());

        FixedDurationScroller scroller = new FixedDurationScroller(context, new LinearInterpolator());
        scroller.setDuration(600);
        scroller.startScroll(0, 0, 100, 0, 10);
        // The scroller keeps its set duration of 600 ms even when startScroll asks for 10.
        assertEquals(600, scroller.getDuration());

        ObservableScrollView scrollView = new ObservableScrollView(context);
        int[] scrolled = new int[1];
        scrollView.setScrollViewListener((view, left, top, oldLeft, oldTop) -> scrolled[0] = top);
        // The listener receives the new top, 40, from the scroll change.
        scrollView.onScrollChanged(0, 40, 0, 0);
        assertEquals(40, scrolled[0]);

        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        new TypefaceSpan(Typeface.DEFAULT, context, 20).updateDrawState(paint);
        // The paint started bold italic; after the span applies DEFAULT at size 20 the text is
        // slanted with a skew of −0.25.
        assertEquals(-0.25f, paint.getTextSkewX(), 0.001f);
        assertEquals(20f, paint.getTextSize(), 0.01f);
        assertEquals(Typeface.DEFAULT, paint.getTypeface());
    }
}
