/*
 * Checks PermissionManager against a Robolectric activity whose permissions are granted through
 * the shadow application. The checks must toast what is missing, and filterRequiredPermission must
 * label the missing permissions. askForPermissions must return true without a request when
 * everything is granted, and must request when a rationale is due. Once an earlier request was
 * answered with no rationale, it must instead show a dialog whose buttons open this app's settings
 * or only toast.
 */
package com.meltenia.watermarkremover.io.util;

import static com.meltenia.watermarkremover.io.util.PermissionManager.CAMERA_PERMISSIONS;
import static com.meltenia.watermarkremover.io.util.PermissionManager.NETWORK_PERMISSIONS;
import static com.meltenia.watermarkremover.io.util.PermissionManager.READ_EXTERNAL_STORAGE;
import static com.meltenia.watermarkremover.io.util.PermissionManager.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * A new activity, fully through its lifecycle, is built for each test instance, so grants and
     * requests from one test do not carry into the next.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The order matters: askRequestsWhatIsDeniedWithRationale compares the requested array to this
     * one element by element.
     */
    private final String[] cameraAndStorage = {CAMERA_PERMISSIONS, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /**
     * Grants at the application level, which is what the activity's permission checks read.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void checksToastWhatIsMissing() {
        // Nothing is granted yet, so the camera check fails and toasts its message.
        assertFalse(PermissionManager.hasCameraPermission(activity));
        assertEquals("CAMERA PERMISSION REQUIRED", ShadowToast.getTextOfLatestToast());

        // Read storage is left out on purpose: write alone must not satisfy the storage check.
        grant(CAMERA_PERMISSIONS, WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionManager.hasPermission(activity, CAMERA_PERMISSIONS));
        assertTrue(PermissionManager.hasCameraPermission(activity));
        // All must be granted; read storage is still missing, so the answer is false.
        assertFalse(PermissionManager.hasPermissions(activity, cameraAndStorage));
        assertFalse(PermissionManager.hasStoragePermission(activity));
        assertEquals("STORAGE PERMISSION REQUIRED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterLabelsTheMissingInInputOrder() {
        grant(CAMERA_PERMISSIONS);
        // Trace: write storage is missing and labelled STORAGE, camera is granted and dropped,
        // read storage is labelled STORAGE, and the network permission is missing and gets a null
        // label, so the result has three entries in input order.
        assertEquals(Arrays.asList("STORAGE", "STORAGE", null), PermissionManager.filterRequiredPermission(
                new String[]{WRITE_EXTERNAL_STORAGE, CAMERA_PERMISSIONS, READ_EXTERNAL_STORAGE, NETWORK_PERMISSIONS}, activity));
    }

    @Test
    public void askReturnsTrueOnlyWhenAllAreGranted() {
        grant(cameraAndStorage);
        // With all three granted, the call returns true at once.
        assertTrue(PermissionManager.askForPermissions(activity, cameraAndStorage, 7));
        // No permission request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void askRequestsWhatIsDeniedWithRationale() {
        // A rationale due for every permission means the user has refused before but not for good,
        // so the call must request again rather than show a dialog.
        for (String permission : cameraAndStorage)
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertFalse(PermissionManager.askForPermissions(activity, cameraAndStorage, 7));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(cameraAndStorage, request.requestedPermissions);
        // The caller's request code is passed through unchanged.
        assertEquals(7, request.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // The first ask, with no rationale yet, requests. Denied again later, there is still none.
    private void askWhenPermanentlyDeniedAndClick(int button) {
        // First ask: nothing is granted and no rationale is due, so a request with code 7 is made
        // and no dialog appears.
        assertFalse(PermissionManager.askForPermissions(activity, cameraAndStorage, 7));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, first.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clears anything started so far, so the tests read only what the dialog button starts.
        shadowOf(activity).clearNextStartedActivities();

        // Second ask: a request was already made and still no rationale is due, so the call shows
        // the dialog and must not request again.
        assertFalse(PermissionManager.askForPermissions(activity, cameraAndStorage, 7));
        // The same request object proves that no new request was recorded.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper, such as starting an activity or showing a
        // toast, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpensThisAppsDetails() {
        // The positive button must open this app's details screen in system settings and toast
        // why.
        askWhenPermanentlyDeniedAndClick(DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.meltenia.watermarkremover"), started.getData());
        // The flag is checked with a bit mask because other flags may be set too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Camera/Storage Permission Required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOnlyToasts() {
        // The negative button must start nothing and only toast.
        askWhenPermanentlyDeniedAndClick(DialogInterface.BUTTON_NEGATIVE);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Permission/s required to proceed", ShadowToast.getTextOfLatestToast());
    }
}
