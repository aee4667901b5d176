package images;

// Whether tapping an image opens it in the zoomable image viewer;
// DEFAULT follows the app's setting
public enum ZoomPolicy {
    DEFAULT,
    ALLOW_ZOOM,
    NO_ZOOM
}
