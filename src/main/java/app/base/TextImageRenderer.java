/*
 * Draws a text block, optionally with a reference line under it, onto a Canvas for a text-on-image
 * layout, and loads asset bitmaps through a memory-bounded cache. renderText can first shrink the
 * block's font until the text fits, and can move the block's top to centre or bottom-align it. It
 * does this by measuring with the same wrapping routine it later uses to draw. That routine breaks
 * the text into lines at spaces, zero-width spaces and newlines, using the block's pixel width. It
 * then draws the lines with the paint's alignment and cuts off at the block's line limit. The
 * Paint comes from the block's colour, opacity, spacing and effect settings and a FontSet, and
 * missing bold or italic faces are synthesised.
 */
package app.base;

import font.LengthUnit;
import model.TextBlock;
import model.VerticalAlign;
import util.FontSet;
import util.StringUtils;
import util.ViewUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TextImageRenderer {
    private final Context context;
    /**
     * Sized in kilobytes, the same unit that sizeOf reports, so the limit and the entry sizes
     * match.
     */
    private final LruCache<String, Bitmap> bitmapCache;

    public TextImageRenderer(Context context) {
        this.context = context;

        // One eighth of the maximum heap, in KB. For example, a 256 MB heap gives 262144 KB / 8 =
        // 32768 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        Log.i("Images", "Creating image cache with size: " + StringUtils.formatByteSize((long) cacheSize * 1024));

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int measure(String key, Bitmap bitmap) {
                return bitmapSizeKb(bitmap);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return measure(key, bitmap);
            }
        };
    }

    /**
     * With a null canvas nothing is drawn, but every line is still laid out and measured, which is
     * how measureTextHeight works. Returns the pixel distance from the text top to the end of the
     * last line or the reference line.
     */
    private int drawWrappedText(Canvas canvas, TextBlock block,
                                FontSet fontSet, String text,
                                String reference) {
        drawBackground(canvas, block);

        Paint textPaint = createTextPaint(block, fontSet);
        // Lines wider than this, measured by the right edge of their text bounds, are broken.
        int maxWidth = block.toPixels(block.getTextWidth());

        List<String> lines = new ArrayList<>();
        // lastBreakChar is the index in sb of the most recent break character. The value 0 means
        // no usable break, so a break at the very start of a line is ignored.
        int lastBreakChar = 0;
        int lineHeight = 0;
        Rect bounds = new Rect();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : ' ';
            // A newline ends the current line even if it is empty, and resets the break position.
            if (c == '\n') {
                String sLine = sb.toString();
                textPaint.getTextBounds(sLine, 0, sLine.length(), bounds);
                lineHeight = Math.max(bounds.height(), lineHeight);
                sb.setLength(0);
                lines.add(sLine);
                lastBreakChar = 0;
            } else {
                if (isWordBreak(c)) {
                    lastBreakChar = sb.length();
                }
                sb.append(text.charAt(i));
                String sLine = sb.toString();
                textPaint.getTextBounds(sLine, 0, sLine.length(), bounds);
                // One shared line height, the tallest bounds seen on any line, is used for every
                // line.
                lineHeight = Math.max(bounds.height(), lineHeight);
                // With a break, the text after the break character goes on the next line and the
                // break character itself is dropped. For example, with a break at index 5 in
                // "hello wor", the line "hello" is emitted and "wor" carries on. Without a break,
                // the whole overflowing text, including the last character, becomes the line and
                // the next line starts empty.
                if (bounds.right > maxWidth) {
                    sb.setLength(0);
                    if (lastBreakChar > 0) {
                        sb.append(sLine.substring(lastBreakChar + 1));
                        sLine = sLine.substring(0, lastBreakChar);
                        lastBreakChar = 0;
                    }
                    lines.add(sLine);
                }
            }
        }

        if (sb.length() > 0) {
            lines.add(sb.toString());
        }

        int x = 0;
        int startY = block.getTextTopPixels();
        int y = startY;
        // x is the anchor for the paint's alignment: the left edge, the middle or the right edge
        // of the text area, in pixels.
        switch (block.getTextAlign()) {
            case LEFT:
                x = block.toPixels(block.getTextLeft());
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case CENTER:
                x = block.toPixels(block.getTextLeft() + (block.getTextWidth() / 2.0f));
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case RIGHT:
                x = block.toPixels(block.getTextLeft() + block.getTextWidth());
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
        }

        int lineCount = 0;
        int lineSpacing = block.getLineSpacing(lineHeight);
        for (String line : lines) {
            lineCount++;
            boolean isLastLine = (lineCount >= lines.size());
            boolean wasTruncated = false;
            // When the line limit is reached before the last line, that line gets an ellipsis and
            // the lines after it are skipped.
            if (!isLastLine && block.hasMaxLines() && (lineCount == block.getMaxLines())) {
                wasTruncated = true;
            }
            // y moves down by the line height before drawing because drawText places the baseline
            // at y.
            y += lineHeight;
            if (canvas != null) {
                if (wasTruncated) {
                    line = line.trim() + "\u2026";
                }
                canvas.drawText(line, x, y, textPaint);
            }
            y += lineSpacing;
            if (wasTruncated) {
                break;
            }
        }

        if (block.showsReference() && StringUtils.isNotEmpty(reference)) {
            // For example, a 40 px font with a reference size of 75 gives a 30 px reference.
            float refSize = block.getFontSizePixels() * block.getReferenceSizePercent() / 100;
            textPaint.setTextSize(refSize);

            applyTypefaceStyle(fontSet, textPaint, block.isReferenceBold(), block.isReferenceItalic());
            // The reference baseline sits one and a half line heights below the previous position,
            // which leaves a gap after the text.
            y += (int) (lineHeight * 1.5);
            if (canvas != null) {
                canvas.drawText(reference, x, y, textPaint);
            }
        }

        return y - startY;
    }

    private void drawBackground(Canvas canvas, TextBlock block) {
        if (canvas != null && block.hasBackground()) {
            Paint bkgPaint = new Paint();
            // An unparseable or missing colour falls back to white.
            int bkg = ViewUtils.parseColor(block.getBackgroundColor(), Color.WHITE);
            bkgPaint.setColor(bkg);
            bkgPaint.setStyle(Paint.Style.FILL);
            Rect bkgRect = new Rect(0, 0, block.getImageWidth(), block.getImageHeight());
            canvas.drawRect(bkgRect, bkgPaint);
        }
    }

    private int bitmapSizeKb(Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    private Paint createTextPaint(TextBlock block, FontSet fontSet) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textColor = ViewUtils.parseColor(block.getTextColor(), Color.WHITE);
        paint.setColor(textColor);

        // Converts a percentage to an alpha value from 0 to 255 with integer division, e.g. 50
        // gives 12750 / 100 = 127.
        int opacity = block.getTextOpacity() * 255 / 100;
        paint.setAlpha(opacity);

        applyTypefaceStyle(fontSet, paint, block.isBold(), block.isItalic());

        float fontSize = block.getFontSizePixels();
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);

        if (supportsLetterSpacing()) {
            paint.setLetterSpacing(block.getLetterSpacing());
        }

        float shiftX = fontSize;
        float shiftY = fontSize;

        paint.setStyle(Paint.Style.FILL);
        // SHADOW uses an offset shadow whose blur radius equals its offset. For example, a 40 px
        // font with effect size 0.05 gives a radius and offset of 2 px. GLOW doubles that radius
        // and uses no offset, so the dark halo surrounds the glyphs.
        switch (block.getTextEffect()) {
            default:
                break;
            case SHADOW:
                shiftX = fontSize * block.getTextEffectSize();
                shiftY = shiftX;
                paint.setShadowLayer(shiftX, shiftX, shiftY,
                        Color.BLACK);
                break;
            case GLOW:
                shiftX = fontSize * block.getTextEffectSize() * 2.0f;
                shiftY = shiftX;
                paint.setShadowLayer(shiftX, 0.0f, 0.0f,
                        Color.BLACK);
                break;
        }
        return paint;
    }

    private boolean isWordBreak(char c) {
        // Spaces and zero-width spaces (U+200B) are the only allowed line-break points.
        return (c == ' ' || c == '\u200b');
    }

    /**
     * Skew and fake bold are reset first because the reference line reuses the text paint. Missing
     * faces are synthesised: a skew of -0.25 stands in for italic and fake bold stands in for
     * bold. For example, bold italic with only a bold face uses that face plus skew.
     */
    private void applyTypefaceStyle(FontSet fontSet, Paint paint,
                                    boolean isBold, boolean isItalic) {
        paint.setTextSkewX(0f);
        paint.setFakeBoldText(false);

        if (!isBold && !isItalic) {
            paint.setTypeface(fontSet.getNormal());
        } else {
            if (isBold && isItalic) {
                if (fontSet.hasBoldItalic()) {
                    paint.setTypeface(fontSet.getBoldItalic());
                } else if (fontSet.hasBold()) {
                    paint.setTypeface(fontSet.getBold());
                    paint.setTextSkewX(-0.25f);
                } else {
                    paint.setTypeface(fontSet.getNormal());
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(-0.25f);
                }
            } else {
                if (isBold) {
                    if (fontSet.hasBold()) {
                        paint.setTypeface(fontSet.getBold());
                    } else {
                        paint.setTypeface(fontSet.getNormal());
                        paint.setFakeBoldText(true);
                    }
                } else {
                    if (fontSet.hasItalic()) {
                        paint.setTypeface(fontSet.getItalic());
                    } else {
                        paint.setTypeface(fontSet.getNormal());
                        paint.setTextSkewX(-0.25f);
                    }
                }
            }
        }
    }

    public boolean supportsLetterSpacing() {
        return true;
    }

    /**
     * Auto-fit changes the block itself, reducing its font size by 0.5 for a percentage unit or 1
     * px for pixels, then measures again. For example, an image 1000 px high with 900 px of text
     * is at 90%, so the font keeps shrinking. Vertical alignment then overwrites the block's text
     * top in its own unit. Centring 300 px of text in 1000 px gives top 500 - 150 = 350, and
     * bottom alignment gives 700.
     */
    public int renderText(Canvas canvas, TextBlock block, FontSet fontSet,
                          String text, String reference) {
        int height = 0;
        if (block.isAutoFit()) {
            // Shrink the font until the text takes at most 80% of the image height
            height = measureTextHeight(block, fontSet, text, reference);
            while ((float) height * 100 /
                    block.getImageHeight() > 80.0f) {
                if (block.getFontSizeUnit() == LengthUnit.PERCENT) {
                    block.setFontSize(LengthUnit.PERCENT,
                            block.getFontSize() - 0.5f);
                } else {
                    block.setFontSize(LengthUnit.PIXELS, block.getFontSize() - 1.0f);
                }
                height = measureTextHeight(block, fontSet, text, reference);
            }
        }

        if (block.getVerticalAlign() != VerticalAlign.NONE) {
            int top = 0;
            // Reuses the auto-fit measurement when there is one, so the text is measured again
            // only when auto-fit did not run.
            if (height == 0) {
                height = measureTextHeight(block, fontSet, text, reference);
            }
            switch (block.getVerticalAlign()) {
                default:
                case NONE:
                    break;
                case CENTER:
                    top = (block.getImageHeight() / 2) - (height / 2);
                    break;
                case BOTTOM:
                    top = block.getImageHeight() - height;
                    break;
            }
            if (block.getTextTopUnit() == LengthUnit.PERCENT) {
                block.setTextTop(LengthUnit.PERCENT, block.toPercent(top));
            } else {
                block.setTextTop(LengthUnit.PIXELS, top);
            }
        }

        return drawWrappedText(canvas, block, fontSet, text, reference);
    }

    /**
     * Runs the full layout with no canvas, so it accounts for wrapping, the line limit and the
     * reference line exactly as drawing does.
     */
    public int measureTextHeight(TextBlock block, FontSet fontSet, String text, String reference) {
        return drawWrappedText(null, block, fontSet, text, reference);
    }

    /**
     * The cache key is the asset path. A bitmap is decoded and cached only on a miss. A failure to
     * open the asset throws IOException. A stream that cannot be decoded is not cached, and the
     * returned drawable then has no bitmap.
     */
    public Drawable loadImageDrawable(String cacheKey) throws IOException {
        Bitmap imgBitmap = bitmapCache.get(cacheKey);
        if (imgBitmap == null) {
            AssetManager am = context.getAssets();
            try (InputStream istr = new BufferedInputStream(am.open(cacheKey))) {
                imgBitmap = BitmapFactory.decodeStream(istr);
            }
            if (imgBitmap != null) {
                bitmapCache.put(cacheKey, imgBitmap);
            }
        }
        return new BitmapDrawable(context.getResources(), imgBitmap);
    }
}
