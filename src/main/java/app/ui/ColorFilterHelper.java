/*
 * Builds an Android colour filter by composing three colour matrices: a hue rotation, a saturation
 * change, and a contrast scale around 128 with a brightness shift. Each later matrix is
 * post-concatenated, so a pixel passes through them in that order. Every input is clamped to its
 * range before use.
 */
package app.ui;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

// A colour filter that changes an image's brightness, contrast and saturation (each -100 to 100) and turns its hue (-180 to 180 degrees)
public class ColorFilterHelper {

    /**
     * Red, green and blue weights that sum to 1; at hue 0 (cos 1, sin 0) the matrix below reduces
     * to the identity, e.g. row one gives LUM_R + (1 - LUM_R) = 1 and zeros.
     */
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    public static ColorFilter createFilter(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix matrix = new ColorMatrix();
        double angle = Math.toRadians(clamp(hue, 180));
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        matrix.set(new float[] {
                LUM_R + cos * (1 - LUM_R) - sin * LUM_R, LUM_G - cos * LUM_G - sin * LUM_G, LUM_B - cos * LUM_B + sin * (1 - LUM_B), 0, 0,
                LUM_R - cos * LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f, LUM_B - cos * LUM_B - sin * 0.283f, 0, 0,
                LUM_R - cos * LUM_R - sin * (1 - LUM_R), LUM_G - cos * LUM_G + sin * LUM_G, LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
                0, 0, 0, 1, 0});
        ColorMatrix saturate = new ColorMatrix();
        // Saturation -100 maps to 0 (grey), 0 to 1 (unchanged) and 100 to 2.
        saturate.setSaturation(1 + clamp(saturation, 100) / 100f);
        matrix.postConcat(saturate);
        float scale = 1 + clamp(contrast, 100) / 100f;
        // With brightness 0, 128 maps to 128 at any scale; contrast 50 and brightness 20 give
        // scale 1.5 and offset -64 + 51 = -13.
        float offset = 128 * (1 - scale) + clamp(brightness, 100) * 2.55f;
        matrix.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(matrix);
    }

    private static int clamp(int value, int limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
