package app.settings;

import java.util.Arrays;

import output.CssConstants;

import util.StringUtils;

// A setting the reader changes on the settings page: a checkbox, a list of choices or a time of day. Its title and
// labels are ids of the app's strings; its value is kept as text ("true"/"false" for a checkbox, "HH:MM" for a time)
public class Setting {

    public enum Type {
        CHECKBOX,
        LIST,
        TIME
    }

    private final String key;
    private final Type type;
    private final String title;
    private final String defaultValue;
    private String[] values = new String[0];
    private String[] labels = new String[0];
    private String checkedLabel;
    private String value;

    public Setting(String key, Type type, String title, String defaultValue) {
        this.key = key;
        this.type = type;
        this.title = title;
        this.defaultValue = defaultValue;
        value = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    // The values a list setting can take, and the label of each
    public void setChoices(String[] values, String[] labels) {
        this.values = values;
        this.labels = labels;
    }

    public String[] getValues() {
        return values;
    }

    public String[] getLabels() {
        return labels;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // The label of the value chosen in the list (the value itself when the list has no label for it)
    public String getValueLabel() {
        int index = Arrays.asList(values).indexOf(value);
        return index >= 0 && index < labels.length ? labels[index] : value;
    }

    // What a checkbox shows under its title
    public boolean hasCheckedLabel() {
        return StringUtils.isNotEmpty(checkedLabel);
    }

    public String getCheckedLabel() {
        return checkedLabel;
    }

    public void setCheckedLabel(String checkedLabel) {
        this.checkedLabel = checkedLabel;
    }

    // The time of a time setting as shown ("07:30")
    public String getTimeText() {
        return value;
    }

    // What the settings page shows under the title: the label of the list's value, the checkbox's label, the time
    public String getSummary() {
        switch (type) {
            case LIST:
                return CssConstants.translate(getValueLabel());
            case CHECKBOX:
                return hasCheckedLabel() ? CssConstants.translate(checkedLabel) : "";
            default:
                return getTimeText();
        }
    }

    public boolean isChecked() {
        return Boolean.parseBoolean(value);
    }

    public void setChecked(boolean checked) {
        value = String.valueOf(checked);
    }
}
