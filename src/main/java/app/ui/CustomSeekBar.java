/*
 * Draws a horizontal seek bar with a circular thumb and turns touches into an integer progress
 * between min and max. The touch listener converts the x coordinate with positionToProgress,
 * stores the result, redraws and tells the listener. drawBar maps progress back to a pixel offset
 * using the same geometry, an 11dp inset at each side inside the padding, so the thumb lands under
 * the finger. Both paths mirror the bar in right-to-left layouts. Height is fixed at 24dp plus
 * vertical padding.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import util.ViewUtils;

public class CustomSeekBar extends View {

	public interface OnSeekListener {
		/**
		 * Called, when set, on every ACTION_DOWN and ACTION_MOVE, even when progress is unchanged;
		 * setProgress never calls it.
		 */
		void onProgressChanged(final CustomSeekBar seekBar, final int progress);
	}

	private int barColor;

	private int max;

	private int min;

	private int progress;

	private int progressColor;

	private OnSeekListener listener;

	/**
	 * True while a finger is down or moving; drawBar reads it to add the translucent halo around
	 * the thumb.
	 */
	private boolean touching = false;

	public CustomSeekBar(Context context) {
		super(context);
		min = 0;
		max = 100;
		barColor = Color.LTGRAY;
		progressColor = Color.GRAY;

		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left,
									   final int top, final int right, final int bottom,
									   final int oldLeft, final int oldTop, final int oldRight,
									   final int oldBottom) {
			}
		});

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Down and move both update progress, so a tap jumps the thumb and a drag follows
				// it; returning true on down keeps the rest of the gesture coming to this
				// listener.
				switch (e.getAction()) {

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE: {
						touching = true;
						progress = positionToProgress((int) e.getX());
						invalidate();
						if (listener != null) {
							listener.onProgressChanged(CustomSeekBar.this, progress);
						}
						return true;
					}

					// Up, cancel and any other action value end the touch state, redraw without
					// the halo and report the event as unhandled.
					default:
						touching = false;
						invalidate();
						return false;
				}
			}
		});
	}

	private int dpToPx(int dp) {
		return ViewUtils.dpToPx(getContext(), dp);
	}

	private void drawBar(Canvas canvas) {
		int width = getWidth();
		if (width > 0) {
			int height = getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
			int barHeight = dpToPx(3);
			int padding = dpToPx(11);
			final Paint paint = new Paint();

			paint.setStyle(Paint.Style.FILL);

			// Draw background bar.
			paint.setColor(this.getBarColor());
			int startPad = this.getPaddingLeft() + padding;
			int endPad = width - padding - this.getPaddingRight();
			// Centers the 3dp bar vertically in the area between the top and bottom padding.
			int barTop = (height - barHeight) / 2 + this.getPaddingTop();
			final Rect barRect = new Rect(startPad, barTop, endPad,
					barHeight + barTop);
			canvas.drawRect(barRect, paint);

			// Draw progress bar
			Rect progressRect;
			int thumbX;
			int barWidth = width - padding * 2 - this.getPaddingLeft()
					- this.getPaddingRight();
			// Integer math, truncated: with barWidth 278, min 0, max 100 and progress 50,
			// progressWidth is 278*50/100 = 139, so in LTR the thumb sits at startPad + 139.
			int progressWidth = (int) (barWidth * (this.getProgress() - this.getMin()) / (this
					.getRange()));

			// In right-to-left layouts progress grows from the right end, so the filled part runs
			// from the thumb to endPad.
			if (this.isRtl()) {
				thumbX = endPad - progressWidth;
				progressRect = new Rect(thumbX, barTop, endPad, barHeight + barTop);
			} else {
				thumbX = startPad + progressWidth;
				progressRect = new Rect(startPad, barTop, thumbX, barHeight + barTop);
			}
			paint.setColor(this.getProgressColor());
			canvas.drawRect(progressRect, paint);

			// Draw thumb.
			float thumbY = this.getPaddingTop() + height / 2.0f;
			// The 11dp halo radius equals the inset on each side, so at min or max the halo still
			// fits inside the padding.
			if (touching) {
				// Thumb lite
				paint.setColor(Color.GRAY);
				paint.setAlpha(100);
				canvas.drawCircle(thumbX, thumbY, dpToPx(11), paint);
			}
			// Thumb graphic
			paint.setColor(this.getProgressColor());
			paint.setAlpha(255);
			canvas.drawCircle(thumbX, thumbY, dpToPx(7), paint);
		}
	}

	private int getRange() {
		return max - min;
	}

	/**
	 * Inverse of drawBar's mapping, rounded and clamped to 0..range. At density 1 with no padding
	 * and a width of 300, the usable width is 278, so x 150 gives round((150-11)*100/278) = 50,
	 * and x 0 gives a negative value that is clamped to 0.
	 */
	private int positionToProgress(int x) {
		// the bar as drawBar draws it: inside the padding, less the thumb's room at each end
		int width = getWidth() - this.dpToPx(11) * 2 - getPaddingLeft() - getPaddingRight();
		int pw = Math.max(0, Math.min(Math.round((x - getPaddingLeft() - this.dpToPx(11)) * getRange()
				/ (float) width), getRange()));
		// Mirrors the offset to match drawBar, so touching the right end gives max in LTR and min
		// in RTL.
		if (this.isRtl()) {
			pw = getRange() - pw;
		}
		return pw + this.getMin();
	}

	private boolean isRtl() {
		return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	public int getBarColor() {
		return barColor;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getProgress() {
		return progress;
	}

	public int getProgressColor() {
		return progressColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBar(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = getMeasuredWidth();
		// Width comes from the parent's spec via super; height is forced to 24dp plus vertical
		// padding whatever the spec asks.
		int desiredHeight = this.getPaddingTop() + this.getPaddingBottom()
				+ dpToPx(24);

		setMeasuredDimension(measuredWidth, desiredHeight);
	}

	public void setBarColor(int color) {
		barColor = color;
	}

	public void setMax(int value) {
		max = value;
	}

	public void setMin(int value) {
		min = value;
	}

	public void setOnSeekBarChangeListener(OnSeekListener listener) {
		this.listener = listener;
	}

	/**
	 * Redraws at once but does not notify the listener; setMin, setMax and the color setters only
	 * store values, which show at the next redraw.
	 */
	public void setProgress(int value) {
		progress = value;
		invalidate();
	}

	public void setProgressColor(int color) {
		progressColor = color;
	}
}
