/*
 * Builds and posts Android notifications from a NotificationSpec. The spec's style picks one of
 * four layouts, and then an icon, a sound, a tap intent and action buttons are added on top.
 * Construction runs initialize, which registers two notification channels on Android O and later.
 * buildNotification is the main path: it sets the priority, applies the style, then adds the
 * shared settings. showNotification posts the result only while the user's notification switch is
 * on. The custom style measures its title and body text, then draws them into bitmaps.
 */
package app.notification;

import app.base.AppHost;
import app.base.DrawableIds;
import app.base.FontCache;
import app.base.LayoutIds;
import app.base.PermissionHelper;
import app.base.TextImageRenderer;
import app.base.ViewIds;
import app.util.TextAlignment;

import font.LengthUnit;

import util.FontSet;
import util.ViewUtils;

import model.NotificationStyle;
import model.TextBlock;
import model.TextDecoration;

import config.AppConfig;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.style.FontSpec;
import output.CssConstants;
import util.PermissionName;
import util.StringUtils;

/**
 * Keeps the context and config for its lifetime and caches the large icon bitmap once it is first
 * loaded.
 */
public abstract class AbstractNotifier {

    private final Context context;
    private final AppConfig config;
    /**
     * Null until getLargeIcon first runs, then returned unchanged by every later call.
     */
    private Bitmap cachedIcon;

    /**
     * initialize runs inside the constructor, so a subclass override of it runs before that
     * subclass's own fields are assigned.
     */
    public AbstractNotifier(Context context, AppConfig config) {
        this.context = context;
        this.config = config;
        initialize();
    }

    // ============================================================
    // PUBLIC API
    // ============================================================

    public boolean canPostNotifications() {
        // True only when both the user-level switch is on and the POST_NOTIFICATIONS runtime
        // permission is granted; PermissionHelper does the permission check.
        return areNotificationsEnabled()
                && PermissionHelper.hasPermission(getContext(), PermissionName.POST_NOTIFICATIONS);
    }

