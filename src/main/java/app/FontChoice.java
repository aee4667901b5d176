/*
 * Which fonts the reader may pick: it starts at NONE with an empty name list that callers fill in
 * place.
 */
package app;

import java.util.ArrayList;
import java.util.List;

public class FontChoice {

    private FontChoiceType type = FontChoiceType.NONE;
    private final List<String> fontNames = new ArrayList<>();

    public List<String> getFontNames() {
        return fontNames;
    }

    public void setType(FontChoiceType type) {
        this.type = type;
    }
}
