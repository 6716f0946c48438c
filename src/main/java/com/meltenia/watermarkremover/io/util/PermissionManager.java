/*
 * Checks and requests Android runtime permissions for an Activity. hasPermission treats any
 * permission as granted below API 23, where there are no runtime grants, and every other check
 * builds on it. askForPermissions records in SharedPreferences each permission it has requested.
 * It combines that record with the rationale flag to tell a permanently denied permission from one
 * that can still be requested. A permanently denied permission leads to a dialog that opens the
 * app settings screen; otherwise the system request dialog is launched.
 */
package com.meltenia.watermarkremover.io.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {

    public static String CAMERA_PERMISSIONS = Manifest.permission.CAMERA;
    public static String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static String NETWORK_PERMISSIONS = Manifest.permission.ACCESS_NETWORK_STATE;

    /**
     * Maps manifest permission names to the labels that filterRequiredPermission returns. Both
     * storage permissions share the label "STORAGE", and a permission missing from the map, such
     * as NETWORK_PERMISSIONS, adds null to that list.
     */
    static Map<String, String> PERMISSION_STRING_MAP = new HashMap<String, String>() {{
        put(CAMERA_PERMISSIONS, "CAMERA");
        put(READ_EXTERNAL_STORAGE, "STORAGE");
        put(WRITE_EXTERNAL_STORAGE, "STORAGE");
    }};


    public static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every listed permission is granted, and an empty list gives true. Once one
     * check fails, the && skips the remaining hasPermission calls.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean hasAllPermission = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            hasAllPermission = hasAllPermission && hasPermission(context, permission);
        }
        return hasAllPermission;
    }

    /**
     * Besides returning false, this shows a long toast when camera permission is missing.
     */
    public static boolean hasCameraPermission(Context context) {
        boolean hasCameraPermission = hasPermission(context, PermissionManager.CAMERA_PERMISSIONS);
        if (!hasCameraPermission)
            Toast.makeText(context, "CAMERA PERMISSION REQUIRED", Toast.LENGTH_LONG).show();
        return hasCameraPermission;
    }

    /**
     * Storage counts as granted only when both write and read are granted; otherwise a toast is
     * shown.
     */
    public static boolean hasStoragePermission(Context context) {
        boolean hasStoragePermission = hasPermissions(context, PermissionManager.WRITE_EXTERNAL_STORAGE, PermissionManager.READ_EXTERNAL_STORAGE);
        if (!hasStoragePermission)
            Toast.makeText(context, "STORAGE PERMISSION REQUIRED", Toast.LENGTH_LONG).show();
        return hasStoragePermission;
    }


    /**
     * Returns the labels of denied permissions in input order, so denied write and read storage
     * permissions give ["STORAGE", "STORAGE"].
     */
    public static List<String> filterRequiredPermission(String[] permissions, Activity activity) {
        List<String> requiredPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (!hasPermission(activity, permissions[i]))
                requiredPermissions.add(PERMISSION_STRING_MAP.get(permissions[i]));
        }
        return requiredPermissions;
    }

    /**
     * Returns true only when all permissions are already granted. Otherwise it shows the settings
     * dialog or launches the system request, and returns false in both cases. The user's answer to
     * the request arrives later in the Activity's onRequestPermissionsResult under requestCode.
     */
    public static boolean askForPermissions(Activity activity, String[] permissions, int requestCode) {
        if (!hasPermissions(activity, permissions)) {
            // Before the first request there is no rationale either, so only a permission asked for
            // before counts as permanently denied.
            SharedPreferences asked = activity.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE);
            boolean notGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (!hasPermission(activity, permissions[i]))
                    notGranted = notGranted || asked.getBoolean(permissions[i], false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                // One permanently denied permission is enough to send the user to settings, so the
                // scan stops there.
                if (notGranted)
                    break;
            }
            if (notGranted)// permission permanently denied, only the app settings can grant it
                showDialogBoxForAppSetting(activity, filterRequiredPermission(permissions, activity));
            else {
                // Every requested permission is marked as asked, including ones already granted,
                // before the dialog opens. A later denial that comes with no rationale is then
                // read as permanent.
                SharedPreferences.Editor marking = asked.edit();
                for (String permission : permissions) {
                    marking.putBoolean(permission, true);
                }
                marking.apply();
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens this app's details page in system settings; the Uri takes the form package:<app
     * package name>.
     */
    public static void openSettings(Activity activity) {
        Toast.makeText(activity, "Camera/Storage Permission Required", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Settings leads to openSettings, while Cancel only shows a toast through the application
     * context. askForPermissions has already returned false by the time either button is tapped.
     */
    public static void showDialogBoxForAppSetting(Activity activity, List<String> permissions) {
        new AlertDialog.Builder(activity)
                .setTitle("Permission")
                .setMessage("Tap SETTINGS go to App info > Permissions, then allow the required permissions and try again.")
                .setPositiveButton("Settings", (dialog, which) -> openSettings(activity))
                .setNegativeButton("Cancel", (dialog, which) -> Toast.makeText(activity.getApplicationContext(), "Permission/s required to proceed", Toast.LENGTH_LONG).show()).show();
    }
}
