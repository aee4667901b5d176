/*
 * Fragment that shows a themed web view and routes links clicked in its page to an overridable
 * handler. onCreateView inflates the layout, stores mainLayout as the container, applies side
 * insets and inserts the web view into the web-view container. It paints the background and then
 * calls reloadContent, which subclasses override to fill the page. The web view exists from that
 * point until onDestroyView releases and clears it, and hasWebView lets late callbacks check for
 * that. Helpers for opening links and dialing numbers go through the current activity and do
 * nothing once the fragment is detached.
 */
package app.ui2;

import app.base.LayoutIds;
import app.base.SettingsRepository;
import app.base.ViewIds;

import app.ui.UrlHandler;
import app.ui.WebViewWrapper;

import util.ViewUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ContentFragment extends BaseFragment {
    private LinearLayout container;
    private WebViewWrapper webView;


    protected SettingsRepository getSettings() {
        return getAppContext().getSettingsRepository();
    }

    /**
     * Builds the web view with the theme background and makes it fill its parent. It is inserted
     * at index 0, so it sits before any children the layout already has in that container. The
     * margins from getMargins are in dp and are converted to pixels here, so the default of 6 on
     * each side becomes dpToPx(6).
     */
    protected void setupWebView(LinearLayout source) {
        webView = createWebView(getBackgroundColor());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Rect margins = getMargins();
        p.setMargins(dpToPx(margins.left), dpToPx(margins.top), dpToPx(margins.right), dpToPx(margins.bottom));
        webView.setLayoutParams(p);
        source.addView((View) webView, 0);
        webView.setClient(new ContentCallback());
        webView.goBack();
        webView.reload();

    }

    /**
     * Margins in dp, not pixels; subclasses may return other values, and setupWebView converts
     * them.
     */
    protected Rect getMargins() {
        return new Rect(6, 6, 6, 6);
    }

    /**
     * Reads the background-color style of the body id from the theme; Color.WHITE is the default
     * passed to parseColor.
     */
    protected int getBackgroundColor() {
        return ViewUtils.parseColor(getAppComponent().getTheme().getStyleValue(getBodyId(), "background-color"), Color.WHITE);
    }

    protected void dialPhone(String phone) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(phone));
            activity.startActivity(intent);
        }
    }

    @Override
    protected LinearLayout getBottomLayout() {
        return container;
    }

    @Override
    protected LinearLayout getContentContainer() {
        // Searches inside container, so it only works after onCreateView has assigned that field.
        return getBottomLayout().findViewById(ViewIds.contentContainer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected String getBodyId() {
        return "body.about";
    }

    protected void openLink(String link) {
        Activity activity = getActivity();
        if (activity != null) {
            String url = link.toLowerCase();
            if (!(url.startsWith("http://") || url.startsWith("https://") ||
                    url.startsWith("mailto:"))) {
                url = "http://" + link;
            } else {
                url = link;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    protected LinearLayout getContentLayout() {
        return container;
    }

    protected int getLayoutId() {
        return LayoutIds.contentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), parent, false);
        container = v.findViewById(ViewIds.mainLayout);
        // The web view must be created before reloadContent runs, because subclasses write into it
        // from there.
        applySideInsets(container);
        LinearLayout source = (LinearLayout) container.findViewById(ViewIds.webViewContainer);
        setupWebView(source);
        v.setBackgroundColor(getBackgroundColor());

        reloadContent();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Released and set to null, so hasWebView returns false for any callback that arrives
        // after the view is gone.
        if (webView != null) {
            webView.release();
            webView = null;
        }
        super.onDestroyView();
    }

    protected WebViewWrapper getWebView() {
        return webView;
    }

    /**
     * Hook for subclasses to load the page; empty by default.
     */
    protected void reloadContent() {

    }

    /**
     * Receives URLs clicked in the page; ignored unless a subclass overrides it.
     */
    protected void onActionClicked(String url) {

    }

    protected boolean hasWebView() {
        return webView != null;
    }

    /**
     * Forwards URLs opened in the page to onActionClicked, so each subclass decides what a click
     * does.
     */
    private class ContentCallback extends UrlHandler {

        @Override
        public void openUrl(String url) {
            onActionClicked(url);
        }
    }
}
