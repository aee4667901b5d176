/*
 * ScrollView that forwards each scroll-position change to one optional listener, after the base
 * class has handled it.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView
{
    private ScrollListener scrollViewListener = null;

    public ObservableScrollView(Context context)
    {
        super(context);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * Only one listener is kept; passing null stops notifications.
     */
    public void setScrollViewListener(ScrollListener listener)
    {
        scrollViewListener = listener;
    }
}
