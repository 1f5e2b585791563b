// Stand-in for the rebus permission-utils library's PermissionEnum (not served): the Android
// permission each constant names, as toString() gives it.
package rebus.permissionutils;

import android.Manifest;

public enum PermissionEnum {
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return permission;
    }
}
