/*
 * Base class for fragments that play audio and show a bottom navigation bar. Most helpers reach
 * the application object through the activity, then its AppConfig and AppState, so they return
 * null or do nothing once the fragment is detached. The bottom bar and a thin spacer view are
 * added into the container a subclass supplies through getContentContainer; their visibility is
 * tracked in bottomNavShown and followed by an insets refresh. prepareAudio picks asset, cached
 * file or stream loading by source type. FindFileTask searches for a media file in the background
 * and drops results of any search that a newer one has replaced.
 */
package app.ui2;

import app.base.AppHost;
import app.base.BaseDrawerActivity;
import app.base.FontCache;
import app.base.MediaFileManager;
import app.media.composer.AudioPlayer;
import app.media.composer.FileRequest;
import app.media.composer.MediaResolver;
import app.media.composer.MediaSource;
import app.media.composer.PrepareResult;
import app.ui.OnTapListener;
import app.ui.StateListener;
import app.ui.WebViewWrapper;

import config.AppConfig;
import config.AppState;

import app.content.ContentEntry;
import app.content.ContentType;

import util.FileUtils;
import util.ViewUtils;

import app.common.AudioLoader;
import output.CssConstants;
import util.StringUtils;

import app.prefs.Preferences;

import app.dialog.Alignment;
import app.dialog.DialogAction;
import model.FieldValue;
import app.model.IconRef;
import common.AudioSource;
import common.AudioSourceType;
import common.Settings;
import app.model.Storage;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Random;

/**
 * Subclasses override getContentContainer and getBottomLayout to give the spacer, the bottom bar
 * and the insets refresh a place to act; the defaults return null.
 */
