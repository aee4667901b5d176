/*
 * Resolves style-sheet font specs into Typefaces and applies them to TextViews. A style name or
 * key is looked up in the app state's style sheet, giving a FontSpec. The FontSpec's family,
 * weight and style are matched against the app's font face list, and the matching font file is
 * loaded once and kept in a process-wide cache. The apply methods then set that typeface on a
 * TextView, along with the spec's bold flag, size in sp and colour. loadTypefaceSet loads the
 * normal, bold, italic and bold-italic variants of one family in the same way for text drawing.
 */
package app.base;

import config.AppConfig;
import config.AppState;
import util.StringUtils;
import font.FontFace;
import font.FontFaceList;
import app.style.FontSpec;
import util.FileUtils;
import util.FontSet;
import util.TypefaceLoader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A single-element enum, so FontCache.INSTANCE is the one shared cache for the whole process.
 */
public enum FontCache {
    INSTANCE;

    /**
     * Keyed by face name followed by family. Only successful loads are stored, so a face that
     * failed to load is tried again on the next request.
     */
    private final Map<String, Typeface> typefaceCache = new HashMap<>();

    private Typeface getCachedTypeface(FontFace face) {
        // The key is the two strings joined with no separator, e.g. name "Body" and family "Serif"
        // give "BodySerif".
        String key = face.getName() + face.getFamily();
        return typefaceCache.get(key);
    }

    private void cacheTypeface(FontFace face, Typeface typeface) {
        String key = face.getName() + face.getFamily();
        typefaceCache.put(key, typeface);
    }

    public String getFontFile(Context context, String fontFile) {
        return FileUtils.getFilePath(context, fontFile, "fonts");
    }

    /**
     * Only the exact value "bold", in any case, gives Typeface.BOLD. Any other value, such as
     * "700", or a null spec, gives NORMAL.
     */
    public int getFontWeight(AppConfig config, FontSpec spec) {
        int fontWeight = Typeface.NORMAL;

        if (spec != null) {
            String spFontWeight = spec.getProperty("font-weight");
            if (StringUtils.isNotEmpty(spFontWeight)) {
                if (spFontWeight.equalsIgnoreCase("bold")) {
                    fontWeight = Typeface.BOLD;
                }
            }
        }

        return fontWeight;
    }

    public Typeface getTypefaceByName(AppConfig theApp, String styleName, Context context) {
        FontSpec style = theApp.getContent().getStyleSheet().getStyle(styleName);
        return getTypefaceForNode(context, theApp, style);
    }

    public Typeface getTypefaceForNode(final Context context, final AppConfig theApp, FontSpec spec) {
        // A null spec yields empty strings, which loadTypeface treats as "no custom font" and
        // answers with null.
        String spFontFamily = (spec != null) ? spec.getProperty("font-family") : "";
        String spFontWeight = (spec != null) ? spec.getProperty("font-weight") : "";
        String spFontStyle = (spec != null) ? spec.getProperty("font-style") : "";
        return loadTypeface(context, theApp, spFontFamily, spFontWeight, spFontStyle);
    }

    public Typeface getTypefaceForKey(final Context context, final AppConfig theApp, String key) {
        FontSpec node = theApp.getContent().getStyleSheet().getStyle(key);
        return getTypefaceForNode(context, theApp, node);
    }


    /**
     * Returns null when the family is empty or "system", when no face matches, or when the loader
     * returns null. A null Typeface passed to TextView.setTypeface falls back to the default font.
     * On a cache hit the font file is not loaded again.
     */
    public Typeface loadTypeface(Context context, AppConfig theApp, String spFontFamily,
                                 String spFontWeight, String spFontStyle) {
        Typeface typeface = null;
        AppState app = theApp.getContent();

        if (!StringUtils.isEmpty(spFontFamily) && !spFontFamily.equalsIgnoreCase("system")) {
            FontFace face = app.getFonts().findFace(spFontFamily, spFontWeight, spFontStyle);
            if (face != null) {
                String fontFile = getFontFile(context, face.getFamily());
                typeface = getCachedTypeface(face);
                if (typeface == null) {
                    typeface = TypefaceLoader.load(context, fontFile);
                    if (typeface != null) {
                        cacheTypeface(face, typeface);
                    }
                }
            }
        }

        return typeface;
    }

    /**
     * The normal variant is always attempted and may be null. The bold, italic and bold-italic
     * slots are filled only when the face list reports that face, so missing variants stay unset
     * in the FontSet.
     */
    public FontSet loadTypefaceSet(Context context, AppConfig theApp, String fontFamily) {
        FontSet fontSet = new FontSet();

        FontFaceList faces = theApp.getContent().getFonts();
        Typeface face = loadTypeface(context, theApp, fontFamily,
                "normal", "normal");
        fontSet.setNormal(face);

        if (faces.hasFace(fontFamily, "bold", "normal")) {
            face = loadTypeface(context, theApp, fontFamily,
                    "bold", "normal");
            fontSet.setBold(face);
        }
        if (faces.hasFace(fontFamily, "normal", "italic")) {
            face = loadTypeface(context, theApp, fontFamily,
                    "normal", "italic");
            fontSet.setItalic(face);
        }
        if (faces.hasFace(fontFamily, "bold", "italic")) {
            face = loadTypeface(context, theApp, fontFamily,
                    "bold", "italic");
            fontSet.setBoldItalic(face);
        }

        return fontSet;
    }

    public void applyFont(AppConfig appConfig, TextView view, FontSpec spec, Context context) {
        Typeface face = getTypefaceForNode(context, appConfig, spec);
        applyFontStyle(appConfig, view, spec, face);
    }

    /**
     * Does nothing for a null view. The face is combined with the style int from getFontWeight, so
     * a bold spec asks the platform to embolden the face.
     */
    public void applyFontStyle(AppConfig appConfig, TextView view, FontSpec spec, Typeface face) {
        if (view != null) {
            int fontStyle = getFontWeight(appConfig, spec);
            view.setTypeface(face, fontStyle);

            // A size of 0 or less, or a null spec, leaves the view's current text size unchanged.
            int fontSize = (spec != null) ? spec.getIntProperty("font-size") : 0;
            if (fontSize > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }

            AppState app = appConfig.getContent();
            String textColor = app.getStylePropertyValue(spec, "color");
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            if (StringUtils.isNotEmpty(textColor)) {
                view.setTextColor(Color.parseColor(textColor));
            }
        }
    }

    public void applyFontByName(AppConfig theApp, TextView view, String styleName, Context context) {
        Typeface face = getTypefaceForKey(context, theApp, styleName);
        applyFontByKey(theApp, view, styleName, face);
    }

    /**
     * The face is passed in separately, so the same spec lookup can be used with a typeface
     * resolved elsewhere.
     */
    public void applyFontByKey(AppConfig theApp, TextView view, String key, Typeface face) {
        FontSpec spec = theApp.getContent().getStyleSheet().getStyle(key);
        applyFontStyle(theApp, view, spec, face);
    }
}
