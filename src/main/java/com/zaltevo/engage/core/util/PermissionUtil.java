package com.zaltevo.engage.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class PermissionUtil {

    private PermissionUtil() { }

    /**
     * Permission check on the provided context for <b>WRITE_CONTACTS</b>.
     * @param context to check.
     * @return true if permission is granted, otherwise false.
     */
    public static boolean canWriteContacts(@NonNull Context context) {
        return INSTANCE.checkPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Permission check on the provided context for <b>READ_CONTACTS</b>.
     * @param context to check.
     * @return true if permission is granted, otherwise false.
     */
    public static boolean canReadContacts(@NonNull Context context) {
        return INSTANCE.checkPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Permission check on the provided context for <b>READ_CALL_LOG</b> or <b>READ_CONTACTS</b>, depending on platform level.
     * @param context to check.
     * @return true if permission is granted, otherwise false.
     */
    public static boolean canReadCallLog(@NonNull Context context) {
        // Below API 16 (JELLY_BEAN), READ_CALL_LOG does not exist and call-log access falls under
        // READ_CONTACTS, so the check is made against that.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? INSTANCE.checkPermission(context, Manifest.permission.READ_CONTACTS) : INSTANCE.checkPermission(context, Manifest.permission.READ_CALL_LOG);
    }

    /**
     * Permission check on the provided context for <b>SYSTEM_ALERT_WINDOW</b>.
     * @param context to check.
     * @return true if permission is granted, otherwise false.
     */
    public static boolean canShowOverlays(@NonNull Context context) {
        // Below API 23, overlays need no runtime grant. From API 23, the Settings toggle decides
        // rather than checkSelfPermission.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context));
    }

    /**
     * Permission check on the provided context for <b>READ_PHONE_STATE</b>.
     * @param context to check.
     * @return true if permission is granted, otherwise false.
     */
    public static boolean hasPhoneState(@NonNull Context context) {
        return INSTANCE.checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Check given permission on the provided context.
     * @param context to check with.
     * @param permission to check.
     * @return true if permission is granted, otherwise false.
     */
    private boolean checkPermission(@NonNull Context context, String permission) {
        // Below API 23 (M), permissions are granted at install time, so this always returns true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The static checks delegate to this single instance, because checkPermission is an instance
     * method.
     */
    public static final PermissionUtil INSTANCE = new PermissionUtil();
}
