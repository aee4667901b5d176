package settings;

import common.TextMap;

// A text of a plan given in several languages (by language code)
public class Flags extends TextMap {

    // The text in the language, else in English, else any text ("" when none)
    public String getText(String language) {
        String text = get(language);
        if (text == null) {
            text = get("en");
        }
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text != null ? text : "";
    }

    public boolean any() {
        return !isEmpty();
    }
}
