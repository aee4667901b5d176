/*
 * Content fragment that renders the settings list as HTML and handles clicks on it. reloadContent
 * runs the beforeReload hook, refreshes the settings and writes the built page into the web view.
 * A click command "I-" plus an index picks a setting by position. Time and list settings open
 * pickers on the host BaseDrawerActivity, while checkboxes are toggled, saved to shared
 * preferences and patched in the page. updateSummary stores a changed setting and either patches
 * its summary in place or rebuilds the whole page.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.base.BaseDrawerActivity;

import app.html.SettingsHtmlBuilder;

import app.settings.Setting;
import app.settings.SettingList;

import util.StringUtils;

public abstract class SettingsBaseFragment extends ContentFragment {
    @Override
    public int getDefaultTab() {
        return 3;
    }

    protected SettingList getSettingList() {
        return getAppComponent().getSettingItems();
    }

    public void updateSummary(Setting setting) {
        getSettings().update(setting);
        String key = setting.getKey();
        // These two keys rebuild the whole page instead of patching a single summary.
        if (key.equals("interface-language") || key.equals("app-layout-direction")) {
            reloadContent();
        } else {
            // The setting's position in the list is the same index that click commands use to find
            // it.
            int position = getSettingList().indexOf(setting);
            String summary = setting.getSummary();
            // The summary is placed inside a single-quoted JavaScript string
            String escaped = summary != null ? summary.replace("\\", "\\\\").replace("'", "\\'") : null;
            String script = "changeSummary(" + position + ", '" + escaped + "')";
            getWebView().injectScript(script);
        }
    }

    @Override
    protected String getBodyId() {
        return "body.settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActionClicked(String url) {
        String action = StringUtils.extractCommand(url);
        if (action.startsWith("I-")) {
            // For example, "I-12" gives the id "12" and selects the setting at index 12 of the
            // list.
            String id = action.substring(2);
            int index = StringUtils.parseNumber(id);
            Setting setting = getSettingList().get(index);
            // The host must be a BaseDrawerActivity, or the cast throws ClassCastException; if the
            // fragment is detached, nothing happens.
            BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();
            if (activity != null) {
                switch (setting.getType()) {
                    case TIME:
                        activity.showSettingsTime(setting, activity);
                        break;
                    case LIST:
                        activity.showSettingsList(setting, activity);
                        break;
                    case CHECKBOX:
                        // The toggled value is kept in memory and written with commit, which saves
                        // synchronously. Listeners are then notified and the page's checkbox is
                        // set to match.
                        setting.setChecked(!setting.isChecked());
                        SharedPreferences.Editor e = getAppContext().getSharedPreferences().edit();
                        e.putBoolean(setting.getKey(), setting.isChecked());
                        e.commit();
                        getSettings().notifyChanged();
                        String script = "changeCheckbox(" + index + ", " + Boolean.toString(setting.isChecked()) + ")";
                        getWebView().injectScript(script);
                        break;
                }
            }
        }
    }

    /**
     * Hook that runs before each rebuild; empty by default.
     */
    protected void beforeReload() {}

    @Override
    protected void reloadContent() {
        beforeReload();
        SettingsHtmlBuilder builder = new SettingsHtmlBuilder(getAppComponent());
        // Settings are refreshed before build runs, so the HTML reflects the stored values.
        getSettings().refresh();
        getWebView().stopLoading();
        String html = builder.build();
        getWebView().evaluateScript(html);
    }
}
