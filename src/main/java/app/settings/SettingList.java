package app.settings;

import java.util.ArrayList;

// The settings of the settings page, in the order the app definition gives them
public class SettingList extends ArrayList<Setting> {
}
