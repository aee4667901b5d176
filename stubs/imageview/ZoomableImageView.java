// Stand-in for the zoom library's image view (not served): the zoomable image view of the TouchImageView stand-in
// (the picture fits the view, a pinch zooms it, a drag pans it), with reset() and refresh().
package imageview;

import android.content.Context;

import org.sil.app.android.common.components.TouchImageView;

public class ZoomableImageView extends TouchImageView {

    public ZoomableImageView(Context context) {
        super(context);
    }

    // The whole picture again, unzoomed
    public void reset() {
        fit();
    }

    // The picture placed in the view again at its zoom (after the view or the picture changed)
    public void refresh() {
        keepInView();
    }
}
