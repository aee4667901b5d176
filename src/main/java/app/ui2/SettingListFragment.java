/*
 * Shows a centered web dialog listing the choices of one setting, picked by index from the
 * session's setting list. newInstance stores the index in the arguments, and each lookup reads it
 * back. onContentLoaded renders the list as HTML, and a tapped choice link stores its value in the
 * setting and reports it to the presenter or, if there is none, to the host listener.
 */
package app.ui2;

import android.os.Bundle;
import android.view.Gravity;

import java.util.List;

import app.ui.OnFontChosenListener;

import app.settings.Setting;

import util.ViewUtils;

import util.StringUtils;

import app.html.SettingsHtmlBuilder;

public class SettingListFragment extends WebDialogFragment {
	
	private OnFontChosenListener presenter;
	
	private Setting getSelectedSetting() {
		Bundle args = getArguments();
		// Arguments must come from newInstance, and the index must lie within the session's
		// setting list.
		int index = args.getInt("setting-index");
		List<Setting> settings = this.getSession().getSettingItems();
		return settings.get(index);
	}
	
	public static SettingListFragment newInstance(int index) {
		SettingListFragment fragment = new SettingListFragment();

		Bundle args = new Bundle();
		args.putInt("setting-index", index);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public void setPresenter(OnFontChosenListener presenter) {
		this.presenter = presenter;
	}
	
	@Override
	protected String getBodyId() {
		return "body.settings-list";
	}

	@Override
	protected int getGravity() {
		return Gravity.CENTER;
	}
	
	@Override
	protected int getHeight() {
		Setting setting = this.getSelectedSetting();
		int numItems = setting.getLabels().length;
		// More than five labels get 75% of screen height, others 60%: on a 2000 px screen, six
		// labels give 1500 px and five give 1200 px.
		int over5Factor = (numItems > 5) ? 75 : 60;
		return (ViewUtils.getScreenHeight(getActivity()) * over5Factor) / 100;
	}

	@Override
	protected int getWidth() {
		return (int)(ViewUtils.getScreenWidth(getActivity()) * 0.9);
	}
	
	@Override
	protected void handleLink(String href) {
		String link = StringUtils.extractCommand(href);
		if (link.startsWith("L-")) {
			// A link command such as L-3 picks the value at index 3 of the setting's values array.
			int index = StringUtils.toInt(link.substring(2));
			Setting setting = this.getSelectedSetting();
			setting.setValue(setting.getValues()[index]);
			(presenter != null ? presenter : getHostListener()).onSettingChosen(setting);
		}
	}

	@Override
	protected void onContentLoaded() {
		Setting setting = this.getSelectedSetting();
        SettingsHtmlBuilder builder = new SettingsHtmlBuilder(getSession());
        String html = builder.buildSettingList(setting);
        getWebView().clear();
        getWebView().evaluateScript(html);
        }
}
