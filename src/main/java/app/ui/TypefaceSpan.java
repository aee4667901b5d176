package app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * TypefaceSpan is used to apply Typeface to a piece of text (Character[])
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Context context;

	private final float textSize;

	private final Typeface typeface;

	/**
	 * Create TypefaceSpan from Typeface
	 *
	 * @param typeface The typeface to apply.
	 */
	public TypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
		textSize = 0.0f;
		context = null;
	}

	/**
	 * Create TypefaceSpan from Typeface and Text Size
	 *
	 * @param typeface The typeface to apply.
	 * @param context  The context to resolve the DIP value.
	 * @param textSizeDp text size in DIP.
	 */
	public TypefaceSpan(Typeface typeface, Context context, float textSizeDp) {
		this.typeface = typeface;
		textSize = textSizeDp;
		this.context = context;
	}

	/**
	 * Applies the typeface, fakes any styles it lacks, and optionally sets the text size.
	 */
	private void applyStyle(TextPaint paint) {

		if (typeface != null) {

			Typeface oldTypeface = paint.getTypeface();
			int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
			// These are the styles the current paint has that the new typeface lacks. Example: old
			// bold-italic and a new bold typeface leave only italic to fake.
			int fakeStyle = oldStyle & ~typeface.getStyle();

			if ((fakeStyle & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fakeStyle & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(typeface);
		}

		// Dynamicaly apply text size value.
		if (textSize > 0.0f && context != null) {
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, context.getResources().getDisplayMetrics()));
		}

		// Subpixel positioning is turned on in every case.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint drawState) {
		applyStyle(drawState);
	}

	/**
	 * Measuring uses the same changes as drawing, so the laid-out width matches the drawn text.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		applyStyle(paint);
	}

}
