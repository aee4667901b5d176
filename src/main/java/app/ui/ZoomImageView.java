/*
 * Zoomable image view that keeps the drawable's aspect ratio when measuring and adds tap detection
 * on top of ZoomableImageView's own touch handling. A GestureDetector, whose listener forwards
 * confirmed single taps and double taps to an optional OnScreenTapListener, sees each event
 * together with the superclass.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import imageview.ZoomableImageView;

public class ZoomImageView extends ZoomableImageView {

	private class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (tapListener != null) {
				tapListener.onDoubleTap();
			}
			return true;
		}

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

	private Drawable drawable;

	private final GestureDetector gestureDetector;

	private OnScreenTapListener tapListener = null;

	public ZoomImageView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new ZoomGestureListener());
	}

	@Override
	public void reset() {
		super.reset();
	}

	public OnScreenTapListener getOnScreenTapListener() {
		return tapListener;
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Falls back to normal measuring when the drawable has no positive intrinsic size, which
		// also keeps the division below from dividing by zero.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Non-short-circuit | runs both the detector and the superclass on every event; || would
		// skip the superclass whenever the detector returned true, such as on every down.
		return gestureDetector.onTouchEvent(motionEvent) | super.onTouchEvent(motionEvent);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}

	public void setOnScreenTapListener(OnScreenTapListener value) {
		this.tapListener = value;
	}
}
