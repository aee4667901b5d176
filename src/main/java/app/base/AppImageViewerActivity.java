package app.base;

// The app's image viewer: a picture of a page full screen, started with its asset's name in "image-filename"
public class AppImageViewerActivity extends ImageViewerActivity {
}
