package styles;

import css.CssRule;

// The CSS properties of one selector, such as "div.footer" or "span.wj"
public class StyleRule extends CssRule {

    private final String selector;
    private StyleType type = StyleType.OTHER;
    private boolean custom;

    public StyleRule(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    public StyleType getType() {
        return type;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setType(StyleType type) {
        this.type = type;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
