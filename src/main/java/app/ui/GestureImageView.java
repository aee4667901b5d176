/*
 * Image view that derives its height from its width to keep the drawable's aspect ratio. Every
 * touch goes to a GestureDetector whose listener forwards confirmed single taps and double taps to
 * an optional OnScreenTapListener, and the view returns the detector's result in place of
 * ImageView's own touch handling.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	private Drawable drawable;

	private GestureDetector gestureDetector;

	private OnScreenTapListener tapListener = null;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new TapGestureListener());
	}

	public OnScreenTapListener getOnScreenTapListener() {
		return tapListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (drawable != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Keeps the drawable's proportions: width 1080 with a 400x300 drawable gives height
			// 1080*300/400 = 810. Without a drawable, normal ImageView measuring applies.
			int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		return gestureDetector.onTouchEvent(motionEvent);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}

	public void setOnScreenTapListener(OnScreenTapListener value) {
		this.tapListener = value;
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (tapListener != null) {
				tapListener.onDoubleTap();
			}
			return true;
		}

		/**
		 * Returning true on down makes the view receive the rest of the gesture, which the
		 * detector needs in order to recognize taps.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (tapListener != null) {
				tapListener.onSingleTap();
			}
			return false;
		}
	}
}
