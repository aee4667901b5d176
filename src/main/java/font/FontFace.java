/*
 * Models one CSS font-face rule built from a font file. The family holds the normalized file path,
 * and the style holds the face's full name. Feature and language settings are read as properties
 * through the CssRule base. getCss turns these into an @font-face block whose weight and style
 * come from words in the style. getBaseName strips those words to get a name that faces can share.
 */
package font;

import java.util.List;

import css.CssOutputMode;
import css.CssRule;
import typeface.FontSource;
import util.PathUtils;
import util.StringUtils;

public class FontFace extends CssRule {
    private String name;
    private String family;
    private String language;
    private String style;
    /**
     * Cached result of getBaseName; while it is empty, the next call recomputes it from style.
     */
    private String baseName;
    /**
     * Family returned by pickFamily when a backup is asked for.
     */
    private String fallbackFamily;

    public FontFace(String name) {
        setName(name);
    }

    public void setFamily(String family) {
        // The family is stored normalized, so getFilename, pickFamily and getCss all see the
        // normalized path.
        this.family = PathUtils.normalize(family);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getBaseName() {
        // Recomputed only while the cached value is empty, so a later setStyle does not change it
        // unless setBaseName empties it first.
        if (StringUtils.isEmpty(baseName)) {
            baseName = style == null ? "" : style;

            // remove classification
            baseName = baseName.replace("Bold", "");
            baseName = baseName.replace("Italic", "");
            baseName = baseName.replace("Regular", "");

            // cut off from the opening parenthesis on
            int s = baseName.indexOf('(');
            // For example, style "Andika Bold (Web)" loses "Bold" and becomes "Andika  (Web)". The
            // '(' sits at index 8, so the left 8 characters are kept, and trimming then gives
            // "Andika". A '(' at index 0 is not cut, since s must be above 0.
            if (s > 0) {
                baseName = StringUtils.left(baseName, s);
            }

            baseName = baseName.trim();
        }

        return baseName;
    }

    public String getName() {
        return name;
    }

    // The face's full name (its style, such as "Andika Bold"), else its name
    public String getFullName() {
        return StringUtils.isNotEmpty(style) ? style : name;
    }

    public String getFeatures() {
        var prop = getProperty("font-features");
        // A missing or empty font-features property reads as an empty string, so callers get ""
        // rather than null.
        return !StringUtils.isNotEmpty(prop) ? "" : prop;
    }

    public String getFeatureSettings() {
        StringBuilder fontfeatures = new StringBuilder();
        String features = getFeatures();

        if (StringUtils.isNotEmpty(features)) {
            // Features are space-separated key=value tokens, and a token that does not split into
            // exactly two parts, such as a bare "liga", is skipped. Each kept pair becomes a
            // quoted key, a space and the value, with pairs joined by ", ". Each key is first
            // passed through fixLength with length 4.
            List<String> pairs = StringUtils.split(features, ' ');

            for (String pair : pairs) {
                List<String> key_val = StringUtils.split(pair.trim(), '=');

                if (key_val.size() == 2) {
                    if (fontfeatures.length() > 0) {
                        fontfeatures.append(", ");
                    }

                    String key = StringUtils.fixLength(key_val.get(0), 4);
                    String val = key_val.get(1);

                    fontfeatures.append("\"");
                    fontfeatures.append(key);
                    fontfeatures.append("\"");
                    fontfeatures.append(" ");
                    fontfeatures.append(val);
                }
            }
        }
        return fontfeatures.toString();
    }

    public String getFamily() {
        return family;
    }

    // The font file (kept as the family)
    public String getFilename() {
        return family;
    }

    // The @font-face rule of the font file in the folder; its URL carries uid, if any, past the web view's cache
    public String getCss(FontSource fonts, String uid, CssOutputMode mode, String folder) {
        // Spaces in the family are escaped as %20, and a non-empty uid is appended as a query
        // string, so family must be set before this call. For example, folder "fonts/", family "My
        // Font.ttf" and uid "7" give "fonts/My%20Font.ttf?7".
        String url = folder + family.replace(" ", "%20") + (StringUtils.isNotEmpty(uid) ? "?" + uid : "");
        // Weight and style come only from the words "Bold" and "Italic" in the style. "Bold
        // Italic" gives bold and italic, and a null style gives normal for both.
        String weight = style != null && style.contains("Bold") ? "bold" : "normal";
        String fontStyle = style != null && style.contains("Italic") ? "italic" : "normal";
        // MULTI_LINE puts each declaration on its own indented line, and any other mode keeps the
        // whole rule on one line separated by spaces.
        String next = mode == CssOutputMode.MULTI_LINE ? "\n    " : " ";
        return "@font-face {" + next + "font-family: " + fonts.getFamily(name) + ";" + next + "src: url('" + url + "');"
                + next + "font-weight: " + weight + ";" + next + "font-style: " + fontStyle + ";"
                + (mode == CssOutputMode.MULTI_LINE ? "\n" : " ") + "}";
    }

    public String pickFamily(boolean for_backup) {
        // True picks fallbackFamily and false picks the main family.
        return for_backup ? fallbackFamily : family;
    }

    public String getLanguage() {
        return language;
    }

    public String getFontLanguage() {
        var prop = getProperty("font-language");
        return !StringUtils.isNotEmpty(prop) ? "" : prop;
    }

    public String getStyle() {
        return style;
    }

    public boolean hasLanguage() {
        return StringUtils.isNotEmpty(language);
    }

    public boolean hasFeatures() {
        return StringUtils.isNotEmpty(getFeatures());
    }

    public boolean hasFontLanguage() {
        return StringUtils.isNotEmpty(getFontLanguage());
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public void setName(String name) {
        this.name = name;
    }
}
