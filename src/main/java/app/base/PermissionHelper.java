/*
 * Wraps runtime permission checks and requests for a FragmentActivity and chooses permissions by
 * API level. Permissions the running API level does not support count as granted. The ensure
 * methods check first and, if a permission is missing, start a request and return false; the
 * result then arrives through the activity's permission callback. For audio sources,
 * handlePermissionResult decides which media and storage permissions are still needed from the
 * media request code and the source's needs. It then requests them, returning true only when
 * nothing had to be requested.
 */
package app.base;

import util.PermissionName;
import common.AudioSource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

public class PermissionHelper {
    /**
     * Used both as the Context for checks and as the target of every request, so it must be a live
     * activity.
     */
    private final FragmentActivity activity;

    public PermissionHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * For example, POST_NOTIFICATIONS on API 32 is not supported, so this returns true without
     * checking.
     */
    public static boolean hasPermission(Context context, PermissionName permissionName) {
        boolean granted = true;
        if (isPermissionSupported(permissionName)) {
            granted = PackageManager.PERMISSION_GRANTED ==
                    PermissionChecker.checkSelfPermission(context, permissionName.getPermission());
        }
        return granted;
    }

    /**
     * Returns true when nothing is needed, and false after a request has been started. A code
     * other than 500, 501 or 502 sets neither media flag, so in that case only the storage need
     * can lead to a request.
     */
    private boolean requestMediaPermissions(AudioSource source,
                                            int requestCode, int mediaRequestCode) {

        // Media request codes: 500 audio, 501 video, 502 audio and video
        boolean isAudioMediaRequest = mediaRequestCode == 500 ||
                mediaRequestCode == 502;
        boolean isVideoMediaRequest = mediaRequestCode == 501 ||
                mediaRequestCode == 502;

        // A null source, or one needing neither media access nor storage writes, needs no
        // permission.
        if (source == null || (!source.needsMediaAccess() && !source.needsStorageWrite())) {
            return true;
        } else {
            boolean needAudioPermission = isAudioMediaRequest &&
                    source.needsMediaAccess() && !hasAudioPermission();

            boolean needVideoPermission = isVideoMediaRequest &&
                    source.needsMediaAccess() && !hasVideoPermission();
            boolean needMediaPermission = needAudioPermission || needVideoPermission;
            // Write access is needed only on legacy storage, below API 30.
            boolean needStoragePermission = source.needsStorageWrite() && isLegacyStorage() &&
                    !hasPermissionFor(PermissionName.WRITE_EXTERNAL_STORAGE);

            // When both are needed, one request asks for read and write external storage together,
            // which covers media reads on these older levels.
            if (needMediaPermission && needStoragePermission) {
                requestPermissions(new String[]{PermissionName.READ_EXTERNAL_STORAGE.getPermission(),
                        PermissionName.WRITE_EXTERNAL_STORAGE.getPermission()}, requestCode);
            } else if (needMediaPermission) {
                // From API 33, media reads use the separate audio and video permissions instead of
                // READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    switch (mediaRequestCode) {
                        case 500:
                            requestPermission(PermissionName.READ_MEDIA_AUDIO, requestCode);
                            break;
                        case 501:
                            requestPermission(PermissionName.READ_MEDIA_VIDEO, requestCode);
                            break;
                        case 502:
                            requestPermissions(new String[]{"android.permission.READ_MEDIA_AUDIO",
                                    "android.permission.READ_MEDIA_VIDEO"}, requestCode);
                            break;
                    }
                } else {
                    requestPermission(PermissionName.READ_EXTERNAL_STORAGE, requestCode);
                }
            } else if (needStoragePermission) {
                requestPermission(PermissionName.WRITE_EXTERNAL_STORAGE, requestCode);
            } else {
                return true;
            }
            return false;
        }
    }

    private boolean hasAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissionFor(PermissionName.READ_MEDIA_AUDIO);
        } else {
            return hasPermissionFor(PermissionName.READ_EXTERNAL_STORAGE);
        }
    }

    private boolean hasVideoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissionFor(PermissionName.READ_MEDIA_VIDEO);
        } else {
            return hasPermissionFor(PermissionName.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Legacy storage means below API 30 (R).
     */
    private boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * POST_NOTIFICATIONS exists from API 33. Every other permission is treated as a runtime
     * permission from API 23 (M).
     */
    public static boolean isPermissionSupported(PermissionName permissionName) {
        if (permissionName == PermissionName.POST_NOTIFICATIONS) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        } else {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
    }

    /**
     * Returns true at once if the permission is already held. Otherwise it starts a request and
     * returns false, and the caller must wait for the result callback.
     */
    public boolean ensurePermission(PermissionName permissionName, int requestCode) {
        if (!hasPermissionFor(permissionName)) {
            requestPermission(permissionName, requestCode);
            return false;
        }
        return true;
    }

    public boolean ensureNotificationPermission(int requestCode) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission = ensurePermission(PermissionName.POST_NOTIFICATIONS, requestCode);
        }
        return hasPermission;
    }

    /**
     * Below API 30 this needs write storage. On API 30 to 32 nothing is requested and it returns
     * true. From API 33 it needs READ_MEDIA_IMAGES.
     */
    public boolean ensureStoragePermission(int requestCode) {
        boolean hasPermission = true;
        if (isLegacyStorage()) {
            hasPermission = ensurePermission(PermissionName.WRITE_EXTERNAL_STORAGE, requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission = ensurePermission(PermissionName.READ_MEDIA_IMAGES, requestCode);
        }
        return hasPermission;
    }

    public boolean ensureLegacyStoragePermission(int requestCode) {
        boolean hasPermission = true;
        if (isLegacyStorage()) {
            hasPermission = ensurePermission(PermissionName.WRITE_EXTERNAL_STORAGE, requestCode);
        }
        return hasPermission;
    }

    public boolean hasPermissionFor(PermissionName permissionName) {
        return hasPermission(activity, permissionName);
    }

    /**
     * A null source is always allowed. A null activity returns false because no request can be
     * made.
     */
    public boolean handlePermissionResult(AudioSource source,
                                          int requestCode, int mediaPermissionRequestCode) {
        if (source != null) {
            if (activity != null) {
                return requestMediaPermissions(source, requestCode, mediaPermissionRequestCode);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public void requestPermission(PermissionName permissionName, int requestCode) {
        String[] permissions = new String[]{permissionName.getPermission()};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
