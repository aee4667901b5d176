package style;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import styles.StyleRule;
import styles.StyleSheet;
import styles.StyleType;

/**
 * The styles of the markers of the text. The USFM markers are known by their conventions
 * (\p a paragraph, \q1 poetry, \s1 a heading, \v a verse...); a number at the end of a
 * marker is its level ("q2" is styled as "q"). The app definition's styles add its own
 * markers: "div.name" a paragraph, "span.name" a character style.
 */
public class StyleCatalog {

    private final Map<String, ElementTypes> styles = new HashMap<>();

    public StyleCatalog() {
        add(BlockType.PARAGRAPH, "p", "m", "pmo", "pm", "pmc", "pmr", "pi", "mi", "nb", "pc", "pr", "ph",
                "po", "cls", "lit", "cd", "qd", "ip", "ipi", "ipq", "ipr", "ipc", "im", "imi", "imq", "iex", "io");
        add(BlockType.POETRY, "q", "qc", "qr", "qm", "iq");
        add(BlockType.LIST, "li", "lh", "lf", "lim", "ili");
        add(BlockType.LIST_ITEM, "zuli", "zoli");
        add(BlockType.SECTION_HEADING, "s", "ms", "sp", "qa", "d", "is", "iot");
        add(EnumSet.of(BlockType.SECTION_HEADING, BlockType.REFERENCE), "r", "mr", "sr");
        add(EnumSet.of(BlockType.MAJOR_TITLE, BlockType.SECTION_HEADING), "mt", "mte", "imt", "imte");
        add(BlockType.VERSE_NUMBER, "v");
        add(BlockType.BLANK_LINE, "b", "ib", "sd");
        add(BlockType.HORIZONTAL_LINE, "hr");
        add(BlockType.INVISIBLE, "id", "ide", "h", "toc", "toca", "rem", "sts", "usfm", "ie", "periph", "pb");
        add(BlockType.ILLUSTRATION, "fig");
        add(BlockType.VIDEO, "video");
        add(BlockType.SIDEBAR, "esb");
        add(BlockType.TABLE, "tr");
        // markers with no block of their own, such as the chapter and its label
        add(EnumSet.noneOf(BlockType.class), "c", "cl", "ca", "cp");
    }

    // The conventions, then the app definition's own paragraph and character styles
    public StyleCatalog(StyleSheet appStyles) {
        this();
        if (appStyles != null) {
            for (StyleRule rule : appStyles) {
                addStyle(rule);
            }
        }
    }

    // The style of the marker, or null when the marker is unknown
    public ElementTypes findStyle(String marker) {
        if (marker == null) {
            return null;
        }
        String name = marker.startsWith("+") ? marker.substring(1) : marker;
        ElementTypes style = styles.get(name);
        if (style == null) {
            String base = name.replaceAll("\\d+$", "");
            style = styles.get(base);
        }
        return style;
    }

    // The style of the marker; an unknown marker has one with no block types
    public ElementTypes getStyle(String marker) {
        ElementTypes style = findStyle(marker);
        return style != null ? style : new ElementTypes(marker, EnumSet.noneOf(BlockType.class));
    }

    public ElementTypes getType(String marker) {
        return getStyle(marker);
    }

    public EnumSet<BlockType> getTypes(String marker) {
        return ElementTypes.getTypes(findStyle(marker));
    }

    public EnumSet<BlockType> getStyles(String marker) {
        return getTypes(marker);
    }

    // A marker of the app's own, from a style "div.name" or "span.name" it does not know yet
    private void addStyle(StyleRule rule) {
        String selector = rule.getSelector();
        int dot = selector != null ? selector.indexOf('.') : -1;
        if (dot < 0) {
            return;
        }
        String element = selector.substring(0, dot);
        String name = selector.substring(dot + 1);
        if (name.isEmpty() || name.contains(".") || name.contains(" ") || styles.containsKey(name)) {
            return;
        }
        if (element.equals("div") || rule.getType() == StyleType.PARAGRAPH_STYLE) {
            add(BlockType.PARAGRAPH, name);
        } else if (element.equals("span") || rule.getType() == StyleType.CHARACTER_STYLE) {
            add(EnumSet.noneOf(BlockType.class), name);
        }
    }

    private void add(BlockType type, String... markers) {
        add(EnumSet.of(type), markers);
    }

    private void add(EnumSet<BlockType> types, String... markers) {
        for (String marker : markers) {
            styles.put(marker, new ElementTypes(marker, types));
        }
    }
}
