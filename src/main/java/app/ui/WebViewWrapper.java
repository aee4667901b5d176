/*
 * Declares what a web view wrapper must offer: setup with a UrlHandler, host Activity and a bridge
 * object with a method name; navigation and reload; script evaluation and injection; cache
 * clearing; pause, resume and release; and view settings such as layout, visibility, colors, zoom,
 * scroll and touch listener.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface WebViewWrapper {

    void clear();

    boolean canGoBack();

    void init(final UrlHandler urlHandler, final Activity context, Object jsBridge, String methodName);

    void clearCache();

    void evaluateScript(String script);

    int getMeasuredHeight();

    float getScale();

    int getScrollYPosition();

    void goBack();

    void injectScript(String script);

    void loadUrl(final String url);

    void onPause();

    void onResume();

    void release();

    void reload();

    void setAllowFullScreen(boolean allow);

    void setBackgroundColor(int color);

    void setColors(int[] colors);

    void setFullyZoomedOut(boolean fullyZoomedOut);

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setOnTouchListener(View.OnTouchListener listener);

    void setScrollbarFadingEnabled(boolean enabled);

    void setScrollState(int scrollX, boolean animated);

    void setVisibility(int visibility);

    void setClient(UrlHandler client);

    void stopLoading();

}
