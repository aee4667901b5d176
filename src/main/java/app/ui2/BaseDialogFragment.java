/*
 * Base class for dialog fragments that keeps a reference to the host activity from attach to
 * detach and reaches the app's AppConfig through its application object. getSession caches that
 * AppConfig after the first lookup; color, size and web view helpers use it or the activity.
 */
package app.ui2;

import app.base.AppHost;
import app.base.BaseDrawerActivity;
import app.base.FontCache;
import app.ui.OnActionListener;
import app.ui.WebViewWrapper;

import config.AppConfig;

import util.ViewUtils;

import output.CssConstants;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
	private Activity hostActivity = null;
	private AppConfig appSession = null;
	/**
	 * Set from outside by setDismissed; this class never changes it.
	 */
	private boolean dismissed = false;

	protected void showDialogError(final String title,
								   final String message,
								   OnActionListener listener) {
		BaseDrawerActivity host = getHostListener();
		if (host != null) {
			// Passes false as the last argument of showMessageDialog.
			boolean blocking = false;
			host.showMessageDialog(title, message, listener, blocking);
		}
	}

	protected WebViewWrapper createWebView(int backgroundColor) {
		return getAppContext().createWebView(getActivity(), backgroundColor);
	}

	/**
	 * Uses the stored activity, so it only works between onAttach and onDetach.
	 */
	protected int dpToPx(int dp) {
		return ViewUtils.dpToPx(hostActivity, dp);
	}

	protected AppHost getAppContext() {
		return hostActivity != null ? (AppHost) hostActivity.getApplicationContext() : null;
	}

	/**
	 * Looked up once and reused; the first call needs the fragment to be attached.
	 */
	protected AppConfig getSession() {
		if (appSession == null) {
			appSession = getAppContext().getAppComponent();
		}
		return appSession;
	}

	protected BaseDrawerActivity getHostListener() {
		return (BaseDrawerActivity) getActivity();
	}

	protected FontCache getStyler() {
		return FontCache.INSTANCE;
	}

	protected String translate(String message) {
		return CssConstants.translate(message);
	}

	/**
	 * A color that cannot be parsed gives 0, a fully transparent color.
	 */
	protected int getColor(String tag, String prop) {
		String value = getSession().getContent().getStyleValue(tag, prop);
		return ViewUtils.parseColor(value, 0);
	}

	public boolean getDismissed() {
		return dismissed;
	}

	protected boolean isLandscape() {
		return ViewUtils.getScreenWidth(getActivity()) > ViewUtils.getScreenHeight(getActivity());
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			hostActivity = (Activity) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference makes the helpers that use it return null while detached.
		hostActivity = null;
	}
}
