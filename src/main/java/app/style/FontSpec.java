package app.style;

import common.Settings;

import css.CssOutputMode;
import css.CssRule;

import java.util.Map;

import theme.ThemeContext;

import typeface.FontSource;

// The CSS properties of one selector (its font and more), written out as CSS
public class FontSpec extends CssRule {

    private final String selector;

    public FontSpec(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    // The number a property starts with ("18px" gives 18), or 0
    public int getIntProperty(String name) {
        return util.StringUtils.parseNumber(getProperty(name));
    }

    /**
     * The whole rule as CSS ("selector { name: value; }"), or "" when it has no properties.
     * fontSource (may be null) writes the font-family values; relative url()s are taken
     * from fontDir; options (may be null) hold extra declarations by selector.
     */
    public String toCss(FontSource fontSource, String fontDir, CssOutputMode mode, Settings options) {
        StringBuilder css = new StringBuilder();
        for (Map.Entry<String, String> property : getProperties().entrySet()) {
            String name = property.getKey();
            String value = property.getValue();
            if (value == null) {
                continue;
            }
            if (fontSource != null) {
                value = name.equals("font-family") ? fontSource.getFamily(value) : fontSource.getTheme().resolve(value);
            }
            appendProperty(css, name, resolveUrl(value, fontDir), mode);
        }
        String extra = options != null ? options.get(selector) : null;
        if (extra != null && !extra.trim().isEmpty()) {
            css.append(mode == CssOutputMode.MULTI_LINE ? "    " + extra.trim() + "\n" : extra.trim() + " ");
        }
        if (css.length() == 0) {
            return "";
        }
        if (mode == CssOutputMode.MULTI_LINE) {
            return selector + " {\n" + css + "}\n";
        }
        return selector + " { " + css.toString().trim() + " }";
    }

    // The whole rule as CSS for a page of the theme ("Normal", "Dark"), its url()s taken from fontDir
    public String toCss(FontSource fontSource, String theme, CssOutputMode mode, String fontDir) {
        return toCss(fontSource, fontDir, mode, (Settings) null);
    }

    public String getFontFamily() {
        return getProperty("font-family");
    }

    // The properties only ("name: value; ..."), theme colours and relative url()s resolved
    public String toCss(ThemeContext theme, String stylePath, CssOutputMode mode) {
        StringBuilder css = new StringBuilder();
        for (Map.Entry<String, String> property : getProperties().entrySet()) {
            String value = property.getValue();
            if (value == null) {
                continue;
            }
            if (theme != null) {
                value = theme.resolve(value);
            }
            appendProperty(css, property.getKey(), resolveUrl(value, stylePath), mode);
        }
        return css.toString().trim();
    }

    private void appendProperty(StringBuilder css, String name, String value, CssOutputMode mode) {
        if (mode == CssOutputMode.CSS_VARS) {
            value = "var(" + getVariableName(name) + ", " + value + ")";
        }
        if (mode == CssOutputMode.MULTI_LINE) {
            css.append("    ").append(name).append(": ").append(value).append(";\n");
        } else {
            css.append(name).append(": ").append(value).append("; ");
        }
    }

    // The CSS variable of a property of this rule, such as "--div-p-font-size"
    public String getVariableName(String name) {
        String id = selector.replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        return "--" + id + "-" + name;
    }

    // A url(...) of a relative file placed in the folder
    private static String resolveUrl(String value, String folder) {
        if (folder == null || folder.isEmpty() || !value.contains("url(")) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        int at;
        while ((at = value.indexOf("url(", start)) >= 0) {
            int from = at + 4;
            result.append(value, start, from);
            String rest = value.substring(from).trim();
            String quote = rest.startsWith("'") || rest.startsWith("\"") ? rest.substring(0, 1) : "";
            String file = rest.substring(quote.length());
            if (!file.startsWith("/") && !file.contains("://") && !file.startsWith("data:")) {
                result.append(quote).append(folder).append(folder.endsWith("/") ? "" : "/");
                start = value.indexOf(file, from);
            } else {
                start = from;
            }
        }
        result.append(value.substring(start));
        return result.toString();
    }
}
