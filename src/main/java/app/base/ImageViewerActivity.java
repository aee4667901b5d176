/*
 * Full-screen image viewer that shows an asset bitmap in a zoomable image view over a black
 * background, drawn edge to edge behind the system bars. onCreate reads the file name and a
 * fullscreen flag from the intent extras. It then builds the overlay controls and shows or hides
 * them. A confirmed single tap toggles the overlay. Hiding it goes immersive and hides the system
 * UI, and showing it restores the normal window flags and the system bars. After each switch a
 * window-insets listener places the overlay below the status bar and sizes the app bar to match
 * it.
 */
package app.base;

import util.StringUtils;
import util.ViewUtils;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.sil.app.android.common.components.TouchImageView;

public abstract class ImageViewerActivity extends BaseDrawerActivity {
    /**
     * Overlay holding the close and fullscreen buttons. It is assigned in setupControls, so
     * hideControls, showControls and toggleControls must not run before that call.
     */
    private RelativeLayout controlsLayout;

    /**
     * Static wrappers let the tap and click listeners reach the private hide and toggle methods
     * through an explicit activity reference.
     */
    static void hideControlsAction(ImageViewerActivity activity) {
        activity.hideControls();
    }

    static void toggleControlsAction(ImageViewerActivity activity) {
        activity.toggleControls();
    }

    private void hideControls() {
        enterImmersive();
        hideSystemUi();
        controlsLayout.setVisibility(View.INVISIBLE);
        // Requesting insets again makes the listener from setupControls recompute the margins
        // after the system bars change.
        ViewCompat.requestApplyInsets(controlsLayout);
    }

    private void setupControls() {
        controlsLayout = findViewById(ViewIds.controlsLayout);
        View appBar = findViewById(ViewIds.appBar);

        // Alpha 128 of 255 gives a black background that is about half transparent.
        controlsLayout.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));

        setupButton(ViewIds.closeButton, DrawableIds.closeIcon);
        setupButton(ViewIds.fullscreenButton, DrawableIds.fullscreenIcon);

        // The listener pads the overlay horizontally by the side insets and pushes it down by the
        // top inset. It also sets the app bar's height to the same inset. For example, a top inset
        // of 63 px gives topMargin 63 and an app bar height of 63. Layout params are reassigned
        // only when a value changes, which avoids extra layout passes. The insets are returned
        // unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(controlsLayout, new OnApplyWindowInsetsListener() {
            @Override
            @NonNull
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                                                                    @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                int topInset = systemBars.top;

                v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, v.getPaddingBottom());

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                if (mlp.topMargin != topInset) {
                    mlp.topMargin = topInset;
                    v.setLayoutParams(mlp);
                }

                ViewGroup.LayoutParams appBarLp = appBar.getLayoutParams();
                if (appBarLp.height != topInset) {
                    appBarLp.height = topInset;
                    appBar.setLayoutParams(appBarLp);
                }

                return insets;
            }
        });
    }

    private void showControls() {
        setNormalWindowFlags();
        showSystemBars();
        controlsLayout.setVisibility(View.VISIBLE);
        ViewCompat.requestApplyInsets(controlsLayout);
    }

    /**
     * VISIBLE means the controls are showing, so the next tap hides them. INVISIBLE, the state
     * hideControls sets, means the next tap shows them again.
     */
    private void toggleControls() {
        if (controlsLayout.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * The icon is tinted white so it stands out on the dark overlay. The background is the theme's
     * selectableItemBackground, which gives touch feedback. The TypedArray is recycled once the
     * resource id is read.
     */
    private void setupButton(int buttonId, int imageId) {
        Drawable img = ResourcesCompat.getDrawable(getResources(), imageId, null);
        img = ViewUtils.tintDrawable(img, Color.WHITE);
        ImageButton button = findViewById(buttonId);
        button.setImageDrawable(img);

        TypedArray a = obtainStyledAttributes(
                new int[]{
                        android.R.attr.selectableItemBackground
                });
        button.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button ends the activity. Any other button wired here, which in this
                // class is only the fullscreen button, hides the controls.
                if (view.getId() == ViewIds.closeButton) {
                    finish();
                } else {
                    hideControlsAction(ImageViewerActivity.this);
                }
            }
        });
    }

    /**
     * Lets content draw under the system bars. The bar colours are set to transparent only below
     * API 35. Light status bars are turned off, so the icons stay light against the black
     * background.
     */
    protected void configureSystemBars(View layout) {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), layout);
        controller.setAppearanceLightStatusBars(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Edge-to-edge is enabled before super.onCreate so it applies before the window is set up.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        View view = getLayoutInflater().inflate(LayoutIds.activityImageViewer, null);
        setContentView(view);

        configureSystemBars(view);

        view.setBackgroundColor(Color.BLACK);

        TouchImageView imageView = view.findViewById(ViewIds.imageView);
        // A confirmed single tap, one that does not become a double tap, toggles the controls.
        // Returning false from each callback leaves the event unconsumed.
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                toggleControlsAction(ImageViewerActivity.this);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                return false;
            }
        });

        // Without extras, or without a "fullscreen" value, the viewer starts full screen. An empty
        // or missing "image-filename" leaves the image view without a bitmap.
        Bundle extras = getIntent().getExtras();
        boolean showFullScreen = true;
        if (extras != null) {
            String filename = extras.getString("image-filename");
            showFullScreen = extras.getBoolean("fullscreen", true);
            if (StringUtils.isNotEmpty(filename)) {
                Bitmap bitmap = ViewUtils.loadBitmap(getAssets(), filename);
                imageView.setImageBitmap(bitmap);
            }
        }

        // The controls must be set up before they are hidden or shown, because both use
        // controlsLayout.
        setupControls();
        if (showFullScreen) {
            hideControls();
        } else {
            showControls();
        }
    }
}
