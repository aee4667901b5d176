/*
 * Animates ViewPager pages in one of five styles, set at construction or via setStyle. The pager
 * passes each page's position relative to the current one: 0 is centered, -1 is one page left and
 * 1 is one page right. DEPTH, SLIDE_OVER and ZOOM restore alpha 1, no translation and scale 1
 * outside their active range. FLOW only sets Y rotation, and any other style leaves the page
 * untouched.
 */
package app.ui;

import settings.PageTransitionStyle;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StylePageTransformer implements ViewPager.PageTransformer {

	private PageTransitionStyle style;

	/**
	 * Initializes a new instance of the {@link StylePageTransformer} class.
	 *
	 * @param style The page transformation style to use.
	 */
	public StylePageTransformer(PageTransitionStyle style) {
		this.style = style;
	}

	private void applyDepth(View page, float position) {
		float alpha = 0;
		float scale = 1;
		float translation = 0;

		// Only the page right of center: translation -position*width cancels the pager's slide so
		// it fades and shrinks in place; at 0.5 it gets alpha 0.5, translation -0.5w, scale 0.875.
		if (position > 0 && position < 1) {
			alpha = 1 - position;
			translation = -position * page.getWidth();
			scale = 0.75f + (1 - Math.abs(position)) * 0.25f;
		} else {
			alpha = 1;
		}

		page.setAlpha(alpha);
		page.setTranslationX(translation);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}

	private void applyFade(View page, float position) {
		if (position <= -1.0F || position >= 1.0F) {
			page.setTranslationX(page.getWidth() * position);
			page.setAlpha(0.0F);

		} else if (position == 0.0F) {
			page.setTranslationX(page.getWidth() * position);
			page.setAlpha(1.0F);

		} else {
			// Cancels the slide so neighboring pages crossfade in place; at 0.25 a page has alpha
			// 0.75 and translation -0.25w.
			page.setTranslationX(page.getWidth() * -position);
			page.setAlpha(1.0F - Math.abs(position));
		}
	}

	private void applySlideOver(View page, float position) {
		float alpha = 1;
		float translation = 0;
		float scale = 1;

		// Only the page left of center: it stays in place, dims to no less than 0.35 and shrinks
		// toward 0.85; at -0.5 it gets alpha 0.5, translation 0.5w, scale about 0.925.
		if (position < 0 && position > -1) {
			alpha = Math.max(0.35F, 1 - Math.abs(position));
			float slideTranslation = position * -page.getWidth();
			scale = 0.85f + (Math.abs(Math.abs(position) - 1)) * 0.14999998f;

			// Only keep the translation while it stays above the negated page width.
			if (slideTranslation > -page.getWidth()) {
				translation = slideTranslation;
			}
		}

		page.setAlpha(alpha);
		page.setTranslationX(translation);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}


	private void applyZoom(View page, float position) {
		float alpha = 1;
		float translation = 0;
		float scale = 1;

		if (position >= -1 && position <= 1) {
			scale = Math.max(0.85f, 1 - Math.abs(position));
			float vertMargin = page.getHeight() * (1 - scale) / 2;
			float horzMargin = page.getWidth() * (1 - scale) / 2;

			if (position < 0) {
				translation = (horzMargin - vertMargin / 2);

			} else {
				translation = (-horzMargin + vertMargin / 2);
			}

			// Maps scale 0.85..1 linearly onto alpha 0.5..1; position 0.1 on a 1000x1000 page
			// gives scale 0.9, translation -50+25 = -25, alpha about 0.67.
			alpha = 0.5f + (scale - 0.85f) / 0.14999998f * 0.5f;
		}

		page.setAlpha(alpha);
		page.setTranslationX(translation);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}

	/**
	 * Sets the style to use.
	 *
	 * @param style The page transformation style to apply.
	 */
	public void setStyle(PageTransitionStyle style) {
		this.style = style;
	}

	@Override
	public void transformPage(View page, float position) {
		switch (style) {
			case FADE: {
				applyFade(page, position);
				break;
			}

			case ZOOM: {
				applyZoom(page, position);
				break;
			}

			case DEPTH: {
				applyDepth(page, position);
				break;
			}

			case SLIDE_OVER: {
				applySlideOver(page, position);
				break;
			}

			case FLOW: {
				// Gives -30 degrees of Y rotation per page of offset, so -15 at 0.5; other
				// properties are left as they are.
				page.setRotationY(-30 * position);
				break;
			}

			default:
				return;
		}
	}
}