    public boolean areNotificationsEnabled() {
        // Below Android N the switch is not queried, and the method reports enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());
            return manager.areNotificationsEnabled();
        }
        return true;
    }

    /**
     * The channel id is passed to getNotificationPriority as well as to the builder; subclasses
     * can use it to vary the priority.
     */
    public Notification buildNotification(NotificationSpec spec) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), spec.getChannelId());
        builder.setPriority(getNotificationPriority(spec.getChannelId()));

        // DEFAULT and any style not listed fall back to the big-text layout.
        switch (spec.getStyle()) {
            case CUSTOM:
                applyCustomStyle(builder, spec);
                break;
            case PICTURE:
                applyPictureStyle(builder, spec);
                break;
            case PROGRESS:
                applyProgressStyle(builder, spec);
                break;
            case DEFAULT:
            default:
                applyBigTextStyle(builder, spec);
                break;
        }

        // Tapping dismisses the notification; the accent color comes from the config's dialog
        // button color.
        builder.setAutoCancel(true);
        builder.setColor(getButtonColor());

        // These run after the style switch, so applyIcons can leave alone the large icon that the
        // picture style already set.
        applyIcons(builder, spec);
        applySound(builder);
        applyContentIntent(builder, spec);
        addActions(builder, spec);

        return builder.build();
    }

    /**
     * Targets the host's activity with CLEAR_TOP and SINGLE_TOP, so an existing instance is
     * brought forward, and wraps it in a back stack built from its declared parents. Every extras
     * entry needs a String key and a String value, or the casts throw ClassCastException.
     */
    public PendingIntent createContentIntent(Map extras, int requestCode) {
        Intent intent = new Intent(getContext(), getTargetActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (extras != null) {
            for (Object object : extras.entrySet()) {
                Map.Entry entry = (Map.Entry) object;
                intent.putExtra((String) entry.getKey(), (String) entry.getValue());
            }
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addNextIntentWithParentStack(intent);
        // With FLAG_UPDATE_CURRENT, a later call with the same request code and a matching intent
        // replaces the extras held by the earlier PendingIntent.
        return stackBuilder.getPendingIntent(requestCode, getPendingIntentFlags());
    }

    public abstract void prepare();

    /**
     * When notifications are disabled, the notification is dropped and only a log line is written.
     */
    public void showNotification(int id, Notification notification) {
        if (areNotificationsEnabled()) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());
            manager.notify(id, notification);
        } else {
            Log.i("AB-Notifications", "Unable to show notification: not enabled");
        }
    }

    /**
     * Called once from the constructor; an override that does not call super skips channel
     * creation.
     */
    protected void initialize() {
        createNotificationChannels();
    }

    /**
     * A null config counts as not configured.
     */
    protected boolean isConfigured() {
        AppConfig cfg = getConfig();
        return cfg != null && cfg.isEnabled();
    }

    // ============================================================
    // STYLES
    // ============================================================

    private void applyBigTextStyle(NotificationCompat.Builder builder, NotificationSpec spec) {
        // The big text appears when the notification is expanded; the content title and text give
        // the collapsed form.
        NotificationCompat.BigTextStyle style =
                new NotificationCompat.BigTextStyle()
                        .bigText(spec.getText())
                        .setBigContentTitle(spec.getTitle());

        builder.setStyle(style)
                .setContentTitle(spec.getTitle())
                .setContentText(spec.getText());
    }

    private void applyPictureStyle(NotificationCompat.Builder builder, NotificationSpec spec) {
        // An image URI is decoded through the content resolver, with ImageDecoder on P and later
        // and MediaStore before that; otherwise the file path is decoded. If decoding fails,
        // picture stays null and the notification is still built.
        Bitmap picture = null;

        if (spec.hasImageUri()) {
            ContentResolver resolver = getContext().getContentResolver();

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source =
                            ImageDecoder.createSource(resolver, spec.getImageUri());
                    picture = ImageDecoder.decodeBitmap(source);
                } else {
                    picture = MediaStore.Images.Media.getBitmap(resolver, spec.getImageUri());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            picture = BitmapFactory.decodeFile(spec.getFilePath());
        }

        // bigLargeIcon(null) hides the large icon in the expanded view, where the big picture
        // already shows the image; the collapsed view shows the image as the large icon.
        builder.setStyle(
                new NotificationCompat.BigPictureStyle()
                        .bigPicture(picture)
                        .bigLargeIcon((Bitmap) null)
        )
                .setContentTitle(spec.getTitle())
                .setContentText(spec.getText())
                .setLargeIcon(picture);
    }

    private void applyProgressStyle(NotificationCompat.Builder builder, NotificationSpec spec) {
        builder.setContentTitle(spec.getTitle())
                .setContentText(spec.getText());

        // Only the first post alerts, so re-posting the same id with new progress is silent.
        builder.setOnlyAlertOnce(true);

        // Determinate bar out of 100. Example: 40 draws the bar at 40 and sets the notification
        // ongoing; 100 leaves ongoing unset, so the user can swipe it away.
        builder.setProgress(100, spec.getProgress(), false);

        if (spec.getProgress() < 100) {
            builder.setOngoing(true);
        }
    }

    private void applyCustomStyle(NotificationCompat.Builder builder, NotificationSpec spec) {
        // Both views inflate the same layout and differ only in their bitmap. The collapsed one
        // renders with single true (body capped at 1 line). The expanded one passes 0 as the body
        // line limit.
        RemoteViews collapsed = new RemoteViews(getContext().getPackageName(), LayoutIds.notification);
        RemoteViews expanded = new RemoteViews(getContext().getPackageName(), LayoutIds.notification);

        Bitmap collapsedBitmap = renderTextBitmap(spec, true);
        collapsed.setImageViewBitmap(ViewIds.notificationImage, collapsedBitmap);

        Bitmap expandedBitmap = renderTextBitmap(spec, false);
        expanded.setImageViewBitmap(ViewIds.notificationImage, expandedBitmap);

        builder.setCustomContentView(collapsed);
        builder.setCustomBigContentView(expanded);
        // DecoratedCustomViewStyle keeps the system header and action row around the custom views.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

    }

    // ============================================================
    // ICONS / SOUND
    // ============================================================

    private void applyIcons(NotificationCompat.Builder builder, NotificationSpec spec) {
        // Uses the host's notification icon, or the host's default icon when that resource id is
        // 0.
        builder.setSmallIcon(getSmallIconRes());
        // The picture style has already set the picture as its large icon.
        if (spec.getStyle() != NotificationStyle.PICTURE) {
            builder.setLargeIcon(getLargeIcon());
        }
    }

    private void applySound(NotificationCompat.Builder builder) {
        // on channel-based systems the sound comes from the channel
        if (!supportsChannels()) {
            // Uses the system's default notification ringtone.
            builder.setSound(getDefaultSoundUri());
        }
    }

    // ============================================================
    // ACTIONS
    // ============================================================

    protected void addActions(NotificationCompat.Builder builder, NotificationSpec spec) {
        // Each action opens the same activity as a tap, but carries its own extras; every action
        // uses the same action icon.
        if (spec.hasActions()) {
            for (Object object : spec.getActions()) {
                // Entries are NotificationAction objects, as NotificationSpec.addAction stores
                // them. Null extras hash to 0, so such actions share request code 0 with any tap
                // intent whose extras are also null.
                NotificationAction action = (NotificationAction) object;
                // a request code of its own for other extras, or the newest notification's would replace them
                PendingIntent actionIntent = createContentIntent(action.getExtras(), Objects.hashCode(action.getExtras()));
                builder.addAction(getActionIconRes(), action.getTitle(), actionIntent);
            }
        }
    }

    // ============================================================
    // CONTENT INTENT / FILE VIEWER
    // ============================================================

    private void applyContentIntent(NotificationCompat.Builder builder, NotificationSpec spec) {
        // Picture notifications open the file itself in a viewer app; the others open the host
        // activity, using the hash of the spec's extras as the request code.
        PendingIntent intent =
                spec.getStyle() == NotificationStyle.PICTURE
                        ? createViewFileIntent(spec)
                        : createContentIntent(spec.getExtras(), Objects.hashCode(spec.getExtras()));
        builder.setContentIntent(intent);
    }

    /**
     * Picks the URI in this order: the explicit file URI, then the image URI, then a FileProvider
     * URI for the cached path when it is not blank, else for the file path.
     */
    private PendingIntent createViewFileIntent(NotificationSpec spec) {
        Uri uri;

        if (spec.hasFileUri()) {
            uri = spec.getFileUri();
        } else if (spec.hasImageUri()) {
            uri = spec.getImageUri();
        } else {
            // The authority is the package name plus .file.provider and must match the app's
            // declared FileProvider for getUriForFile to succeed.
            String auth = getContext().getApplicationContext().getPackageName() + ".file.provider";
            String path = spec.hasCachedPath() ? spec.getCachedPath() : spec.getFilePath();
            uri = FileProvider.getUriForFile(getContext(), auth, new File(path));
        }

        String type = resolveMimeType(uri);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, type);
        // setFlags replaces any existing flags, so the read grant is the only flag on this intent.
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later, the URI also goes in ClipData so that the read grant reaches the
            // viewer app.
            ClipData clipData = ClipData.newUri(getContext().getContentResolver(), "media", uri);
            viewIntent.setClipData(clipData);
        }

        // FLAG_IMMUTABLE exists from M onward; FLAG_ONE_SHOT means the PendingIntent can be sent
        // only once.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
                : PendingIntent.FLAG_ONE_SHOT;

        return PendingIntent.getActivity(getContext(), 0, viewIntent, flags);
    }

    private String resolveMimeType(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        String type = resolver.getType(uri);

        if (type == null) {
            type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        if (type == null) {
            // fallback generico
            if (uri.toString().contains("/video/")) {
                return "video/*";
            }
            return "image/*";
        }

        return type;
    }

    // ============================================================
    // CHANNELS
    // ============================================================

    protected void createNotificationChannels() {
        // Runs only on O and later. Creating a channel with an id that already exists updates only
        // its name and description, so importance changes do not reach users who already have the
        // channel.
        if (supportsChannels()) {
            NotificationManager manager = getContext()
                    .getSystemService(NotificationManager.class);

            if (manager != null) {
                // The localized name also serves as the channel description.
                String messagesChannel = getLocalizedString("Notification_Channel_Name_Messages", "Messages");
                NotificationChannel channel = new NotificationChannel(
                        "channel-message",
                        messagesChannel,
                        getChannelImportance("channel-message")
                );
                channel.setDescription(messagesChannel);
                manager.createNotificationChannel(channel);

                String playerChannel = getLocalizedString("Notification_Channel_Name_Media_Player", "Media Player");
                // The media player channel has fixed default importance and does not use
                // getChannelImportance.
                NotificationChannel media = new NotificationChannel(
                        "channel-media-player",
                        playerChannel,
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                media.setDescription(playerChannel);
                media.setSound(null, null); // niente suoni
                manager.createNotificationChannel(media);
            }
        }
    }

    protected boolean supportsChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // ============================================================
    // HELPERS / CONFIG
    // ============================================================

    private int getSmallIconRes() {
        int resource = getAppHost().getNotificationIcon();

        if (resource == 0) {
            resource = getAppHost().getDefaultIcon();
        }

        return resource;
    }

    /**
     * Loads the host's default icon once. A BitmapDrawable's own bitmap is used as is; other
     * drawables are rasterized at their intrinsic size.
     */
    public Bitmap getLargeIcon() {
        if (this.cachedIcon == null) {
            Drawable drawable = ContextCompat.getDrawable(this.context, getDefaultIconRes());

            if (drawable instanceof BitmapDrawable) {
                this.cachedIcon = ((BitmapDrawable) drawable).getBitmap();
            } else {
                this.cachedIcon = drawableToBitmap(drawable);
            }
        }

        return this.cachedIcon;
    }

    /**
     * The drawable must report a positive intrinsic width and height, since createBitmap rejects
     * sizes of 0 or less; a null drawable returns null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable != null) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Called only for the messages channel. The id is not used here, so subclasses can override
     * this to vary importance by channel.
     */
    protected int getChannelImportance(String channelId) {
        return supportsChannels() ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_NONE;
    }

    protected int getNotificationPriority(String channelId) {
        return NotificationCompat.PRIORITY_HIGH;
    }

    /**
     * Reads the color value from the ui.dialog.button section, with dark gray passed as the
     * fallback.
     */
    private int getButtonColor() {
        String color = getConfig().getContent().getValue("ui.dialog.button", "color");
        return ViewUtils.parseColor(color, Color.DKGRAY);
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and refreshes its extras;
     * FLAG_IMMUTABLE is added from M onward.
     */
    protected int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    protected AlarmManager getAlarmManager() {
        return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    protected String getDefaultString(String key) {
        return CssConstants.getDefault(key);
    }

    /**
     * Lookup order: the translation for the device language, then the CssConstants default, then
     * defaultValue. A result equal to the key counts as missing. Example: with no translation and
     * a default that returns the key itself, "Messages" is used.
     */
    protected String getLocalizedString(String key, String defaultValue) {
        String text;
        String locCode = Locale.getDefault().getLanguage();

        if (CssConstants.hasTranslation(key, locCode)) {
            text = CssConstants.getTranslation(key, locCode);
        } else {
            text = "";
        }

        if (StringUtils.isBlank(text)) {
            text = getDefaultString(key);
        }

        if (StringUtils.isBlank(text) || text.equals(key)) {
            text = defaultValue;
        }

        return text;
    }

    protected boolean hasTargetActivity() {
        return getTargetClass() != null;
    }

    // ============================================================
    // PROTECTED GETTERS
    // ============================================================

    protected Context getContext() {
        return context;
    }

    protected AppConfig getConfig() {
        return config;
    }

    /**
     * The application object must implement AppHost, or this cast throws ClassCastException.
     */
    protected AppHost getAppHost() {
        return (AppHost) getContext().getApplicationContext();
    }

    protected Class getTargetActivity() {
        return getAppHost().getActivityClass();
    }

    protected Uri getDefaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    protected Class getTargetClass() {
        return getAppHost().getNotificationTarget();
    }

    // ============================================================
    // RENDERING
    // ============================================================

    private TextImageRenderer getTextRenderer() {
        return getAppHost().getAppComponent().getTextRenderer();
    }

    private FontCache getFontCache() {
        return FontCache.INSTANCE;
    }

    /**
     * Works in two passes. The first passes a null canvas and keeps only the returned height; the
     * second draws into a bitmap of that height plus 3dp. Width is 70% of the screen; example: a
     * 1080px screen gives a 756px-wide bitmap.
     */
    private Bitmap renderTextBitmap(NotificationSpec spec, boolean single) {
        FontSpec fontSpec = spec.getFont();
        // Uses the spec's font family when one is set and not blank, otherwise the family from the
        // config's ui.dialog section.
        String fontName = spec.hasFont() ? fontSpec.getProperty("font-family") : null;

        if (StringUtils.isBlank(fontName)) {
            fontName = getConfig().getContent().getValue("ui.dialog", "font-family");
        }

        FontSet fontSet = getFontCache().loadTypefaceSet(getContext(), getConfig(), fontName);

        // Inner padding of 15dp horizontally and 2dp vertically around the text.
        int marginH = ViewUtils.dpToPx(getContext(), 15);
        int marginV = ViewUtils.dpToPx(getContext(), 2);

        TextBlock textBlock = new TextBlock();
        textBlock.setPaddingX(LengthUnit.PIXELS, marginH);
        textBlock.setPaddingY(LengthUnit.PIXELS, marginV);
        textBlock.setTextColor(Color.BLACK);
        textBlock.setAlignment(TextAlignment.LEFT);
        textBlock.setDecoration(TextDecoration.NONE);
        textBlock.setLineSpacing(0f);
        textBlock.setYOffset(LengthUnit.PIXELS, 0f);
        textBlock.setScale(100f);

        int maxWidth = (int) (ViewUtils.getScreenWidth(getContext()) * 0.7);
        // 265dp caps the height only during the measuring pass; it is then replaced by the
        // measured height.
        int maxHeight = ViewUtils.dpToPx(getContext(), 265);
        textBlock.setWidth(maxWidth);
        textBlock.setHeight(maxHeight);

        // first pass only measures the needed height
        int usedHeight = drawTextBlock(null, textBlock, fontSet, spec.getTitle(), spec.getText(), single);
        int margin = ViewUtils.dpToPx(getContext(), 3);

        textBlock.setHeight(usedHeight + margin);

        Bitmap bitmap = Bitmap.createBitmap(maxWidth, usedHeight + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawTextBlock(canvas, textBlock, fontSet, spec.getTitle(), spec.getText(), single);

        return bitmap;
    }

    /**
     * Renders the title in bold on one line, then the body starting at the title's height, and
     * returns the sum of both rendered heights.
     */
    private int drawTextBlock(Canvas canvas, TextBlock block, FontSet typefaces,
                              String title, String body, boolean single) {
        // Body line limit: 1 for the collapsed view, 0 for the expanded view.
        int bodyMaxLines = single ? 1 : 0;
        int offset = 0;

        // Bold and max lines are set on the shared block, so the title must come before the body;
        // the block ends up non-bold with the body's line limit.
        block.setBold(true);
        block.setMaxLines(1);

        block.setYOffset(LengthUnit.PIXELS, offset);
        offset += getTextRenderer().renderText(canvas, block, typefaces, title, "");

        block.setBold(false);
        block.setMaxLines(bodyMaxLines);
        block.setYOffset(LengthUnit.PIXELS, offset);
        offset += getTextRenderer().renderText(canvas, block, typefaces, body, "");

        return offset;
    }

    private int getActionIconRes() {
        return DrawableIds.actionIcon;
    }

    private int getDefaultIconRes() {
        return getAppHost().getDefaultIcon();
    }

}
