/*
 * Holds up to four typefaces of one family in plain mutable fields; each setter replaces one face,
 * and the has methods report only whether bold, italic or bold italic is non-null.
 */
package util;

import android.graphics.Typeface;

// The faces of one font family: normal, bold, italic and bold italic (null for one it lacks)
public class FontSet {

    private Typeface normal;
    private Typeface bold;
    private Typeface italic;
    private Typeface boldItalic;

    public Typeface getNormal() {
        return normal;
    }

    public void setNormal(Typeface normal) {
        this.normal = normal;
    }

    public Typeface getBold() {
        return bold;
    }

    public void setBold(Typeface bold) {
        this.bold = bold;
    }

    public Typeface getItalic() {
        return italic;
    }

    public void setItalic(Typeface italic) {
        this.italic = italic;
    }

    public Typeface getBoldItalic() {
        return boldItalic;
    }

    public void setBoldItalic(Typeface boldItalic) {
        this.boldItalic = boldItalic;
    }

    /**
     * False until setBold gets a non-null face; passing null makes it false again.
     */
    public boolean hasBold() {
        return bold != null;
    }

    public boolean hasItalic() {
        return italic != null;
    }

    /**
     * Checked on its own: a set with both bold and italic may still lack this face.
     */
    public boolean hasBoldItalic() {
        return boldItalic != null;
    }
}
