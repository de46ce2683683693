/*
 * Robolectric tests that drive DemoActivator through its dialog chain (disclaimer, confirmation,
 * content selection, offline prompt) and its permission request, rationale and never-ask-again
 * dialogs, and check the PermissionUtils rules. Each test first sets which permissions the shadow
 * application holds, because that decides which path the activity takes when it opens. The helpers
 * open a fully set-up activity, read the most recently shown dialog, and click one of its buttons.
 * After each click the main looper is idled so the listener's queued work has run before anything
 * is asserted.
 */
package com.htc.demoflopackageinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.htc.demoflopackageinstaller.net.DownloadContentService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptJobsTest {
    /**
     * With STORAGE withheld, PermissionUtils reports exactly STORAGE as denied (see
     * permissionRules), so granting only these forces the storage request path.
     */
    private static final String[] ALL_BUT_STORAGE = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Context app = Device.app();

    private DemoActivator open() {
        // setup() runs create, start and resume, so a dialog shown during startup is already the
        // latest dialog when this returns.
        return Robolectric.buildActivity(DemoActivator.class).setup().get();
    }

    private AlertDialog dialog() {
        // The latest dialog is global, not per activity, so after a second open() this refers to
        // the newest activity's dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // Without idling, work the click listener posts to the main looper would not have run yet,
        // and title() or isFinishing() would see the old state.
        Device.idleMain();
    }

    private void grantAll() throws Exception {
        shadowOf(Device.app()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    @Test
    public void promptChainInstallsThenDownloadsWhenOnline() throws Exception {
        grantAll();
        // A version-1 APK on external storage with no demo package installed leads the activator
        // to start at the disclaimer rather than content selection.
        Device.apk(new File(Environment.getExternalStorageDirectory(), "demo/Demo.apk"), "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        DemoActivator activator = open();

        assertEquals(app.getString(R.string.disclaimer_page_title), title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.confirmation_page_title), title());
        click(AlertDialog.BUTTON_POSITIVE);

        Intent install = shadowOf(activator).getNextStartedService();
        assertEquals(ApkInstallService.class.getName(), install.getComponent().getClassName());
        assertEquals("com.htc.demoflopackageinstaller.DemoActivator_Confirm", install.getStringExtra("install_demo_from"));
        // Confirming sets the screen-off timeout to 120000 ms, which is two minutes.
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), "screen_off_timeout"));
        assertEquals(app.getString(R.string.content_selection_page_title), title());
        // The network is available here, so accepting content selection starts
        // DownloadContentService and finishes the activity.
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(DownloadContentService.class.getName(), shadowOf(activator).getNextStartedService().getComponent().getClassName());
        assertTrue(activator.isFinishing());
    }

    @Test
    public void installedDemoGoesToContentSelectionAndOfflinePromptOpensSettings() throws Exception {
        grantAll();
        Device.installDemoPackage();
        // A null active network makes the device look offline, which turns content selection into
        // the unable-to-connect prompt.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DemoActivator activator = open();

        assertEquals(app.getString(R.string.content_selection_page_title), title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activator.isFinishing());
        assertEquals(app.getString(R.string.st_unable_connect), title());
        assertEquals(app.getString(R.string.nn_settings), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activator).getNextStartedActivity().getAction());

        // A second activity shows a fresh content selection dialog; its negative button cancels
        // and closes the screen.
        DemoActivator cancelled = open();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void withoutDemoPackageOrApkTheScreenCloses() throws Exception {
        grantAll();
        assertTrue(open().isFinishing());
    }

    @Test
    public void missingPermissionRequestedThenRationaleRetriesUnderCode2() throws Exception {
        // Storage is the only missing permission, so opening requests exactly STORAGE under
        // request code 1.
        shadowOf(Device.app()).grantPermissions(ALL_BUT_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(open()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // With a rationale due, opening shows the rationale dialog instead of requesting at once;
        // its positive button re-requests under code 2.
        Device.packages().setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        DemoActivator activator = open();
        assertEquals(app.getString(R.string.permission_rationale_content), shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activator).getLastRequestedPermission().requestCode);

        // The rationale flag is still set, so this denial is not never-ask-again and the activity
        // just closes.
        activator.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue("a denial without never-ask-again closes", activator.isFinishing());
    }

    @Test
    public void neverAskAgainOffersCloseOrAppSettings() throws Exception {
        shadowOf(Device.app()).grantPermissions(ALL_BUT_STORAGE);
        DemoActivator closed = open();
        // No rationale is due after a denial, which the activity treats as never-ask-again and
        // answers with a dialog naming the app.
        closed.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("DemoFLOPackageInstaller"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(closed.isFinishing());

        DemoActivator toSettings = open();
        toSettings.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        click(AlertDialog.BUTTON_NEGATIVE);
        Intent settings = shadowOf(toSettings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.htc.demoflopackageinstaller", settings.getDataString());
        assertTrue(toSettings.isFinishing());

        // The controller is kept so the activity can be paused after the dialog appears.
        ActivityController<DemoActivator> left = Robolectric.buildActivity(DemoActivator.class).setup();
        left.get().onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        left.pause();
        assertFalse("leaving the screen dismisses the dialog", dialog().isShowing());
    }

    @Test
    public void permissionRules() {
        shadowOf(Device.app()).grantPermissions(ALL_BUT_STORAGE);
        // checkSelfPermissions also records the denied permissions that getDeniedPermissions
        // returns, and the next check replaces that list, as the empty result two lines down
        // shows.
        assertFalse(PermissionUtils.checkSelfPermissions(app, PermissionUtils.REQUIRED_PERMISSIONS));
        assertArrayEquals(STORAGE, PermissionUtils.getDeniedPermissions());
        assertTrue(PermissionUtils.checkSelfPermissions(app, ALL_BUT_STORAGE));
        assertEquals(0, PermissionUtils.getDeniedPermissions().length);
        // An empty permission array counts as a failed check, not a vacuous pass.
        assertFalse("no permissions to check", PermissionUtils.checkSelfPermissions(app, new String[0]));

        // verifyPermissions likewise rejects an empty result array and accepts one where each
        // entry is granted.
        assertFalse("no results", PermissionUtils.verifyPermissions(new int[0]));
        assertTrue(PermissionUtils.verifyPermissions(new int[] {PackageManager.PERMISSION_GRANTED}));
    }
}
