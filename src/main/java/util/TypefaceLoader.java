package util;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceLoader {

    // The font of a file in the assets, or null when it cannot be read
    public static Typeface load(Context context, String path) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
