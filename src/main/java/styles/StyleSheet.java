package styles;

import java.util.ArrayList;

public class StyleSheet extends ArrayList<StyleRule> {

    public StyleRule getStyle(String selector) {
        for (StyleRule rule : this) {
            if (rule.getSelector().equals(selector)) {
                return rule;
            }
        }
        return null;
    }
}
