/*
 * Image button that shows a play or pause drawable for an audio state and animates arcs on a
 * Canvas. setState is the entry point. It stores the state and colour, then picks and tints a
 * drawable by style and size. It stops any timer when a drawable exists, and starts a 50 ms Timer
 * for PREPARING, or for PLAYING with an outer ring. The timer thread changes the arc fields and
 * posts invalidate to the main looper; onDraw reads them to paint a spinner while preparing or a
 * progress ring while playing.
 */
package app.ui;

import style.ButtonSize;
import style.ButtonStyle;

import app.base.DrawableIds;
import app.media.composer.AudioState;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PlayPauseButton extends AppCompatImageButton
{
    private ButtonStyle buttonStyle = ButtonStyle.ARROW;
    private ButtonSize buttonSize = ButtonSize.NORMAL;
    private boolean outerCircle = false;
    private int imageColor;
    /**
     * Drives drawable choice, clickability, animation and drawing; starts as PAUSED.
     */
    private AudioState audioState;
    /**
     * Spinner arc angles in degrees, advanced by the timer while PREPARING; 270 is the top of the
     * circle in Canvas angles.
     */
    private int startAngle;
    private int sweepAngle;
    /**
     * Degrees of the playing ring filled so far; growing tells whether the spinner arc lengthens
     * or shortens.
     */
    private int progress;
    private boolean growing;
    /**
     * Flips each time the ring completes, swapping which part is drawn gray and which light gray.
     */
    private boolean forward = true;
    private final Paint paint = new Paint();
    private final RectF arcRect = new RectF();
    /**
     * Non-null only while an animation is scheduled; setState checks it so a second timer is not
     * started.
     */
    private Timer timer;

    public PlayPauseButton(Context context)
    {
        super(context);
        audioState = AudioState.PAUSED;
        imageColor = Color.GRAY;        // An initial default
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        init();
    }

    private int getStrokeWidthForAnimation()
    {
        return toPixels(isLarge() ? 5 : 4);
    }

    private int toPixels(int size)
    {
        return ViewUtils.dpToPx(getContext(), size);
    }

    /**
     * Example: PLAYING without an outer ring returns false, so no timer runs and only the pause
     * drawable shows.
     */
    private boolean shouldAnimate()
    {
        return (getAudioState() == AudioState.PREPARING || (getAudioState() == AudioState.PLAYING && isOuterCircle()));
    }

    private boolean isLarge()
    {
        return (getButtonSize() == ButtonSize.LARGE);
    }

    /**
     * Resets spinner and ring to their starting positions: a 5-degree arc at the top and an empty
     * ring.
     */
    private void init()
    {
        startAngle = 270;
        sweepAngle = 5;
        growing = true;
        progress = 0;   // 0 degrees
    }

    /**
     * Resolves the theme's selectableItemBackground so presses show the standard feedback; the
     * TypedArray is recycled once the id is read.
     */
    private void applyBackground()
    {
        Context context = getContext();
        if (context != null) {
            TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            setBackgroundResource(attributes.getResourceId(0, 0));
            attributes.recycle();
        }
    }

    public AudioState getAudioState()
    {
        return audioState;
    }

    public ButtonSize getButtonSize()
    {
        return buttonSize;
    }

    /**
     * 72 dp for LARGE and 48 dp otherwise, converted to pixels for the current density.
     */
    public int getButtonSizeInPixels()
    {
        return toPixels(isLarge() ? 72 : 48);
    }

    public int getImageColor()
    {
        return imageColor;
    }

    /**
     * Returns 0 for any state other than PLAYING and PAUSED, which setState treats as having no
     * drawable.
     */
    public int getImageResId()
    {
        switch (getAudioState()) {
            case PLAYING:
                return getPauseImageResId();

            case PAUSED:
                return getPlayImageResId();

            default:
                break;
        }
        return 0;
    }

    /**
     * FILLED_CIRCLE and OUTLINE_CIRCLE have their own icons; any other style falls back to the
     * plain icon, each in a normal and a large size.
     */
    public int getPauseImageResId()
    {
        switch (buttonStyle) {
            case FILLED_CIRCLE:
                return isLarge() ? DrawableIds.pauseFilledCircleLarge : DrawableIds.pauseFilledCircle;

            case OUTLINE_CIRCLE:
                return isLarge() ? DrawableIds.pauseOutlineCircleLarge : DrawableIds.pauseOutlineCircle;

            default:
                break;
        }
        return isLarge() ? DrawableIds.pauseLarge : DrawableIds.pause;
    }

    public int getPlayImageResId()
    {
        switch (buttonStyle) {
            case FILLED_CIRCLE:
                return isLarge() ? DrawableIds.playFilledCircleLarge : DrawableIds.playFilledCircle;

            case OUTLINE_CIRCLE:
                return isLarge() ? DrawableIds.playOutlineCircleLarge : DrawableIds.playOutlineCircle;

            default:
                break;
        }
        return isLarge() ? DrawableIds.playLarge : DrawableIds.play;
    }

    /**
     * Presses count only in PLAYING or PAUSED; in PREPARING or any other state the button reports
     * itself unclickable.
     */
    @Override
    public boolean isClickable()
    {
        return (audioState == AudioState.PLAYING || audioState == AudioState.PAUSED);
    }

    public boolean isOuterCircle()
    {
        return outerCircle;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isOuterCircle()) {
            // The ring is inset by 3 dp with a 6 dp stroke; since a stroke is centred on its path,
            // its outer edge meets the view bounds.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(toPixels(6));
            arcRect.left = 0 + toPixels(3);
            arcRect.top = 0 + toPixels(3);
            arcRect.right = getWidth() - toPixels(3);
            arcRect.bottom = getHeight() - toPixels(3);
            if (audioState == AudioState.PLAYING) {
                paint.setColor(forward ? Color.GRAY : Color.LTGRAY);
                // The played part runs clockwise from the top for progress degrees and the rest of
                // the circle takes the other shade. Example: progress 90 with forward true gives a
                // gray quarter and a light gray three quarters.
                canvas.drawArc(arcRect, 270, progress, false, paint);
                paint.setColor(forward ? Color.LTGRAY : Color.GRAY);
                int sweep = 360 - progress;
                canvas.drawArc(arcRect, 270 + progress, sweep, false, paint);
            }
            else {
                paint.setColor(Color.LTGRAY);
                canvas.drawArc(arcRect, 0, 360, false, paint);
            }
        }
        if (audioState == AudioState.PREPARING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getStrokeWidthForAnimation());
            paint.setColor(getImageColor());
            // The margins keep the spinner square and centred. Example: a 100×60 px view with 12
            // px margins gets hMargin 12 + 20 = 32, giving a 36×36 px arc box.
            int vMargin = isOuterCircle() ? toPixels(3) : toPixels(12);
            int hMargin = isOuterCircle() ? toPixels(3) : toPixels(12);
            if (getWidth() < getHeight()) {
                vMargin += (getHeight() - getWidth())/2;
            }
            if (getWidth() > getHeight()) {
                hMargin += (getWidth() - getHeight())/2;
            }
            arcRect.left = 0 + hMargin;
            arcRect.top = 0 + vMargin;
            arcRect.right = getWidth() - hMargin;
            arcRect.bottom = getHeight() - vMargin;
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
        }
        else {  // Drawable image is fine
            // Skipped while PREPARING; otherwise the image is drawn on top of any outer ring
            // painted above.
            super.onDraw(canvas);
        }
    }

    /**
     * Does nothing unless shouldAnimate holds. Each call creates a new Timer, which is why
     * setState checks timer first.
     */
    public void startAnimation()
    {
        if (shouldAnimate()) {
            // A daemon timer thread, so it never keeps the process alive; its tasks run off the
            // main thread.
            timer = new Timer(true);
            TimerTask task = new TimerTask() {
                public void run()
                {
                    if (audioState == AudioState.PREPARING) {
                        if (growing) {
                            // The sweep grows 5 degrees per tick until it passes 300, then shrinks
                            // until it drops below 10, so it swings between 5 and 305 degrees.
                            sweepAngle += 5;
                            if (sweepAngle > 300) {
                                growing = false;
                            }
                        }
                        else {
                            sweepAngle -= 5;
                            if (sweepAngle < 10) {
                                growing = true;
                            }
                        }
                        // The start moves 5 degrees per tick while growing and 10 while shrinking,
                        // so the arc's tail catches up as it shortens; it wraps once it passes
                        // 360.
                        startAngle += 5;
                        if (!growing)
                            startAngle += 5;
                        if (startAngle > 360)
                            startAngle -= 360;
                    }
                    if (isOuterCircle() && audioState == AudioState.PLAYING) {
                        // At 5 degrees every 50 ms the ring fills in about 3.6 seconds, then
                        // restarts empty with the colours swapped.
                        progress += 5;
                        if (progress > 360) {
                            progress = 0;
                            forward = !forward;
                        }
                    }

                    // invalidate must run on the UI thread, so the redraw is posted to the main
                    // looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run()
                        {
                            invalidate();
                        }
                    });
                }
            };
            // First tick after 50 ms, then one every 50 ms.
            timer.schedule(task, 50, 50);
        }
    }

    public void stopAnimation()
    {
        if (timer != null) {
            // cancel stops future ticks and purge drops the cancelled task; clearing the field
            // lets setState start a fresh timer later.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public void setState(AudioState state)
    {
        setState(state, getImageColor());
    }

    /**
     * Stores the state only; unlike setState it neither swaps the drawable nor starts or stops
     * animation.
     */
    public void setAudioState(AudioState state)
    {
        audioState = state;
    }

    public void setButtonSize(ButtonSize size)
    {
        buttonSize = size;
    }

    public void setButtonStyle(ButtonStyle style)
    {
        buttonStyle = style;
    }

    public void setImageColor(int color)
    {
        imageColor = color;
    }

    public void setOuterCircle(boolean value)
    {
        outerCircle = value;
    }

    public void setState(AudioState state, int imageColor)
    {
        AudioState oldState = audioState;
        setAudioState(state);
        setImageColor(imageColor);

        int imageId = getImageResId();
        // With a drawable to show, the timer is stopped first; shouldAnimate below may start it
        // again for PLAYING with an outer ring.
        if (imageId > 0) {
            stopAnimation();
            Drawable d = ResourcesCompat.getDrawable(getResources(), imageId, null);
            d = ViewUtils.tintDrawable(d, imageColor);
            setImageDrawable(d);
        }
        else {
            // A state with no icon, such as PREPARING, clears the image so onDraw paints only
            // arcs; the timer is left running here.
            setImageDrawable(null);
        }
        if (shouldAnimate()) {
            // Angles reset unless the previous state was PREPARING, in which case the current
            // positions carry on.
            if(oldState != AudioState.PREPARING) {
                init();
            }
            if (timer == null) {
                startAnimation();
            }
        }
        applyBackground();
    }

    public void refreshColor(int imageColor)
    {
        // Re-applies the current state with a new colour, retinting the drawable.
        setState(getAudioState(), imageColor);
    }

}
