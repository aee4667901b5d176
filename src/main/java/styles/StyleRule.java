package styles;

import app.style.FontSpec;

import java.util.Map;

// The CSS properties of one selector, such as "div.footer" or "span.wj"
public class StyleRule extends FontSpec {

    private StyleType type = StyleType.OTHER;
    private boolean custom;

    public StyleRule(String selector) {
        super(selector);
    }

    // A copy of the rule, under the same selector
    public StyleRule(StyleRule other) {
        this(other.getSelector(), other);
    }

    // A copy of the rule's properties, under another selector
    public StyleRule(String selector, StyleRule other) {
        super(selector);
        type = other.type;
        custom = other.custom;
        copyProperties(other);
    }

    public StyleType getType() {
        return type;
    }

    public boolean isCustom() {
        return custom;
    }

    // Styles of the app's interface ("ui.selector.book"), not CSS of the text
    public boolean isInternal() {
        return getSelector() == null || getSelector().startsWith("ui.");
    }

    public String get(String name) {
        return getProperty(name);
    }

    public String getValue(String name) {
        return getProperty(name);
    }

    public void setType(StyleType type) {
        this.type = type;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    // Sets the properties of the other rule here, over any of the same name
    public void copyProperties(StyleRule other) {
        if (other != null) {
            for (Map.Entry<String, String> property : other.getProperties().entrySet()) {
                setProperty(property.getKey(), property.getValue());
            }
        }
    }
}
