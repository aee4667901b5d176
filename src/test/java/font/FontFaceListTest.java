/*
 * Checks how FontFaceList finds font faces by family name, weight and style, including
 * case-insensitive matching and the fallbacks used when no exact face exists. It also checks how a
 * FontFace derives its base name, converts its font-features property and normalises its file
 * path.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FontFaceListTest {

    /**
     * Adds a face under the name and sets its weight and style properties, the values the lookup
     * compares.
     */
    private static FontFace add(FontFaceList list, String name, String weight, String style) {
        FontFace face = list.addFace(name);
        face.setProperty("font-weight", weight);
        face.setProperty("font-style", style);
        return face;
    }

    @Test
    public void findsAFaceByNameWeightAndStyleWithItsFallbacks() {
        FontFaceList list = new FontFaceList();
        assertNull(list.findFace("Andika", "normal", "normal"));
        FontFace regular = add(list, "Andika", "normal", "normal");
        FontFace bold = add(list, "Andika", "bold", "normal");
        FontFace italic = add(list, "Andika", "normal", "italic");
        FontFace charis = add(list, "Charis", "bold", "normal");

        // The name and weight match regardless of letter case.
        assertSame(italic, list.findFace("andika", "NORMAL", "italic"));
        // A null style matches the normal style.
        assertSame(bold, list.findFace("Andika", "bold", null));
        // No face has weight 900, so the lookup falls back to the regular Andika face.
        assertSame(regular, list.findFace("Andika", "900", "normal"));
        // For an unknown family the lookup returns an Andika face of the asked weight, bold here,
        // rather than null.
        assertSame(bold, list.findFace("Gentium", "bold", "normal"));
        assertSame(regular, list.findFace("Gentium", "900", "oblique"));

        // An empty style counts as normal.
        assertTrue(list.hasFace("Andika", "normal", ""));
        assertFalse(list.hasFace("Andika", "bold", "italic"));
        assertSame(charis, list.findByName("Charis"));
        assertNull(list.findByName(""));
        assertTrue(list.hasName("Charis"));
        // Each name is listed once, in the order it was added.
        assertEquals(Arrays.asList("Andika", "Charis"), list.distinctNames());
        assertEquals(2, list.countNames());
    }

    @Test
    public void faceNamesFeaturesAndFile() {
        FontFace face = new FontFace("Andika");
        face.setStyle("Andika Bold Italic (Compact)");
        // The base name is taken from the style text "Andika Bold Italic (Compact)", giving
        // "Andika".
        assertEquals("Andika", face.getBaseName());

        face.setProperty("font-features", "liga=0 smcp=1 ss1=1");
        // Each tag=value pair becomes a quoted tag with its value, and the three-letter tag "ss1"
        // is padded with a space to four characters.
        assertEquals("\"liga\" 0, \"smcp\" 1, \"ss1 \" 1", face.getFeatureSettings());
        assertTrue(face.hasFeatures());
        assertFalse(face.hasFontLanguage());

        face.setFamily("fonts\\Andika-Bold.ttf");
        // Backslashes in the path become forward slashes, and pickFamily(false) returns the same
        // path.
        assertEquals("fonts/Andika-Bold.ttf", face.getFamily());
        assertEquals("fonts/Andika-Bold.ttf", face.pickFamily(false));
    }
}
