/*
 * Builds ACTION_SEND intents for the app's APK, plain text, a text file written to cache, media
 * files or content URIs, and app store or download links, then wraps each in a chooser and starts
 * it. Shares that carry a URI first grant URI access to the activities that resolve both the inner
 * intent and the chooser. startShareIntent uses startActivityForResult with a per-kind request
 * code when the context is an Activity, and a new task otherwise. Recipients and subject from the
 * setters are applied only by shareText and shareTextFile. A MediaFileManager is created on first
 * use for paths and file URIs.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.List;

import app.base.MediaFileManager;
import config.AppConfig;
import output.CssConstants;
import util.FileUtils;
import util.PathUtils;
import util.StringUtils;

public class ShareHelper {

    /**
     * Request codes handed to startActivityForResult so the calling Activity can tell share kinds
     * apart; both app-link methods also use SHARE_APK.
     */
    private static final int SHARE_APK = 900;
    private static final int SHARE_TEXT = 901;
    private static final int SHARE_TEXT_FILE = 902;
    private static final int SHARE_IMAGE = 904;
    private static final int SHARE_AUDIO = 905;
    private static final int SHARE_VIDEO = 906;

    private final Context context;

    private final AppConfig appInfo;

    /**
     * Stays null until getFileManager first needs it.
     */
    private MediaFileManager fileManager = null;
    /**
     * Comma-separated recipients, split by addEmails.
     */
    private String emailAddress;
    private String subject;

    public ShareHelper(Context context, AppConfig appInfo) {
        this.context = context;
        this.appInfo = appInfo;
    }

    /**
     * Adds EXTRA_EMAIL only when the address string is non-empty and splitting it on commas yields
     * at least one entry.
     */
    private void addEmails(Intent sharingIntent) {
        if (hasEmails()) {
            final List<String> recipients = StringUtils.split(emailAddress, ',');
            if (!recipients.isEmpty()) {
                sharingIntent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
            }
        }
    }

    private void addSubject(Intent sharingIntent) {
        // Falls back to the app name when hasSubject is false, so the subject extra is always
        // present.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, hasSubject() ? subject : appInfo.getAppName());
    }

    private MediaFileManager getFileManager() {
        if (fileManager == null) {
            fileManager = new MediaFileManager(context, appInfo);
        }
        return fileManager;
    }

    private String getStorageDir() {
        // Under scoped storage the APK copy goes to the cache path; otherwise it goes to the save
        // path MediaFileManager resolves for APK.
        if (MediaFileManager.isScopedStorage()) {
            return getFileManager().getCachePath();
        }
        return getFileManager().resolveSavePath("APK");
    }

    private String getString(String key) {
        return CssConstants.getString(key);
    }

    // Make sure the file can be accessed by other apps.
    private void grantUriPermissions(Intent intent, Uri uri) {

        // setFlags replaces every flag already on the intent with the read grant, so this has to
        // happen before startShareIntent adds FLAG_ACTIVITY_NEW_TASK, or that flag would be lost.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Lists activities that resolve the intent with MATCH_DEFAULT_ONLY; callers run this on
        // the inner intent and again on the chooser, so packages matching either get the grant.
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Each matching package gets read and write access to the URI, beyond the read flag
            // set on the intent.
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    private boolean hasEmails() {
        return StringUtils.isNotEmpty(emailAddress);
    }

    private boolean hasSubject() {
        return StringUtils.isNotEmpty(subject);
    }

    private void startShareIntent(Intent intent, int requestCode) {
        // With no context, nothing is started and no error is raised.
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK; no result comes back on this path, so requestCode goes
                // unused.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void shareApk() {
        // The source is the installed package file; when the platform gives no path, nothing
        // happens.
        final String sourceDir = context.getApplicationInfo().publicSourceDir;
        if (StringUtils.isNotEmpty(sourceDir)) {
            final String destinationPath = getStorageDir() + "/" + appInfo.getApkFileName();
            Log.i("AB-Sharing", "From: " + sourceDir);
            Log.i("AB-Sharing", "To:   " + destinationPath);
            final File src = new File(sourceDir);
            File dest = new File(destinationPath);
            // Any earlier copy at the destination is deleted before copying.
            if (dest.exists() && dest.isFile()) {
                dest.delete();
                dest = new File(destinationPath);
            }
            // Shares only if the copy reports success and the file is then found; otherwise the
            // failure is only logged.
            if (FileUtils.copyFile(src, dest) && PathUtils.fileExists(destinationPath)) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The subject is always the app name here; setSubject and setEmailAddress are not
                // applied to APK shares.
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appInfo.getAppName());
                sharingIntent.setType("application/vnd.android.package-archive");
                final Uri uri = getFileManager().getFileUri(dest);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                grantUriPermissions(sharingIntent, uri);
                final Intent chooser = Intent.createChooser(sharingIntent, getString("Share_Apk_File_Via"));
                // Grants again on the chooser intent, whose resolved activities differ from those
                // of the inner intent.
                grantUriPermissions(chooser, uri);
                startShareIntent(chooser, SHARE_APK);
            } else {
                Log.e("AB-Sharing", "File not found: " + destinationPath);
            }
        }
    }

    public void shareTextFile(final String bodyTitle,
                              final String data,
                              final String fileName) {

        // The text is saved as fileName under the external cache path and shared as a stream, not
        // as EXTRA_TEXT.
        final String internalFilePath = FileUtils.combinePath(getFileManager().getExternalCachePath(), fileName);

        // Save to external cache.
        PathUtils.writeText(data, internalFilePath);

        // If the write left no file, the method returns without sharing or reporting anything.
        if (PathUtils.fileExists(internalFilePath)) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            addEmails(sharingIntent);
            addSubject(sharingIntent);

            final File file = new File(internalFilePath);

            final Uri uri = getFileManager().getFileUri(file);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            grantUriPermissions(sharingIntent, uri);
            // Start visible chooser.
            final Intent chooser = Intent.createChooser(sharingIntent, bodyTitle);
            grantUriPermissions(chooser, uri);
            startShareIntent(chooser, SHARE_TEXT_FILE);
        }
    }

    public void shareAudioFile(final String bodyTitle,
                              final String audioFile) {
        shareFile(bodyTitle, audioFile, null, "audio/*", SHARE_AUDIO);

    }

    public void shareAudioUri(final String bodyTitle,
                              final Uri audioUri) {
        shareUri(bodyTitle, audioUri, null, "audio/*", SHARE_AUDIO);

    }

    public void shareFile(final String bodyTitle,
                          final String filePath,
                          final String description,
                          final String mimeType,
                          final int type) {

        // Turns the path into a shareable URI via MediaFileManager, then follows the same path as
        // shareUri.
        final File file = new File(filePath);

        final Uri uri = getFileManager().getFileUri(file);

        shareUri(bodyTitle, uri, description, mimeType, type);
    }

    public void shareUri(final String bodyTitle,
                         final Uri uri,
                         final String description,
                         final String mimeType,
                         final int type) {

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // The description becomes EXTRA_TEXT only when non-empty; audio shares pass null and never
        // add it.
        if (StringUtils.isNotEmpty(description)) {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
        }

        sharingIntent.setType(mimeType);
        grantUriPermissions(sharingIntent, uri);

        // Start visible chooser.
        final Intent chooser = Intent.createChooser(sharingIntent, bodyTitle);
        grantUriPermissions(chooser, uri);
        // type doubles as the request code; the in-class callers pass one of the SHARE_ constants.
        startShareIntent(chooser, type);

    }

    public void shareImage(final String bodyTitle,
                               final Uri uri,
                               final String description) {
        shareUri(bodyTitle, uri, description, "image/*", SHARE_IMAGE);
    }

    public void shareAppLink() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appInfo.getAppName());

            // The body is a leading newline, the localized recommendation, a blank line, then the
            // store details URL built from the package name, followed by a space and a blank line.
            String shareBody = '\n' + getString("Share_App_Link_Recommend") + "\n\nhttps://play.google.com/store/apps/details?id=" + appInfo.getPackageName() + " \n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startShareIntent(Intent.createChooser(sharingIntent, getString("Share_App_Link_Via")), SHARE_APK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareAppDownloadLink() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appInfo.getAppName());

            // Same layout as shareAppLink, but the URL is read from remote config under
            // share-download-app-link-url.
            String shareBody = '\n' + getString("Share_App_Link_Recommend") + "\n\n" + appInfo.getRemoteConfig().getString("share-download-app-link-url") + " \n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startShareIntent(Intent.createChooser(sharingIntent, getString("Share_App_Link_Via")), SHARE_APK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareText(String bodyTitle, String body) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The body travels as EXTRA_TEXT with no URI, so no permission grant is needed.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        addEmails(sharingIntent);
        addSubject(sharingIntent);
        startShareIntent(Intent.createChooser(sharingIntent, bodyTitle), SHARE_TEXT);
    }

    public void shareVideoFile(final String bodyTitle,
                          final String videoFile,
                          final String description) {
        shareFile(bodyTitle, videoFile, description, "video/*", SHARE_VIDEO);

    }

    public void shareVideo(final String bodyTitle,
                               final Uri uri,
                               final String description) {
        shareUri(bodyTitle, uri, description, "video/*", SHARE_VIDEO);

    }
}
