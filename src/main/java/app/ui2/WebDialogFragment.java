/*
 * Base dialog fragment that hosts a themed web view in a no-title dialog. onCreate reads an
 * optional topMargin that setTopMargin placed in the arguments. onCreateView inserts the web view,
 * sets its link client and either sets up a close button or hides the bottom bar. onStart and
 * onConfigurationChanged both apply the window layout and call onContentLoaded, so subclasses fill
 * the page each time. Clicked links go through LinkHandler to handleLink, which opens them in
 * another app unless a subclass overrides it. By default the dialog sits at the bottom, full
 * width, with the screen height minus topMargin.
 */
package app.ui2;

import app.base.LayoutIds;
import app.base.ViewIds;

import app.ui.UrlHandler;
import app.ui.WebViewWrapper;

import util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public abstract class WebDialogFragment extends BaseDialogFragment {
    private WebViewWrapper webView;

    private int topMargin;

    /**
     * Replaces the fragment's whole arguments bundle with one that holds only topMargin, so call
     * it before setting any other arguments.
     */
    protected static void setTopMargin(Fragment f, int topMargin) {
        Bundle arguments = new Bundle();
        arguments.putInt("topMargin", topMargin);
        f.setArguments(arguments);
    }

    /**
     * Applies gravity, width and height from the overridable getters. getDialog and getWindow can
     * both be null, and each null skips the update.
     */
    protected void applyWindowLayout() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = getGravity();
                params.width = getWidth();
                params.height = getHeight();
                window.setAttributes(params);
                // The dim behind the window is cleared only when the dismissed flag is false.
                if (!getDismissed()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowLayout();
        // Content is rebuilt after the size changes, so the page is filled again for the new
        // layout.
        onContentLoaded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key, so the dialog then takes the full screen
            // height.
            topMargin = arguments.getInt("topMargin");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // With the dismissed flag set to true, applyWindowLayout keeps the dim behind the dialog.
        setDismissed(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.webDialog, container, false);
        LinearLayout webViewContainer = v.findViewById(ViewIds.webDialogContainer);
        int backgroundColor = ViewUtils.parseColor(getSession().getTheme().getStyleValue(getBodyId(), "background-color"), Color.WHITE);
        webView = createWebView(backgroundColor);
        // A height of 0 with weight 1 makes the web view fill the space left in its container.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        p.setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        webView.setLayoutParams(p);
        webViewContainer.addView((View) webView, 0);
        webView.setClient(new LinkHandler());
        webView.goBack();
        webView.reload();

        v.setBackgroundColor(backgroundColor);
        webView.setBackgroundColor(backgroundColor);
        // The close button's text color comes from the "body" style's color, with Color.BLACK as
        // the default passed to parseColor.
        int color = ViewUtils.parseColor(getSession().getTheme().getStyleValue("body", "color"), Color.BLACK);

        getDialog().setCanceledOnTouchOutside(isCanceledOnTouchOutside());

        TextView closeButton = v.findViewById(ViewIds.positiveButton);
        View bottomButtons = v.findViewById(ViewIds.bottomButtons);

        if (showCloseButton()) {
            closeButton.setTextColor(color);
            Typeface typeface = getStyler().getTypefaceByName(getSession(), "ui.button.about-close", getAppContext());
            getStyler().applyFontByKey(getSession(), closeButton, "ui.button.about-close", typeface);
            closeButton.setText(translate("Button_Close"));

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        } else {
            // Without a close button, the whole bottom bar is hidden as well as the button.
            bottomButtons.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyWindowLayout();
        // Runs on every start, so the page is filled again whenever the dialog becomes visible.
        onContentLoaded();
    }

    protected void onPageFinished() {}

    protected void onContentLoaded() {}

    protected String getBodyId() {
        return "body.about";
    }

    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    /**
     * For example, a 2000 px screen with topMargin 300 gives a height of 1700.
     */
    protected int getHeight() {
        int screenHeight = ViewUtils.getScreenHeight(getActivity());
        return screenHeight - topMargin;
    }

    protected int getWidth() {
        return ViewUtils.getScreenWidth(getActivity());
    }

    protected WebViewWrapper getWebView() {
        return webView;
    }

    protected void handleLink(String url) {
        Activity activity = getActivity();
        if (activity != null) {
            String fullUrl = url;
            if (!(fullUrl.startsWith("http://") || fullUrl.startsWith("https://") ||
                    fullUrl.startsWith("mailto:") || fullUrl.startsWith("tel:"))) {
                fullUrl = "http://" + fullUrl;
            }

            if (fullUrl.toLowerCase().startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // A tel: link never gets the http prefix, so the original url here is the same
                // text as fullUrl.
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fullUrl));
                activity.startActivity(intent);
            }
        }
    }

    protected boolean showCloseButton() {
        return true;
    }

    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    /**
     * Subclasses call this to close the dialog, as after a button press; by default it simply
     * dismisses.
     */
    protected void closeDialog() {
        dismiss();
    }

    /**
     * Forwards the web view's URL and page-finished events to overridable methods of the enclosing
     * dialog.
     */
    protected class LinkHandler extends UrlHandler {

        @Override
        public void openUrl(String url) {
            handleLink(url);
        }

        @Override
        public void onPageFinished() {
            WebDialogFragment.this.onPageFinished();
        }
    }
}
