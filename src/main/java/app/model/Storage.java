package app.model;

import common.Settings;

// Values the pages keep while the app runs, such as the file being looked for
public class Storage extends Settings {

    public void putInt(String name, int value) {
        setInteger(name, value);
    }

    public void putBoolean(String name, boolean value) {
        setBoolean(name, value);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return util.StringUtils.toBoolean(get(name), defaultValue);
    }
}
