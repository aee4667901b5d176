/*
 * Scroller that runs every scroll for its own stored duration, 250 ms unless setDuration changes
 * it.
 */
package app.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller
{
    /**
     * Public and not final, so a new value affects scrollers constructed afterwards.
     */
    public static int DEFAULT_DURATION = 250;

    private int duration;

    public FixedDurationScroller(Context context, Interpolator interpolator)
    {
        super(context, interpolator);
        duration = DEFAULT_DURATION;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration)
    {
        // The caller's duration argument is dropped in favour of the stored one, so both overloads
        // scroll for the same time.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy)
    {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
