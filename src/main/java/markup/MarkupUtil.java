package markup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

// Reads the tags of HTML text
public class MarkupUtil {

    // name="value", name='value', name=value or a name alone
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([^\\s=\"'>/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    // A whole tag, opening or closing: "<span class=\"v\">" or "</span>"
    private static final String TAG = "</?[A-Za-z][A-Za-z0-9:-]*(?:\\s[^>]*)?/?>";

    // The tag that starts at index (from '<' to '>'), or "" when none starts there
    public static String readTag(String html, int index) {
        if (html == null || index < 0 || index >= html.length() || html.charAt(index) != '<') {
            return "";
        }
        int end = html.indexOf('>', index);
        return end > index ? html.substring(index, end + 1) : "";
    }

    // The pattern of a tag: markup that is passed over, not text
    public static Pattern getSpecialLinkPattern() {
        return Pattern.compile(TAG);
    }

    // The attributes written in a tag, such as: class="page" lang='en'
    public static Attributes parseAttributes(String text) {
        AttributesImpl attributes = new AttributesImpl();
        if (text != null) {
            Matcher matcher = ATTRIBUTE.matcher(text);
            while (matcher.find()) {
                String name = matcher.group(1);
                String value = matcher.group(2) != null ? matcher.group(2)
                        : matcher.group(3) != null ? matcher.group(3)
                        : matcher.group(4) != null ? matcher.group(4) : "";
                if (attributes.getIndex(name) < 0) {
                    attributes.addAttribute("", name, name, "CDATA", value);
                }
            }
        }
        return attributes;
    }
}
