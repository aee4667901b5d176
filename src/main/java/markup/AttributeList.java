package markup;

import java.util.LinkedHashMap;

/**
 * The attributes of a USFM marker, as written after its '|': lemma="grace" strong="H1234".
 * A value written alone ("|grace") is the value of the marker's default attribute.
 */
public class AttributeList extends LinkedHashMap<String, String> {

    public AttributeList(String text, String defaultAttribute) {
        String attributes = text != null ? text.trim() : "";
        if (attributes.startsWith("|")) {
            attributes = attributes.substring(1).trim();
        }
        if (attributes.isEmpty()) {
            return;
        }
        if (attributes.contains("=")) {
            org.xml.sax.Attributes parsed = MarkupUtil.parseAttributes(attributes);
            for (int i = 0; i < parsed.getLength(); i++) {
                put(parsed.getQName(i), parsed.getValue(i));
            }
        } else if (defaultAttribute != null) {
            put(defaultAttribute, attributes);
        }
    }

    public boolean has(String name) {
        return containsKey(name);
    }
}
