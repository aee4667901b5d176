/*
 * Parses a style attribute into lower-cased property names and trimmed values.
 */
package css;

// The properties of a style attribute, such as: color: red; background-image: url('a.png')
public class InlineStyle extends CssRule {

    public InlineStyle(String style) {
        if (style == null) {
            return;
        }
        // Splits only at semicolons followed by an even count of quotes, so "url('a;b.png')" stays
        // whole.
        for (String declaration : style.split(";(?=(?:[^'\"]*['\"][^'\"]*['\"])*[^'\"]*$)")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                String name = declaration.substring(0, colon).trim().toLowerCase();
                String value = declaration.substring(colon + 1).trim();
                if (!name.isEmpty()) {
                    setProperty(name, value);
                }
            }
        }
    }
}
