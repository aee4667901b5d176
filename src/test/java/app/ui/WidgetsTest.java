package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.MainActivity;

import settings.PageTransitionStyle;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static MotionEvent touch(long downTime, long time, int action, float x) {
        return MotionEvent.obtain(downTime, time, action, x, 10, 0);
    }

    private static void tap(View view, long downTime) {
        view.onTouchEvent(touch(downTime, downTime, MotionEvent.ACTION_DOWN, 10));
        view.onTouchEvent(touch(downTime, downTime + 50, MotionEvent.ACTION_UP, 10));
    }

    @Test
    public void gestureImageViewTellsSingleFromDoubleTapsAndKeepsTheImageAspect() {
        GestureImageView view = new GestureImageView(context, null);
        List<String> taps = new ArrayList<>();
        view.setOnScreenTapListener(new OnScreenTapListener() {
            public void onStart() {
                taps.add("single");
            }

            public void onStop() {
                taps.add("double");
            }
        });

        long now = SystemClock.uptimeMillis();
        tap(view, now);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        now = SystemClock.uptimeMillis();
        tap(view, now);
        tap(view, now + 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(List.of("single", "double"), taps);

        ColorDrawable image = new ColorDrawable(Color.RED) {
            public int getIntrinsicWidth() {
                return 400;
            }

            public int getIntrinsicHeight() {
                return 300;
            }
        };
        view.setImageDrawable(image);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void loadingDialogShowsAProgressBarUntilItIsDismissed() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        LoadingDialog dialog = LoadingDialog.showDefault(activity);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ProgressBar);
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void seekBarSetsProgressWhereItIsTouched() {
        CustomSeekBar bar = new CustomSeekBar(context);
        bar.layout(0, 0, 212, 24);  // mdpi: 6 px margins, 200 px of track
        bar.setMin(50);
        bar.setMax(250);
        int[] reported = new int[1];
        bar.setOnSeekBarChangeListener((seekBar, progress) -> reported[0] = progress);
        long now = SystemClock.uptimeMillis();
        assertTrue(bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 106)));
        assertEquals(150, bar.getProgress());
        assertTrue(bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_MOVE, 500)));
        assertEquals(250, reported[0]);

        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_MOVE, 56));
        assertEquals(200, bar.getProgress());
        assertFalse(bar.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_UP, 56)));
    }

    @Test
    public void pageTransformerMovesPagesByStyle() {
        View page = new View(context);
        page.layout(0, 0, 100, 200);
        StylePageTransformer transformer = new StylePageTransformer(PageTransitionStyle.FADE);
        transformer.transformPage(page, 0.25f);
        assertEquals(-25f, page.getTranslationX(), 0.01f);
        assertEquals(0.75f, page.getAlpha(), 0.01f);
        transformer.transformPage(page, 1f);
        assertEquals(0f, page.getAlpha(), 0.01f);

        transformer.setStyle(PageTransitionStyle.DEPTH);
        transformer.transformPage(page, 0.5f);
        assertEquals(0.875f, page.getScaleX(), 0.001f);
        assertEquals(-50f, page.getTranslationX(), 0.01f);

        transformer.setStyle(PageTransitionStyle.ZOOM);
        transformer.transformPage(page, -0.5f);
        assertEquals(0.85f, page.getScaleY(), 0.001f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);

        transformer.setStyle(PageTransitionStyle.SLIDE_OVER);
        transformer.transformPage(page, -0.5f);
        assertEquals(50f, page.getTranslationX(), 0.01f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);

        transformer.setStyle(PageTransitionStyle.FLOW);
        transformer.transformPage(page, 0.5f);
        assertEquals(-15f, page.getRotationY(), 0.01f);
    }

    @Test
    public void smallWidgetsKeepWhatTheyPromise() {
        ColoredTextView swatch = new ColoredTextView(context);
        swatch.setBackgroundColor(Color.BLUE);
        swatch.setBackgroundColor(Color.RED);
        assertEquals(Color.BLUE, swatch.getBackColor());

        FixedDurationScroller scroller = new FixedDurationScroller(context, new LinearInterpolator());
        scroller.setDuration(600);
        scroller.startScroll(0, 0, 100, 0, 10);
        assertEquals(600, scroller.getDuration());

        ObservableScrollView scrollView = new ObservableScrollView(context);
        int[] scrolled = new int[1];
        scrollView.setScrollViewListener((view, left, top, oldLeft, oldTop) -> scrolled[0] = top);
        scrollView.onScrollChanged(0, 40, 0, 0);
        assertEquals(40, scrolled[0]);

        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        new TypefaceSpan(Typeface.DEFAULT, context, 20).updateDrawState(paint);
        assertEquals(-0.25f, paint.getTextSkewX(), 0.001f);
        assertEquals(20f, paint.getTextSize(), 0.01f);
        assertEquals(Typeface.DEFAULT, paint.getTypeface());
    }
}
