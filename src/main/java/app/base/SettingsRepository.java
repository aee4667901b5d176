package app.base;

import android.content.SharedPreferences;

import app.settings.Setting;

// The reader's settings as the settings page shows and saves them; the app holds one
public class SettingsRepository {

    private final AppHost host;

    public SettingsRepository(AppHost host) {
        this.host = host;
    }

    // Saves the setting's value in the app's preferences
    public void update(Setting setting) {
        SharedPreferences.Editor editor = host.getSharedPreferences().edit();
        if (setting.getType() == Setting.Type.CHECKBOX) {
            editor.putBoolean(setting.getKey(), setting.isChecked());
        } else {
            editor.putString(setting.getKey(), setting.getValue());
        }
        editor.commit();
        notifyChanged();
    }

    // Hands the saved values to what the reader has chosen, which the pages are written with
    public void notifyChanged() {
        refresh();
        for (Setting setting : host.getAppComponent().getSettingItems()) {
            host.getAppComponent().getContent().getPreferences().put(setting.getKey(), setting.getValue());
        }
    }

    // Reads each setting's saved value (its default when none is saved)
    public void refresh() {
        SharedPreferences saved = host.getSharedPreferences();
        for (Setting setting : host.getAppComponent().getSettingItems()) {
            if (setting.getType() == Setting.Type.CHECKBOX) {
                setting.setChecked(saved.getBoolean(setting.getKey(), Boolean.parseBoolean(setting.getDefaultValue())));
            } else {
                setting.setValue(saved.getString(setting.getKey(), setting.getDefaultValue()));
            }
        }
    }
}
