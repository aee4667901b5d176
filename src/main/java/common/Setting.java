/*
 * Pairs a setting name with its text value; both fields are final and set only by the constructor.
 */
package common;

// One named setting and its value
public class Setting {

    private final String name;
    private final String value;

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
