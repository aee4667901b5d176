/*
 * Chrome client that shows a web page's custom view over the whole activity window.
 * onShowCustomView adds the view to the window's decor view, saves the current system UI flags and
 * requested orientation, and switches to immersive fullscreen. onHideCustomView removes the view,
 * restores both saved values and notifies the WebView through the stored callback. When fullscreen
 * is disabled, requests are refused at once.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenChromeClient extends WebChromeClient
{
    private Activity activity;
    /**
     * Saved when a custom view is shown and restored when it is hidden.
     */
    private int previousOrientation;
    private int previousUiVisibility;
    private CustomViewCallback customViewCallback;
    private View customView;
    /**
     * True by default; when false, every request is answered as already hidden.
     */
    private boolean fullscreenEnabled = true;

    public FullscreenChromeClient(Activity activity)
    {
        this.activity = activity;
    }

    private FrameLayout getContentFrame()
    {
        // Relies on the decor view being a FrameLayout so the custom view can be layered over the
        // page.
        return (FrameLayout)getActivityWindow().getDecorView();
    }

    private int getOrientation()
    {
        return activity.getRequestedOrientation();
    }

    private int getUiVisibility()
    {
        return getContentFrame().getSystemUiVisibility();
    }

    private Window getActivityWindow()
    {
        return activity.getWindow();
    }

    private void setActivityOrientation(int orientation)
    {
        // When no activity is held, the orientation request is skipped.
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    private void setUiVisibility(int flag)
    {
        getContentFrame().setSystemUiVisibility(flag);
    }

    public void setFullscreenEnabled(boolean enabled)
    {
        fullscreenEnabled = enabled;
    }

    @Override
    public void onHideCustomView()
    {
        // Does nothing when no custom view is showing, so a second call has no effect.
        if (customView != null) {
            FrameLayout v = getContentFrame();
            v.removeView(customView);
            customView = null;
            setUiVisibility(previousUiVisibility);
            setActivityOrientation(previousOrientation);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                // Cleared after use so the WebView is notified only once per view.
                customViewCallback = null;
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        if (fullscreenEnabled) {
            // A second show while one is active first hides the old view, restoring saved state
            // and notifying its callback, then retries; the retry takes the else branch because
            // customView is now null.
            if (customView != null) {
                onHideCustomView();
                onShowCustomView(view, callback);
            }
            else {
                customView = view;
                // Saved before the flags change so that hiding can restore them.
                previousUiVisibility = getUiVisibility();
                previousOrientation = getOrientation();
                customViewCallback = callback;
                FrameLayout.LayoutParams fullscreenParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getContentFrame().addView(customView, fullscreenParams);
                customView.setBackgroundColor(Color.BLACK);
                // Hides the status and navigation bars; IMMERSIVE keeps them hidden while the user
                // interacts, until an edge swipe reveals them.
                setUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
        else {
            // Tells the WebView straight away that the view is hidden.
            callback.onCustomViewHidden();
        }
    }
}
