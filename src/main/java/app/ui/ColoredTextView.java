/*
 * Text view that keeps the first color passed to setBackgroundColor. Later calls repaint the view
 * but leave getBackColor unchanged, and getBackColor returns 0 before any call.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public class ColoredTextView extends AppCompatTextView {

	private int backColor;

	private boolean backColorSet = false;

	public ColoredTextView(Context context) {
		super(context);
	}

	public int getBackColor() {
		return backColor;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		if (!backColorSet) {
			this.backColor = color;
			backColorSet = true;
		}
	}

}
