package model;

import app.util.TextAlignment;

import font.LengthUnit;

// A block of text drawn into an image (app.base.TextImageRenderer): where it stands, its font and its colours.
// Lengths in percent are of the image's width; the text runs between the side paddings
public class TextBlock {

    private int imageWidth;
    private int imageHeight;
    private float paddingX;
    private LengthUnit paddingXUnit = LengthUnit.PIXELS;
    private float paddingY;
    private LengthUnit paddingYUnit = LengthUnit.PIXELS;
    private float textTop;
    private LengthUnit textTopUnit = LengthUnit.PIXELS;
    private float yOffset;
    private LengthUnit yOffsetUnit = LengthUnit.PIXELS;
    private float fontSize = 6;
    private LengthUnit fontSizeUnit = LengthUnit.PERCENT;
    // The font size's scale in percent
    private float scale = 100;
    // The space between lines, as a part of the line height
    private float lineSpacing;
    private float letterSpacing;
    private int maxLines;
    private String textColor = "#FFFFFFFF";
    private int textOpacity = 100;
    private String backgroundColor;
    private TextEffect textEffect = TextEffect.NONE;
    private float textEffectSize;
    private boolean bold;
    private boolean italic;
    private boolean autoFit;
    private TextAlignment alignment = TextAlignment.LEFT;
    private VerticalAlign verticalAlign = VerticalAlign.NONE;
    private TextDecoration decoration = TextDecoration.NONE;
    private boolean showReference;
    private float referenceSizePercent = 80;
    private boolean referenceBold;
    private boolean referenceItalic;

    // A length in percent of the image's width, in pixels
    public int toPixels(float percent) {
        return Math.round(percent * imageWidth / 100f);
    }

    // A length in pixels, in percent of the image's width
    public float toPercent(int pixels) {
        return imageWidth > 0 ? pixels * 100f / imageWidth : 0;
    }

    private int toPixels(LengthUnit unit, float value) {
        return unit == LengthUnit.PERCENT ? toPixels(value) : Math.round(value);
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setWidth(int width) {
        imageWidth = width;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setHeight(int height) {
        imageHeight = height;
    }

    public void setPaddingX(LengthUnit unit, int padding) {
        paddingXUnit = unit;
        paddingX = padding;
    }

    public void setPaddingY(LengthUnit unit, int padding) {
        paddingYUnit = unit;
        paddingY = padding;
    }

    // The left edge of the text, in percent
    public float getTextLeft() {
        return paddingXUnit == LengthUnit.PERCENT ? paddingX : toPercent(Math.round(paddingX));
    }

    // The width of the text between the paddings, in percent
    public float getTextWidth() {
        return 100 - 2 * getTextLeft();
    }

    public LengthUnit getTextTopUnit() {
        return textTopUnit;
    }

    public void setTextTop(LengthUnit unit, float top) {
        textTopUnit = unit;
        textTop = top;
    }

    // Moves the text down by the offset, below what was drawn above it
    public void setYOffset(LengthUnit unit, float offset) {
        yOffsetUnit = unit;
        yOffset = offset;
    }

    // The top of the text in pixels: the padding, the text's top and the offset
    public int getTextTopPixels() {
        return toPixels(paddingYUnit, paddingY) + toPixels(textTopUnit, textTop) + toPixels(yOffsetUnit, yOffset);
    }

    public float getFontSize() {
        return fontSize;
    }

    public LengthUnit getFontSizeUnit() {
        return fontSizeUnit;
    }

    public void setFontSize(LengthUnit unit, float size) {
        fontSizeUnit = unit;
        fontSize = size;
    }

    public float getFontSizePixels() {
        return toPixels(fontSizeUnit, fontSize) * scale / 100f;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    // The space below a line of the height, in pixels
    public int getLineSpacing(int lineHeight) {
        return Math.round(lineHeight * lineSpacing);
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public int getMaxLines() {
        return maxLines;
    }

    // At most this many lines, the last one cut with an ellipsis; 0 for no limit
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public boolean hasMaxLines() {
        return maxLines > 0;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = String.format("#%08X", color);
    }

    // The text's opacity in percent
    public int getTextOpacity() {
        return textOpacity;
    }

    public boolean hasBackground() {
        return backgroundColor != null;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public TextEffect getTextEffect() {
        return textEffect;
    }

    // The shadow's or glow's size, as a part of the font size
    public float getTextEffectSize() {
        return textEffectSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    // Whether the font shrinks until the text fits the image
    public boolean isAutoFit() {
        return autoFit;
    }

    public TextAlignment getTextAlign() {
        return alignment;
    }

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    public VerticalAlign getVerticalAlign() {
        return verticalAlign;
    }

    public void setDecoration(TextDecoration decoration) {
        this.decoration = decoration;
    }

    // Whether a reference line is drawn below the text, its size in percent of the text's
    public boolean showsReference() {
        return showReference;
    }

    public float getReferenceSizePercent() {
        return referenceSizePercent;
    }

    public boolean isReferenceBold() {
        return referenceBold;
    }

    public boolean isReferenceItalic() {
        return referenceItalic;
    }
}
