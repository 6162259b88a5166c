/*
 * Checks for and requests the write-external-storage permission through the AndroidX compat
 * helpers.
 */
package com.jalranex.android.boldapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * True only when the permission is granted; a denied permission or one never requested gives
     * false.
     */
    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back to the activity's onRequestPermissionsResult with this request code.
     */
    public static void requestWriteExternalStoragePermission(Activity activity, int requestCode) {
        // The call returns at once, and the grant or denial arrives later.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
