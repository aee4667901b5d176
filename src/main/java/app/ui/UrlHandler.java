/*
 * Page-load hooks default to no-ops, URLs pass unchanged and interception is on; subclasses must
 * implement openUrl.
 */
package app.ui;

public abstract class UrlHandler {

	public void onPageError() {

	}

	public void onPageFinished() {

	}

	public void onPageStarted() {

	}

	public abstract void openUrl(String url);

	public String rewriteUrl(String url) {
		return url;
	}

	public boolean shouldInterceptUrl() {
		return true;
	}

}
