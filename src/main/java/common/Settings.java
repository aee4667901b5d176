package common;

import java.util.HashMap;

// Named settings, each kept as text
public class Settings extends HashMap<String, String> {

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(get(name));
    }

    public String getString(String name, String defaultValue) {
        String value = get(name);
        return value != null ? value : defaultValue;
    }

    // The text of the setting, or "" when it is not set
    public String getString(String name) {
        return getString(name, "");
    }

    public String get(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    // The text of the setting, or null when it is not set
    public String getValue(String name) {
        return get(name);
    }

    // The number of the setting, or defaultValue when it holds none
    public int getInt(String name, int defaultValue) {
        try {
            String value = get(name);
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isTrue(String name) {
        return getBoolean(name);
    }

    public boolean isEnabled(String name) {
        return getBoolean(name);
    }

    public boolean isFeatureEnabled(String name) {
        return getBoolean(name);
    }

    public void setBoolean(String name, boolean value) {
        put(name, String.valueOf(value));
    }

    public void setString(String name, String value) {
        put(name, value);
    }

    public void setInteger(String name, int value) {
        put(name, String.valueOf(value));
    }

    public boolean hasSetting(String name) {
        return containsKey(name);
    }

    public Setting getSetting(String name) {
        return hasSetting(name) ? new Setting(name, get(name)) : null;
    }

    public void remove(Setting setting) {
        remove(setting.getName());
    }

    public void removeSetting(String name) {
        remove(name);
    }
}
