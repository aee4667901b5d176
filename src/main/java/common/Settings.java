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

    public void setBoolean(String name, boolean value) {
        put(name, String.valueOf(value));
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
