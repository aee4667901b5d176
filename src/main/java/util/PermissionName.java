package util;

// The Android permissions the app asks the reader for
public enum PermissionName {
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    READ_MEDIA_AUDIO("android.permission.READ_MEDIA_AUDIO"),
    READ_MEDIA_VIDEO("android.permission.READ_MEDIA_VIDEO"),
    READ_MEDIA_IMAGES("android.permission.READ_MEDIA_IMAGES"),
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS");

    private final String permission;

    PermissionName(String permission) {
        this.permission = permission;
    }

    // The permission's name as the manifest and the system know it
    public String getPermission() {
        return permission;
    }
}
