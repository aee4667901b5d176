/*
 * Builds the share screen: a vertical column with a logo at the top and up to three share buttons
 * below it, each shown only when the app definition has its feature. Styling comes from the
 * ui.share.button style and the action bar color. A tapped button builds a ShareHelper, records an
 * analytics event if analytics is enabled, and starts the matching share. Sharing the APK file
 * first needs write-storage permission on devices without scoped storage.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import app.base.DrawableIds;
import app.base.LayoutIds;
import app.base.MediaFileManager;
import app.base.PermissionHelper;
import app.base.ViewIds;
import app.ui.ColorFilterHelper;
import app.ui.ShareHelper;

import util.ViewUtils;

import config.AppConfig;

import util.PermissionName;
import util.StringUtils;

import org.sil.app.lib.common.analytics.AnalyticsEventShareApp;

public class ShareFragment extends ContentFragment {

	@Override
	public int getDefaultTab() {
		 return 4;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(LayoutIds.fragmentShare, container, false);

		LinearLayout action_columns = v.findViewById(ViewIds.actionColumns);
		action_columns.setOrientation(LinearLayout.VERTICAL);

		// Add logo to top
		ImageView logo = this.createLogoView();
		// The logo goes at index 0, so the buttons, inserted from index 1, come after it.
		action_columns.addView(logo, 0);

		// force the changes in the children to be made visible
		logo.requestLayout();

		// Each added button advances the index, so the buttons that are present stack in the order
		// link, download link, APK file, with no gaps.
		int buttonIndex = 1;
		this.addShareButtons(action_columns, buttonIndex);

		// set the background of the view to the appropriate color
		v.setBackgroundColor(this.getBackgroundColor());

		return v;
	}
	
	private ImageView createLogoView() {
		int screenWidth = this.getScreenWidth();
		// The side margin is 6% of screen width, e.g. 60 px on a 1000 px screen. In landscape the
		// top and bottom margins reuse it; in portrait they are 16 dp.
		int sidePadding = (int)(screenWidth * 0.06);
		int topPadding = this.isLandscape() ? sidePadding : this.dpToPx(16);
		// In portrait the logo height is fixed at a third of the screen height, e.g. 600 px of
		// 1800. In landscape the image sizes itself, and adjustViewBounds keeps its aspect ratio.
		int imageHeight = this.isLandscape() ? ViewGroup.LayoutParams.WRAP_CONTENT : this.getScreenHeight() / 3;

		ImageView logoView = new ImageView(this.getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageHeight);
		params.setMargins(sidePadding, topPadding, sidePadding, topPadding);
		params.gravity = Gravity.CENTER;
		logoView.setLayoutParams(params);
		logoView.setAdjustViewBounds(true);

		// Add the logo image to the top of the content container
		Drawable drawable = null;
		int defaultColor = (int)ViewUtils.getColorValue(Color.rgb(0x2D, 0x4E, 0x6B));
		int color = (int)ViewUtils.getColorValue(this.getColor("ui.bar.action", "background-color"));
		// A nonzero action bar color selects the tinted logo, with a filter built from that color
		// minus the default. A zero value keeps the plain logo with no filter.
		if (color != 0) {
			drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.logoTinted, null);
			// Shift the logo by the difference from the default bar color
			logoView.setColorFilter(ColorFilterHelper.createFilter(0, 0, 0, color - defaultColor));
		}
		else {
			drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.logo, null);
		}
		logoView.setImageDrawable(drawable);
		
		return logoView;
	}
	
	private void addShareButtons(LinearLayout action_columns, int buttonIndex) {

		// Typeface for the buttons
		String fontName = "ui.share.button";
		// The typeface is resolved once and shared by all the buttons.
		Typeface customFont = this.getTypeface(this.getAppComponent(), fontName);

		if (this.getAppComponent().getDefinition().hasFeature("share-app-link"))
		{
			Button b = this.createShareButton();
			b.setText(this.localizeLabel("Share_App_Link"));
			b.setTypeface(customFont);
			action_columns.addView(b, buttonIndex++);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareLink();
				}
			});
		}

		if (this.getAppComponent().getDefinition().hasFeature("share-download-app-link"))
		{
			Button b = this.createShareButton();
			b.setText(this.localizeLabel("Share_Apk_Link"));
			b.setTypeface(customFont);
			action_columns.addView(b, buttonIndex++);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareDownloadLink();
				}
			});
		}

		if (this.getAppComponent().getDefinition().hasFeature("share-apk-file"))
		{

			Button b = this.createShareButton();
			b.setText(this.localizeLabel("Share_Apk_File"));
			b.setTypeface(customFont);
			action_columns.addView(b, buttonIndex++);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareApkFile();
				}
			});
		}
	}

	private String localizeLabel(String key) {
		String label = this.translate(key);
		// The share-button style's text-transform applies to every label. Uppercase and lowercase
		// are matched ignoring case; any other value or an empty one leaves the translation
		// unchanged.
		String transform = this.getAppComponent().getDefinition().getStyleProperty("ui.share.button", "text-transform");
		if (StringUtils.isNotEmpty(transform)) {
			if (transform.equalsIgnoreCase("uppercase")) {
				label = label.toUpperCase();
			} else if (transform.equalsIgnoreCase("lowercase")) {
				label = label.toLowerCase();
			}
		}
		return label;
	}

	private Button createShareButton() {
		Button b = new Button(this.getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Margins are 4 dp on each side and padding is 16 dp across and 4 dp down, converted to
		// pixels for the current density.
		params.setMargins(this.dpToPx(4), this.dpToPx(4), this.dpToPx(4), this.dpToPx(4));
		params.gravity = Gravity.CENTER;
		b.setLayoutParams(params);
		b.setPadding(this.dpToPx(16), this.dpToPx(4), this.dpToPx(16), this.dpToPx(4));
		b.setGravity(Gravity.CENTER);

		// Background and text colors fall back to white and black when the style leaves them
		// unset; the background is a shape with 2 dp rounded corners.
		int backgroundColor  = this.getColorOr("ui.share.button", "background-color", Color.WHITE);
		GradientDrawable shape =  new GradientDrawable();
		shape.setCornerRadius(this.dpToPx(2));
		shape.setColor(backgroundColor);
		b.setBackground(shape);

		int foregroundColor = this.getColorOr("ui.share.button", "color", Color.BLACK);
		b.setTextColor(foregroundColor);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		return b;
	}

    private void shareLink() {
		ShareHelper helper = new ShareHelper(getActivity(), getAppComponent());
		this.trackShare("share-link");
		helper.shareAppLink();
    }

    private void shareDownloadLink() {
		ShareHelper helper = new ShareHelper(getActivity(), getAppComponent());
		this.trackShare("share-download-link");
    	helper.shareAppDownloadLink();
    }

    public void shareApkFile() {
		// Devices without scoped storage need write-storage permission. If it is missing, it is
		// requested with code 203 and this call returns without sharing.
		if (!MediaFileManager.isScopedStorage()) {
			PermissionHelper permissions = new PermissionHelper(this.getActivity());
			PermissionName name = PermissionName.WRITE_EXTERNAL_STORAGE;
			if (!permissions.hasPermissionFor(name)) {
				permissions.requestPermission(
						name, 203);
				return;
			}
		}
		// The share event is recorded before the helper starts the share, as in the other two
		// share methods.
		ShareHelper helper = new ShareHelper(getActivity(), this.getAppComponent());
		this.trackShare("share-file");
		helper.shareApk();
    }

	private void trackShare(String type) {
		AppConfig config = this.getAppComponent();
		// Nothing is logged or sent unless analytics is enabled in the app definition. The event
		// carries the share type along with the app's name and version.
		if (config.getDefinition().getAnalyticsSettings().isEnabled()) {
			String name = config.getAppName();
			String version = config.getAppVersion();
			Log.i("AB-Analytics", String.format("SharingManager::TrackShare: type=%s, name=%s, version=%s", type, name, version));
			AnalyticsEventShareApp event = new AnalyticsEventShareApp();
			event.withAttribute("shareAppName", name)
					.withAttribute("shareAppVersion", version)
					.withAttribute("shareType", type);

			this.getAppContext().getAnalytics().trackEvent(event);
		}
	}
}
