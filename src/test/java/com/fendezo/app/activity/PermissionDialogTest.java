/*
 * Covers the start when location permission is denied at the system prompt. The app then shows an
 * AuthorityDialog and holds back SetPakPWD until the user picks cancel or settings. Both choices
 * let the game go on, and only settings opens the app's details page.
 */
package com.fendezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.fendezo.app.AppTestCase;
import com.fendezo.tools.AuthorityDialog;
import com.norvarix.shmj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PermissionDialogTest extends AppTestCase {

    /** Starts without location permission; the user denies it at the system prompt. */
    private AuthorityDialog denyLocation() {
        // Passing a denied permission makes startApp return without waiting for SetPakPWD, which
        // cannot come before the dialog is answered.
        startApp(Manifest.permission.ACCESS_FINE_LOCATION);
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the one missing permission is asked for, since the others were already granted.
        assertEquals(1, request.requestedPermissions.length);
        // The system prompt is answered by calling onRequestPermissionsResult directly, with the
        // request's own code and a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AuthorityDialog dialog = (AuthorityDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("请同意游戏所需权限"));
        assertEquals("取消", ((TextView) dialog.findViewById(R.id.no)).getText().toString());
        assertEquals("设置", ((TextView) dialog.findViewById(R.id.yes)).getText().toString());
        // While the dialog shows, the game has not started yet.
        assertFalse(hasEvent("CApp", "SetPakPWD"));
        return dialog;
    }

    @Test
    public void cancelGoesOnIntoGame() {
        AuthorityDialog dialog = denyLocation();
        // Cancel closes the dialog and the game goes on without opening the settings page.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(hasEvent("CApp", "SetPakPWD"));
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(shadowOf(activity).getNextStartedActivity().getAction()));
    }

    @Test
    public void settingsOpensAppDetailsAndGoesOn() {
        AuthorityDialog dialog = denyLocation();
        // Settings also lets the game go on, and opens the app's details page for its package,
        // com.ftiger.dlmj.
        dialog.findViewById(R.id.yes).performClick();
        assertTrue(hasEvent("CApp", "SetPakPWD"));
        android.content.Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ftiger.dlmj", settings.getDataString());
    }
}