public abstract class BaseAudioFragment extends Fragment
        implements NavigationBarView.OnItemSelectedListener {
    /**
     * Set only by buildBottomNavigation; hasNavigation treats null as having no bar.
     */
    protected BottomNavigationView bottomNavigation = null;
    protected View spacerView = null;
    /**
     * Receives bottom bar selections; when null, onNavigationItemSelected reports them as not
     * handled.
     */
    protected MenuSelectListener menuListener;
    private DownloadManager downloadManager = null;
    private MediaFileManager fileSearch = null;
    /**
     * Records the intended visibility of the bar; it is set before the UI thread applies the
     * change.
     */
    private boolean bottomNavShown = false;
    /**
     * Read from the arguments by readFragmentId and used as a suffix on logDebug tags.
     */
    protected int fragmentId;


    private String resolveAudioPath(String folderPath) {
        return FileUtils.getFilePath(getContext(), folderPath, "audio");
    }

    /**
     * The id of the newest file search, stored by setFileToFind; -1 when none has been stored.
     */
    private int getFileToFindId() {
        return getStorage().getInt("file-to-find", -1);
    }

    /**
     * nextInt(89999) gives 0 to 89998, so ids always have five digits, from 10000 to 99998.
     */
    protected static int newRequestId() {
        return new Random().nextInt(89999) + 10000;
    }

    /**
     * Static bridge so FindFileTask can read the stored id from the outer fragment.
     */
    static int currentFileToFindId(BaseAudioFragment o) {
        return o.getFileToFindId();
    }

    /**
     * Makes the group non-exclusive so each item can be unchecked, then restores exclusive
     * checking; the bar ends with no selected item.
     */
    private static void clearMenuChecked(BottomNavigationView v) {
        v.getMenu().setGroupCheckable(0, true, false);
        for (int i = 0; i < v.getMenu().size(); i++) {
            v.getMenu().getItem(i).setChecked(false);
        }
        v.getMenu().setGroupCheckable(0, true, true);
    }

    protected AssetManager getAssetManager() {
        Context context = getActivity();
        return context != null ? context.getAssets() : null;
    }

    public void styleText(AppConfig config, TextView view, String style, Context context) {
        getTextStyler().applyFontByName(config, view, style, context);
    }

    /**
     * Only acts once buildBottomNavigation has created the bar; the view change runs on the UI
     * thread so it may be called from a background thread.
     */
    protected void showBottomNavigation() {
        Activity context = getActivity();

        if (hasNavigation() && context != null) {
            try {
                bottomNavShown = true;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setVisibility(View.VISIBLE);
                        showSpacer();
                        refreshInsets();
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when no source matches; prepareAudio then treats the item as an asset.
     */
    protected AudioSource findSource(FieldValue item) {
        return getAppComponent().getSourceFor(item);
    }

    /**
     * Creates the spacer on first use, so getContentContainer must return a container by then.
     */
    protected void showSpacer() {
        ensureSpacer();
        if (spacerView != null) {
            spacerView.setVisibility(View.VISIBLE);
        }
    }

    protected LinearLayout getContentContainer() {
        return null;
    }

    /**
     * Each dialog helper below needs the host to be a BaseDrawerActivity and posts the call to the
     * UI thread.
     */
    protected void showDialog(DialogMessage content) {
        BaseDrawerActivity drawerActivity = getHostActivity();
        if (drawerActivity != null) {
            drawerActivity.runOnUiThread(() -> drawerActivity.showMessageFragment(content));
        }
    }

    protected BaseDrawerActivity getHostActivity() {
        return (BaseDrawerActivity) getActivity();
    }

    protected void showProgressDialog(DialogMessage content) {
        BaseDrawerActivity drawerActivity = getHostActivity();
        if (drawerActivity != null) {
            drawerActivity.runOnUiThread(() -> drawerActivity.showMessageFromSettings(content));
        }
    }

    protected void showSnackbar(String message, int length) {
        Activity context = getActivity();
        if (context != null) {
            View view = context.findViewById(android.R.id.content);
            Snackbar.make(view, message, length).show();
        }
    }

    /**
     * Adds a slash only when the base path lacks one and encodes only spaces; base "media" with
     * path "a b.mp3" gives "media/a%20b.mp3".
     */
    protected String buildUrl(AudioSource source, String filePath) {
        String basePath = source.getBasePath();
        String separator = basePath.endsWith("/") ? "" : "/";
        String url = basePath + separator + filePath;
        return url.replaceAll(" ", "%20");
    }

    /**
     * Subclasses can return true from shouldSkipKeyboard to suppress the soft keyboard.
     */
    protected void showKeyboard(EditText edittext) {
        if (edittext != null && !shouldSkipKeyboard()) {
            Context context = getActivity();
            if (context != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    protected Settings getPlaybackState() {
        AppState config = getConfig();
        if (config != null) {
            return config.getSettings();
        }
        return null;
    }

    /**
     * The preference check runs on the UI thread at display time; when toasts are turned off, the
     * text goes to a message dialog instead.
     */
    protected void showToast(String toast) {
        Activity context = getActivity();
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Preferences preferences = getAppComponent()
                            .getContent()
                            .getPreferences();

                    if (preferences != null && !preferences.areToastsEnabled()) {
                        showMessage(toast);
                    } else {
                        Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    protected FontCache getTextStyler() {
        return FontCache.INSTANCE;
    }

    protected void unlockOrientation() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i("Orientation", "Screen orientation unlocked");
        }
    }

    protected int getFragmentId() {
        return fragmentId;
    }

    /**
     * Background, icon and text colors come from style values, with dark gray and black as
     * defaults when a color cannot be parsed.
     */
    protected void applyBottomNavColors() {
        BottomNavigationView navigationView = bottomNavigation;
        if (navigationView != null) {
            int bg = getColor("ui.bottom-navigation", "background-color");
            navigationView.setBackgroundColor(bg);

            // The selected state must come before the empty set, because a ColorStateList uses the
            // first matching entry and the empty set matches every state.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };

            int defaultIcon = ViewUtils.parseColor(
                    getConfig().getStyleValue("ui.bottom-navigation.item.icon",
                            "color"), Color.DKGRAY);
            int selectedIcon = ViewUtils.parseColor(
                    getConfig().getStyleValue("ui.bottom-navigation.item.icon.selected",
                            "color"), Color.BLACK);
            int[] iconColors = new int[]{selectedIcon, defaultIcon};
            ColorStateList stateList = new ColorStateList(states, iconColors);
            navigationView.setItemIconTintList(stateList);

            int defaultText = ViewUtils.parseColor(
                    getConfig().getStyleValue("ui.bottom-navigation.item.text",
                            "color"), Color.DKGRAY);
            int selectedText = ViewUtils.parseColor(
                    getConfig().getStyleValue("ui.bottom-navigation.item.text.selected",
                            "color"), Color.BLACK);
            int[] textColors = new int[]{selectedText, defaultText};
            ColorStateList textStateList = new ColorStateList(states, textColors);
            navigationView.setItemTextColor(textStateList);

            applyBackgroundTint();
        }
    }

    protected LinearLayout getBottomLayout() {
        return null;
    }

    /**
     * A null request leaves the previously stored search id in place.
     */
    protected void setFileToFind(FileRequest request) {
        if (request != null) {
            getStorage().putInt("file-to-find", request.getId());
        }
    }

    protected MediaSource getSource() {
        AppHost context = getAppContext();
        return context.getMediaSource();
    }

    protected void updateProgressValue(int progress) {
        BaseDrawerActivity drawerActivity = getHostActivity();
        if (drawerActivity != null) {
            drawerActivity.runOnUiThread(() -> drawerActivity.updateMessageProgress(progress));
        }
    }

    protected int getDefaultTab() {
        return 0;
    }

    /**
     * Gives the spacer the same tint as the one ensureSpacer applies when it creates it.
     */
    protected void applyBackgroundTint() {
        tintView(spacerView);
    }

    protected AudioLoader getAudioLoader() {
        AppHost context = getAppContext();
        return context != null ? context.getAudioLoader() : null;
    }

    /**
     * The tint mixes the UI background color with the theme's toolbar shadow color, falling back
     * to the config's fallback color.
     */
    protected void tintView(View view) {
        if (view != null) {
            ViewUtils.tint(view, ViewUtils.mixColors(
                    getConfig().getStyleValue("ui.background", "background-color"),
                    getConfig().getTheme()
                            .getOrDefault("ToolbarShadowColor",
                                    getConfig().getFallbackColor())));
        }
    }

    protected SharedPreferences getPreferences() {
        AppHost context = getAppContext();
        return context != null ? context.getSharedPreferences() : null;
    }

    protected Storage getStorage() {
        AppState config = getConfig();
        if (config != null) {
            return config.getStorage();
        }
        return null;
    }

    protected int getScreenHeight() {
        return ViewUtils.getScreenHeight(getActivity());
    }

    protected int getScreenWidth() {
        return ViewUtils.getScreenWidth(getActivity());
    }

    protected String translate(String message) {
        return CssConstants.translate(message);
    }

    protected String format(String message, Object... args) {
        return CssConstants.getFormattedString(message, args);
    }

    /**
     * A fallback of 0 gives a fully transparent color when the style value cannot be parsed.
     */
    protected int getColor(String style, String prop) {
        return getColorOr(style, prop, 0);
    }

    protected int getColorOr(String style, String prop, int fallback) {
        String value = getConfig().getStyleValue(style, prop);
        return ViewUtils.parseColor(value, fallback);
    }

    protected Typeface getTypeface(AppConfig config, String style) {
        return getTextStyler().getTypefaceByName(config, style, getContext());
    }

    protected boolean hasNavigation() {
        return bottomNavigation != null;
    }

    protected boolean hasContext() {
        return getContext() != null;
    }


    /**
     * Returns false when the application component cannot be reached.
     */
    protected boolean isFeatureEnabled(String config) {
        AppConfig appComponent = getAppComponent();
        if (appComponent != null) {
            AppState content = appComponent.getContent();
            return content.getProperties().isEnabled(config);
        }
        return false;
    }

    /**
     * Clears the flag even when there is no bar or activity, so getBottomNavShown reports hidden.
     */
    protected void hideBottomNavigation() {
        Activity context = getActivity();
        bottomNavShown = false;
        if (hasNavigation() && context != null) {
            try {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setVisibility(View.GONE);
                        hideSpacer();
                        refreshInsets();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    protected void hideSpacer() {
        if (spacerView != null) {
            spacerView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideSpacer, keeps the spacer visible while any other child of the content container
     * is visible.
     */
    protected void hidePlaceholder() {
        if (spacerView != null) {
            if (!hasOtherVisibleChildren()) {
                spacerView.setVisibility(View.GONE);
            }
        }
    }

    protected void hideKeyboard(EditText textbox) {
        if (textbox != null) {
            Context context = getActivity();
            if (context != null) {

                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Replaces the bottom padding with the navigation bar height on every insets pass instead of
     * adding to it, so repeated passes do not stack; with clipToPadding off, rows can scroll into
     * the padded area.
     */
    protected void applyBottomInsetsList(ListView list) {
        list.setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(list, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets navInsets = insets.getInsets(
                        WindowInsetsCompat.Type.navigationBars());
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        navInsets.bottom);
                return insets;
            }
        });

        // Asks for an insets pass now so the padding is set without waiting for the next layout.
        ViewCompat.requestApplyInsets(list);
    }

    protected void applyBottomInsetsRecycler(RecyclerView view) {
        view.setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets navInsets = insets.getInsets(
                    WindowInsetsCompat.Type.navigationBars());
            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    navInsets.bottom);
            return insets;
        });

        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Sets only left and right padding and passes those values and the bottom bar inset to the
     * app's insets handler; the listener only runs when insets are dispatched to the view.
     */
    protected void applySideInsets(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars());
                DisplayCutoutCompat cutout = insets.getDisplayCutout();

                int leftInset = cutout != null ? cutout.getSafeInsetLeft() : 0;
                int rightInset = cutout != null ? cutout.getSafeInsetRight() : 0;

                // Use the larger value between system insets and display cutout
                int leftPadding = Math.max(bars.left, leftInset);
                int rightPadding = Math.max(bars.right, rightInset);

                v.setPadding(
                        leftPadding,
                        v.getPaddingTop(),
                        rightPadding,
                        v.getPaddingBottom());

                getAppContext().getInsetsHandler().applyInsets(leftPadding, rightPadding, bars.bottom);
                return insets;
            }
        });
    }

    protected boolean isHostReady() {
        BaseDrawerActivity drawerActivity = getHostActivity();
        return drawerActivity != null && drawerActivity.isActionBarShown();
    }

    /**
     * Set back to false at the start of every prepareAudio call.
     */
    protected boolean isAudioDownloadNeeded() {
        return getStorage().getBoolean("audio-download-needed", false);
    }

    /**
     * Subclasses can filter bottom bar entries by type; the default keeps them all.
     */
    protected boolean shouldShowItem(ContentType type) {
        return true;
    }

    protected boolean getBottomNavShown() {
        return bottomNavShown;
    }

    /**
     * Result stays NONE on success and also when a cached item has an empty path; any other value
     * is the player's failure or FILE_NOT_FOUND.
     */
    protected PrepareResult prepareAudio(FieldValue item, AudioPlayer player) {
        PrepareResult result = PrepareResult.NONE;
        AudioSource source = findSource(item);

        // Remote items are addressed by relative path and local ones by file name.
        String path = item.isRemote() ? item.getRelativePath() : item.getFileName();
        boolean isPrepared = false;

        setAudioDownloadNeeded(false);

        // An item without a matching source is loaded as a bundled asset.
        AudioSourceType lastSource = source != null ? source.getType() : AudioSourceType.ASSETS;

        switch (lastSource) {
            case ASSETS:
                // The asset path is built from the name plus the "audio" folder by
                // FileUtils.getFilePath.
                path = resolveAudioPath(path);

                isPrepared = player.loadAsset(getAssetManager(), path);
                if (!isPrepared) {
                    showToast("Failed to open audio file: " + player.getErrorMessage());
                    result = player.getFailure();
                }
                break;

            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                // A cached copy is used before any streaming is tried, whatever the source type.
                if (item.isCached()) {
                    String fullPath = item.getCachedPath();
                    if (StringUtils.hasText(fullPath)) {
                        isPrepared = player.loadFile(getContext(), fullPath);
                        if (!isPrepared) {
                            showToast("Failed to prepare audio file");
                            result = player.getFailure();
                        }
                    }
                } else {
                    AppConfig component = getAppComponent();
                    if (component.canStream(source)) {
                        Log.i("AB-Audio", "Preparing audio file for streaming: "
                                + StringUtils.getFileName(path));

                        // Only DOWNLOAD sources get a URL built from the base path here; the other
                        // types use whatever stream URL the item already holds.
                        if (!item.hasStreamUrl()) {
                            if (source.getType() == AudioSourceType.DOWNLOAD) {
                                item.setUrl(buildUrl(source, path));
                            }
                        }

                        String url = item.getStreamUrl();
                        Log.d("AB-Audio", "Stream URL: " + url);

                        isPrepared = player.loadUrl(url);
                        if (!isPrepared) {
                            result = player.getFailure();
                        }
                    } else {
                        // Neither cached nor streamable, so there is nothing the player could
                        // open.
                        result = PrepareResult.FILE_NOT_FOUND;
                    }
                }
                break;


            default:
                break;
        }

        // Resumes from the item's saved position only after the player loaded successfully.
        if (isPrepared) {
            player.seekTo(item.getPosition());

        }

        return result;
    }

    /**
     * Requires getContentContainer to return a non-null container.
     */
    protected boolean hasOtherVisibleChildren() {
        ViewGroup contentContainer = getContentContainer();

        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View child = contentContainer.getChildAt(i);
            if (child != spacerView && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    protected void addBottomNavigation(ContentType type) {
        // An empty menu path selects the first entry of the given type whose target is not exact.
        buildBottomNavigation(type, "");
    }

    /**
     * Equal width and height count as portrait.
     */
    protected boolean isLandscape() {
        return getScreenWidth() > getScreenHeight();
    }

    protected void buildBottomNavigation(ContentType type, String menu) {
        if (getConfig().isBottomNavEnabled()) {
            if (getConfig().getEntries().hasItems()) {
                // ix counts every entry, including ones filtered out, so entries after the fifth
                // are never added and menu ids keep their entry position with gaps.
                final int maxItems = 5;
                int ix = 0;
                int itemId = 0;

                ViewGroup container = getContentContainer();
                FragmentActivity activity = getActivity();
                if (container != null && activity != null) {
                    BottomNavigationView navigationView = new BottomNavigationView(activity);
                    navigationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    navigationView.setLayoutTransition(new LayoutTransition());
                    navigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);

                    // The bar is added before its items so it is attached when the menu is filled.
                    container.addView(navigationView);

                    Iterator iter = getConfig().getEntries().iterator();
                    while (iter.hasNext()) {
                        ContentEntry item = (ContentEntry) iter.next();
                        if (ix < maxItems && shouldShowItem(item.getType())) {
                            String titleStr = item.getLabel(getConfig().getPreferences().getLanguage());

                            // Menu item ids start at 5000
                            int menuItemId = 5000 + ix;
                            MenuItem menuItem = navigationView.getMenu().add(
                                    0, menuItemId, 0, titleStr);

                            if (item.hasIcon()) {
                                int iconSize = dpToPx(24);
                                // Asks for a 24dp square icon and falls back to the default icon
                                // when no sized one exists.
                                IconRef ref = item.getIcon().getSized(iconSize, iconSize);
                                if (ref == null) {
                                    ref = item.getIcon().getDefault();
                                }
                                Bitmap bitmap = ViewUtils.loadBitmap(getAssetManager(),
                                        ref.getResourceId());

                                Resources resources = getResources();
                                Drawable drawable = new BitmapDrawable(resources, bitmap);
                                menuItem.setIcon(drawable);
                            }

                            // An exact target matches only its own path; a non-exact target
                            // matches only when no menu path is given.
                            boolean matchesMenu = item.getTarget().isExact()
                                    && menu != null
                                    && menu.equals(item.getTarget().getPath());

                            boolean menuEmpty = StringUtils.isEmpty(menu);

                            // Later matches replace earlier ones, so the last matching entry is
                            // selected.
                            if (item.getType() == type && (matchesMenu || (menuEmpty && !item.getTarget().isExact()))) {
                                itemId = menuItemId;
                            }

                        }

                        ix++;
                    }

                    // Menu ids start at 5000, so 0 means nothing matched; for example, menu ""
                    // with a non-exact entry of the right type at position 0 selects id 5000.
                    if (itemId > 0) {
                        navigationView.setSelectedItemId(itemId);
                    } else {
                        clearMenuChecked(navigationView);
                    }

                    // The selection is set before the listener is attached, so the initial
                    // selection does not call menuListener.
                    navigationView.setOnItemSelectedListener(this);

                    bottomNavigation = navigationView;
                    bottomNavShown = true;

                    applyBottomNavColors();
                    refreshInsets();
                    showSpacer();
                }
            }
        }
    }

    /**
     * Subclasses can return true to stop showKeyboard from opening the keyboard.
     */
    protected boolean shouldSkipKeyboard() {
        return false;
    }

    /**
     * Returning false tells the bar not to show the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (menuListener != null) {
            return menuListener.onMenuSelected(item);
        } else {
            return false;
        }
    }

    protected void showMessage(String message) {
        BaseDrawerActivity drawerActivity = getHostActivity();
        if (drawerActivity != null) {
            drawerActivity.runOnUiThread(() -> drawerActivity.showMessageWithoutTitle(message));
        }
    }

    protected void lockLandscape() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.i("Orientation", "Screen orientation locked to Landscape");
        }
    }

    protected void showInfo(String title, String text) {
        BaseDrawerActivity drawerActivity = getHostActivity();
        if (drawerActivity != null) {
            drawerActivity.runOnUiThread(() -> drawerActivity.showMessageNoFinish(title, text));
        }
    }

    protected void lockPortrait() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Log.i("Orientation", "Screen orientation locked to Portrait");
        }
    }

    /**
     * Builds the spacer once as a 4dp full-width view at index 0 of the content container and
     * tints it; later calls reuse it.
     */
    protected void ensureSpacer() {
        if (spacerView == null) {
            View spacer = new View(getActivity());

            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(4)
            );
            parms.setMargins(0, 0, 0, 0);
            spacer.setLayoutParams(parms);
            spacer.setPadding(0, 0, 0, 0);

            getContentContainer().addView(spacer, 0);

            spacerView = spacer;

            tintView(spacerView);
        }

    }

    protected void logDebug(String message) {
        Log.d(getClass().getSimpleName() + "-" + getFragmentId(), message);
    }

    protected WebViewWrapper createWebView(int backgroundColor) {
        return getAppContext().createWebView(getActivity(), backgroundColor);
    }

    /**
     * Also catches the cases where prepareAudio reports NONE without success, such as a null file
     * or an empty cached path, by checking the player directly.
     */
    protected PrepareResult prepareAudioOrFail(FieldValue file, AudioPlayer audio) {
        PrepareResult status = PrepareResult.NONE;

        if (file != null) {
            status = prepareAudio(file, audio);
        }

        if (status == PrepareResult.NONE && !audio.isPrepared()) {
            showToast("Failed to prepare audio file");
            status = audio.getFailure();
        }

        return status;
    }

    /**
     * Returns the input unchanged when UTF-8 decoding fails; URLDecoder also turns plus signs into
     * spaces, so "a%20b+c" gives "a b c".
     */
    protected String decodeUrl(String source) {
        String decodedUrl = source;
        try {
            decodedUrl = URLDecoder.decode(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return decodedUrl;
    }

    /**
     * Leaves fragmentId unchanged when there are no arguments and uses 0 when the key is missing.
     */
    protected void readFragmentId() {
        BaseBundle args = getArguments();
        if (args != null) {
            fragmentId = args.getInt("fragment-id", 0);
        }
    }

    /**
     * Dropping the reference lets ensureSpacer build a fresh spacer next time.
     */
    protected void removeSpacer() {
        if (spacerView != null) {
            getContentContainer().removeView(spacerView);
            spacerView = null;
        }
    }

    protected int dpToPx(int dp) {
        return ViewUtils.dpToPx(getActivity(), dp);
    }

    protected void dismissProgress() {
        BaseDrawerActivity drawerActivity = getHostActivity();
        if (drawerActivity != null) {
            drawerActivity.runOnUiThread(() -> drawerActivity.dismissMessage());
        }
    }

    /**
     * Text defaults to gray and the background to white when a style value cannot be parsed; the
     * stroke uses the fill color, so the rounded box has no visible border.
     */
    protected void styleTextView(AppConfig config,
                                 TextView textView,
                                 String style,
                                 Typeface typeface) {
        getTextStyler().applyFontByKey(config, textView, style, typeface);

        AppState content = config.getContent();

        String fgColor = content.getStyleValue(style, "color");
        textView.setTextColor(ViewUtils.parseColor(fgColor, Color.GRAY));

        int bgColor = ViewUtils.parseColor(content.getStyleValue(style, "background-color"), Color.WHITE);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setCornerRadius(5);
        shape.setStroke(1, bgColor);

        textView.setBackground(shape);
    }

    protected void refreshInsets() {
        LinearLayout layout = getBottomLayout();
        if (layout != null) {
            ViewCompat.requestApplyInsets(layout);
        }
    }

    /**
     * Assumes the application object implements AppHost; returns null while detached.
     */
    protected AppHost getAppContext() {
        Context context = getActivity();
        return context != null ? (AppHost) context.getApplicationContext() : null;
    }

    /**
     * Needs an attached host activity.
     */
    protected void requestInsets() {
        getHostActivity().requestInsets();
    }

    protected AppState getConfig() {
        AppConfig appComponent = getAppComponent();
        if (appComponent != null) {
            return appComponent.getContent();
        }
        return null;
    }

    protected void resetSpacer() {
        removeSpacer();
    }

    protected AppConfig getAppComponent() {
        AppHost context = getAppContext();
        return context != null
                ? context.getAppComponent()
                : null;
    }

    /**
     * Needs getStorage to return a value, so the fragment must be attached.
     */
    protected void setAudioDownloadNeeded(boolean needed) {
        getStorage().putBoolean("audio-download-needed", needed);
    }

    public interface MenuSelectListener {
        boolean onMenuSelected(MenuItem item);
    }

    /**
     * Runs resolveFile off the UI thread and passes the outcome to a StateListener on the UI
     * thread; results are accepted only while this request's id is still the stored search id.
     */
    public abstract class FindFileTask extends AsyncTask {
        private final FileRequest request;
        private final StateListener callback;
        private boolean completed = false;
        private OnTapListener progressListener = null;
        private boolean progressShown = false;

        /**
         * Storing the id here marks this as the newest search, so older tasks that finish later
         * are ignored.
         */
        public FindFileTask(FileRequest request, StateListener callback) {
            this.request = request;
            this.callback = callback;
            setFileToFind(request);
        }

        /**
         * The completed flag limits it to one delivery; DOWNLOAD and FCBH requests report exit or
         * enter depending on local availability, and other sources report resume unless the task
         * was cancelled.
         */
        private void deliverResult() {
            if (!completed) {
                AudioSourceType sourceKind = request.getPermissionRequest().getType();
                if (sourceKind == AudioSourceType.DOWNLOAD || sourceKind == AudioSourceType.FCBH) {
                    AppConfig component = getAppComponent();
                    boolean available = component.isLocallyAvailable(request.getPermissionRequest(), request.getKind());
                    if (available) {
                        callback.onStateExit(request);
                    } else {
                        callback.onStateEnter(request);
                    }
                } else {
                    if (!isCancelled()) {
                        callback.onStateResume(request);
                    }
                }
                completed = true;
            }
        }

        /**
         * Any kind other than VIDEO uses the audio text, because default falls through to the
         * AUDIO case.
         */
        private String getSearchMessage() {
            switch (request.getKind()) {
                case VIDEO:
                    return translate("Video_Looking_For_File");
                default:
                case AUDIO:
                    return translate("Audio_Looking_For_File");
            }
        }

        /**
         * Shows an indeterminate dialog whose cancel button stops the task with interruption,
         * which leads to onCancelled.
         */
        private void showSearchProgress() {
            String message = getSearchMessage();
            DialogMessage content = new DialogMessage("", message);
            content.setAlignment(Alignment.INDETERMINATE);
            content.setFlags(
                    EnumSet.of(DialogAction.CANCEL)
            );
            content.setCallback(new ItemCallback() {
                @Override
                public void onCheckboxChanged(MessageDialogFragment fragment, int checkbox, boolean enabled) {
                    CallbackUtils.notifyCheckbox(this, fragment, checkbox, enabled);
                }

                @Override
                public void onButtonClicked(MessageDialogFragment fragment, DialogAction button) {
                    FindFileTask.this.cancel(true);
                }
            });
            showProgressDialog(content);
        }

        /**
         * A found audio file is recorded on the request's field as its local path and marked
         * cached, so a later prepareAudio loads it as a file.
         */
        protected String resolveFile(String... state) {
            String result = null;
            switch (request.getKind()) {
                case AUDIO:
                    FieldValue field = request.getFieldValue();
                    result = findAudioFile(request, progressListener);
                    if (StringUtils.hasText(result)) {
                        field.setLocalPath(result);
                        field.setCached(true);
                    }
                    break;
                case VIDEO:
                    result = findVideoFile(request, progressListener);
                    break;
                default:
                    break;
            }
            return result;
        }

        protected String findAudioFile(FileRequest request, OnTapListener progress) {
            MediaResolver finder = getFileFinder();
            if (finder != null) {
                return finder.findAudioFile(request, progress);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return resolveFile();
        }

        protected String findVideoFile(FileRequest request, OnTapListener progress) {
            MediaResolver finder = getFileFinder();
            if (finder != null) {
                return finder.findVideoFile(request, progress);
            }
            return null;
        }

        protected void handleCancel(String result) {
            deliverResult();
        }

        /**
         * A non-empty result means the file was found and calls onStatePause; an empty one goes
         * through deliverResult.
         */
        protected void handleResult(String result) {
            if (progressShown) {
                dismissProgress();
            }

            if (request.getId() == currentFileToFindId(BaseAudioFragment.this)) {
                if (StringUtils.hasText(result)) {
                    callback.onStatePause(request);
                } else {
                    deliverResult();
                }
            } else {
                Log.d("AB-Audio", "Find file #"
                        + request.getId()
                        + ": Result ignored since we have launched a more recent search");
            }
        }

        protected abstract MediaResolver getFileFinder();

        /**
         * Each tap the resolver reports sets the flag so handleResult closes the dialog, and shows
         * the search dialog again.
         */
        protected void updateSearchProgress(Integer... progress) {
            progressShown = true;
            showSearchProgress();
        }

        @Override
        protected void onCancelled(Object result) {
            handleCancel((String) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        /**
         * The tap listener is created only when the source is not locally available; otherwise it
         * stays null and no search dialog appears.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AudioSource source = request.getPermissionRequest();
            boolean isLocal = getAppComponent().isLocallyAvailable(source, request.getKind());
            if (!isLocal) {
                progressListener = new OnTapListener() {
                    @Override
                    public void onTap() {
                        // publishProgress makes the framework call onProgressUpdate on the UI
                        // thread.
                        publishProgress(new Integer[]{0});
                    }
                };
            }
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateSearchProgress((Integer[]) progress);
        }
    }
}
