/*
 * Image view that paints one line of text in a chosen font, at the largest whole-pixel size that
 * fits inside its padding. onDraw loads the typeface for the font name through the shared font
 * cache. It draws the explicit text, or else the face's display name, aligned left, right or
 * centre and centred vertically, with an optional rounded border. setAppDefinition must be called
 * before a non-empty font name is drawn, because the font list comes from it.
 */
package app.ui;

import util.ViewUtils;
import config.AppConfig;
import app.base.FontCache;
import font.FontFace;
import font.FontFaceList;
import util.StringUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatImageView;

public class FontPreviewView extends AppCompatImageView
{
  private AppConfig appDefinition;
  /**
   * Reused on each draw so measuring allocates nothing.
   */
  private Rect textBounds;
  private RectF borderRect;
  private Paint paint;
  private int textColor = Color.BLACK;
  /**
   * While empty, onDraw paints nothing.
   */
  private String fontName = "";
  /**
   * When non-empty, drawn instead of the face's display name.
   */
  private String text = null;
  private boolean border = false;
  // named in full: the view's own TextAlignment (View's annotation) hides an imported one
  private app.util.TextAlignment alignment = app.util.TextAlignment.LEFT;
  private int paddingLeftRight;
  private int paddingTopBottom;

  public FontPreviewView(Context context)
  {
    super(context);
    init();
  }

  private int dp(int value)
  {
    return ViewUtils.dpToPx(getContext(), value);
  }

  /**
   * Falls back from the full name to the base name to the plain name, each step taken only when
   * the previous one is empty; a null face yields "".
   */
  private String getDisplayName(FontFace font)
  {
    String name = "";
    if (font != null) {
      name = font.getFullName();
      if (StringUtils.isEmpty(name)) {
        name = font.getBaseName();
      }
      if (StringUtils.isEmpty(name)) {
        name = font.getName();
      }
    }
    return name;
  }

  private boolean hasFontName()
  {
    return StringUtils.isNotEmpty(fontName);
  }

  private boolean hasText()
  {
    return StringUtils.isNotEmpty(getText());
  }

  private void init()
  {
    textBounds = new Rect();
    borderRect = new RectF();
    paint = new Paint();
    // Both paddings default to 16 dp.
    paddingLeftRight = dp(16);
    paddingTopBottom = dp(16);
  }

  private FontCache getFontManager()
  {
    return FontCache.INSTANCE;
  }

  private String getFontName()
  {
    return fontName;
  }

  private int getTextColor()
  {
    return textColor;
  }

  public boolean isBorder()
  {
    return border;
  }

  public app.util.TextAlignment getAlignment()
  {
    return alignment;
  }

  public int getPaddingLeftRight()
  {
    return paddingLeftRight;
  }

  public int getPaddingTopBottom()
  {
    return paddingTopBottom;
  }

  public String getText()
  {
    return text;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    String text = null;
    if (hasFontName()) {
      FontFaceList fontList = appDefinition.getContent().getFonts();
      FontFace fontDef = fontList.findByName(getFontName());
      // Requests the typeface with "normal" weight and style arguments.
      Typeface font = getFontManager().loadTypeface(getContext(), appDefinition, getFontName(), "normal", "normal");
      if (hasText()) {
        text = getText();
      }
      else {
        text = getDisplayName(fontDef);
      }
      if (StringUtils.isNotEmpty(text)) {
        // The shared paint is reset on each draw so a stroke style left by the border does not
        // carry over to the text.
        Paint textPaint = paint;
        textPaint.reset();
        textPaint.setColor(getTextColor());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(font);
        
        // Find the largest font size at which the text fits
        int maxWidth = getWidth() - getPaddingLeftRight()*2;
        int textHeight = getHeight() - getPaddingTopBottom()*2;
        // Binary search over whole pixel sizes from 1 to the inner height. A size that fits raises
        // the lower bound, one that doesn't lowers the upper, and the last fit is kept. Example:
        // an inner height of 48 probes 24 first; if it fits, 36 comes next, until lo passes hi. If
        // even 1 px fails, size 1 is used.
        int sizeLo = 1;
        int sizeHi = textHeight;
        int bestTextSize = sizeLo;
        while (sizeLo <= sizeHi) {
          int textSize = (sizeLo + sizeHi) / 2;
          textPaint.setTextSize(textSize);
          textPaint.getTextBounds(text, 0, text.length(), textBounds);
          int textWidth = textBounds.width();
          if ((textBounds.height() <= textHeight) && (textWidth <= maxWidth)) {
            bestTextSize = textSize;
            sizeLo = textSize + 1;
          }
          else {
            sizeHi = textSize - 1;
          }
        }
        // Bounds are measured again at the chosen size, because the last probe may have been a
        // size that did not fit.
        textPaint.setTextSize(bestTextSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        
        int startX = 0;
        switch (getAlignment()) {
          case LEFT:
            startX = getPaddingLeftRight();
            break;
          case RIGHT:
            startX = getWidth() - getPaddingLeftRight() - textBounds.width();
            break;
          case CENTER:
            // Centring uses the full width and ignores the side padding.
            startX = (getWidth() - textBounds.width())/2;
            break;
        }
        // The baseline is placed so the text's bounds box is centred vertically; height minus
        // bounds.bottom is the part above the baseline. Example: view height 80 with bounds top
        // -30 and bottom 6 gives height 36 and baseline (80-36)/2 + 30 = 52, so the text spans 22
        // to 58.
        canvas.drawText(text, startX, (getHeight()-textBounds.height())/2+(textBounds.height()-textBounds.bottom), textPaint);
        
        // The border reuses the text paint in stroke mode, so it shares the text colour; the
        // stroke width stays at the reset value 0, a hairline.
        if (isBorder()) {
          borderRect.left = 0;
          borderRect.top = 0;
          borderRect.right = getWidth();
          borderRect.bottom = getHeight();
          float radius = dp(4);
          textPaint.setStyle(Paint.Style.STROKE);
          canvas.drawRoundRect(borderRect, radius, radius, textPaint);
        }
      }
    }
  }

  public void setAlignment(app.util.TextAlignment alignment)
  {
    this.alignment = alignment;
  }

  public void setAppDefinition(AppConfig def)
  {
    appDefinition = def;
  }

  public void setBorder(boolean value)
  {
    border = value;
  }

  public void setFontName(String name)
  {
    // Requests a redraw so the preview repaints in the new face.
    fontName = name;
    invalidate();
  }

  public void setPaddingLeftRight(int value)
  {
    paddingLeftRight = value;
  }

  public void setPaddingTopBottom(int value)
  {
    paddingTopBottom = value;
  }

  public void setText(String value)
  {
    text = value;
  }

  public void setTextColor(int color)
  {
    textColor = color;
  }
}
