/*
 * Robolectric tests for the notice jobs: dialer codes, the demo installed and removed notices, the
 * clock change, the security gate, the keyguard timeout request, the launcher shortcut restore,
 * factory reset and fingerprint settings. Receivers run through Device.broadcast and services
 * through Device.startService. Results are read from recorded activity and service starts, sent
 * broadcasts, secure settings and component states. DataClearingPackageManager is a shadow that
 * only the shortcut test installs, so that clearing app data answers its observer.
 */
package com.htc.demoflopackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.internal.policy.IKeyguardService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    private final Context app = Device.app();

    /**
     * Starting an activity from a receiver or service context needs FLAG_ACTIVITY_NEW_TASK, so the
     * flag is checked along with the component.
     */
    private void assertStartsPermissionActivity() {
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(new ComponentName("com.htc.demoflo", "com.htc.demoflo.PermissionActivity"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private Intent restore(String action) {
        // setPackage makes the action resolve only to this app's services.
        return new Intent(action).setPackage(app.getPackageName());
    }

    @Test
    public void dialerCodeOpensPermissionActivityOnlyWhenDemoInstalled() throws Exception {
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://337777"));
        Device.broadcast(code);
        // Without the demo package, the code starts nothing. Once the package is installed, the
        // same broadcast opens the permission activity.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        Device.installPackage("com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        Device.broadcast(code);
        assertStartsPermissionActivity();
    }

    @Test
    public void installFinishedOpensPermissionActivity() throws Exception {
        // installDemoPackage also adds the permission, declared by the demo package, that the
        // security gate looks for.
        Device.installDemoPackage();
        Device.broadcast(new Intent("com.htc.demoflo.install_demoflo_finish_success"));
        assertStartsPermissionActivity();
    }

    @Test
    public void demoInstalledNoticeEnablesReceiverAndWritesFlags() throws Exception {
        Device.installDemoPackage();
        ComponentName demoReceiver = new ComponentName(app, DemoReceiver.class);
        // The receiver starts out disabled, so the test can see the notice enable it.
        app.getPackageManager().setComponentEnabledSetting(demoReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Device.broadcast(new Intent("com.htc.dfpi.demoflo_installed"));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(demoReceiver));
        // The demo flag is written as the string "1", and each of the six error report and log
        // settings below is set to 1.
        assertEquals("1", Settings.Secure.getString(app.getContentResolver(), "htc_is_demo"));
        for (String flag : new String[] {"htc_error_report_setting", "send_htc_error_report", "htc_error_report_auto_send",
                "send_htc_application_log", "htc_error_report_prefer_network", "show_htc_application_log"}) {
            assertEquals(flag, 1, Settings.Secure.getInt(app.getContentResolver(), flag));
        }
        assertEquals(1, Device.sentBroadcasts("com.htc.demoflo.install_finish").size());
    }

    @Test
    public void demoRemovalClearsFlagAndDisablesReceiver() throws Exception {
        ComponentName demoReceiver = new ComponentName(app, DemoReceiver.class);
        Device.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.other")));
        // Removing any other package sends no uninstall_finish broadcast.
        assertTrue(Device.sentBroadcasts("com.htc.demoflo.uninstall_finish").isEmpty());

        // Removing the demo package sets the demo flag to "0", sends one uninstall_finish
        // broadcast and disables the receiver.
        Device.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.htc.demoflo")));
        assertEquals("0", Settings.Secure.getString(app.getContentResolver(), "htc_is_demo"));
        assertEquals(1, Device.sentBroadcasts("com.htc.demoflo.uninstall_finish").size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(demoReceiver));
    }

    @Test
    public void clockChangeResetsVideoTime() throws Exception {
        Device.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Intent reset = Device.nextStartedService();
        assertEquals("com.fema.resetvideo", reset.getAction());
        // The reset action must resolve to the usage data collection service.
        assertEquals(DFUsageDataCollectionService.class.getName(),
                app.getPackageManager().resolveService(reset, 0).serviceInfo.name);
    }

    @Test
    public void securityGateRefusesPermissionOfAnotherPackage() throws Exception {
        Device.installPackage("com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        PermissionInfo permission = new PermissionInfo();
        permission.name = "com.htc.demoflo.permission.RECEIVE_DEMOFLO_STATE";
        // The permission exists, but another package declares it, so the gate refuses. Neither the
        // finish-success receiver nor the lock-screen receiver starts an activity or binds a
        // service.
        permission.packageName = "com.evil.app";
        Device.packages().addPermissionInfo(permission);

        Device.broadcast(new Intent("com.htc.demoflo.install_demoflo_finish_success"));
        new ReceiverForDemoLockScreen().onReceive(app, new Intent());

        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(shadowOf(Device.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void securityGateRefusesDemoWithAnotherSharedUserId() throws Exception {
        Device.installDemoPackage();
        // Installing under the same name replaces the demo record with one under another shared
        // user id. The permission added earlier stays, so only the shared user id check can
        // refuse.
        Device.installPackage("com.htc.demoflo", "com.other.uid", 1);

        Device.broadcast(new Intent("com.fema.startreport"));
        new ReceiverForDemoLockScreen().onReceive(app, new Intent());

        assertNull(Device.nextStartedService());
        assertTrue(shadowOf(Device.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void lockScreenReceiverRequestsKeyguardTimeout() throws Exception {
        Device.installDemoPackage();
        final List<Integer> calls = new ArrayList<Integer>();
        // Records each transaction code and answers every one. It is handed out as the keyguard
        // service component when bound.
        Binder keyguard = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                calls.add(code);
                return true;
            }
        };
        shadowOf(Device.app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.systemui", "com.android.systemui.keyguard.KeyguardService"), keyguard);

        new ReceiverForDemoLockScreen().onReceive(app, new Intent());
        // Runs what the bind posted to the main looper before the recorded calls are checked.
        Device.idleMain();

        // Exactly one call, the doKeyguardTimeout transaction code read from
        // IKeyguardService.Stub, followed by one unbind.
        assertEquals(List.of((Integer) ReflectionHelpers.getStaticField(IKeyguardService.Stub.class, "TRANSACTION_doKeyguardTimeout")), calls);
        assertEquals(1, shadowOf(Device.app()).getUnboundServiceConnections().size());
    }

    /** The device clears the data and answers the observer. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class DataClearingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
            // After the shadow's own handling, the observer is told at once, on the calling
            // thread, that removal succeeded.
            super.clearApplicationUserData(packageName, observer);
            try {
                observer.onRemoveCompleted(packageName, true);
            } catch (RemoteException e) {
                // onRemoveCompleted declares RemoteException, which this override can't throw on,
                // so it becomes an AssertionError.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = DataClearingPackageManager.class)
    public void launcherRestoreAddsShortcutOnceAfterLoading() throws Exception {
        Device.installDemoPackage();
        // An 8 by 8 bitmap as the demo icon and a PermissionActivity labelled Demo; the test
        // expects these as the shortcut's icon and name.
        Device.packages().addDrawableResolution("com.htc.demoflo", 0,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Device.packages().addActivityIfNotPresent(new ComponentName("com.htc.demoflo", "com.htc.demoflo.PermissionActivity"))
                .nonLocalizedLabel = "Demo";

        Device.startService(restore("com.htc.demoflo.RESTORE_ROSIE"));
        assertEquals(1, Device.sentBroadcasts("com.htc.demoflo.ADD_SHORTCUT").size());
        // The test delivers the ADD_SHORTCUT intent the restore service sent to its receiver and
        // runs the service that receiver starts. It then sends LOADING_COMPLETE and runs the next
        // service, which adds the shortcut.
        Device.broadcast(Device.sentBroadcasts("com.htc.demoflo.ADD_SHORTCUT").get(0));
        Device.startNextService();
        Device.broadcast(new Intent("com.htc.launcher.intent.LOADING_COMPLETE"));
        Device.startNextService();

        List<Intent> shortcuts = Device.sentBroadcasts("com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals(1, shortcuts.size());
        assertEquals("Demo", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.htc.demoflo.PermissionActivity", target.getComponent().getClassName());
        // The icon extra is the bitmap itself, not a resource reference.
        assertTrue(shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        assertEquals(1, Device.sentBroadcasts("com.htc.demorecovery.ACTION_ADD_SHORTCUT_FINISH").size());

        // A second LOADING_COMPLETE runs the service again but adds no second shortcut, because
        // the flag was cleared after the first.
        Device.broadcast(new Intent("com.htc.launcher.intent.LOADING_COMPLETE"));
        Device.startNextService();
        assertEquals("the flag is cleared", 1, Device.sentBroadcasts("com.android.launcher.action.INSTALL_SHORTCUT").size());
    }

    @Test
    public void factoryResetKeepsStorageContents() throws Exception {
        Device.startService(restore("com.htc.demoflo.FACTORY_RESET"));
        Intent reset = Device.sentBroadcasts("com.htc.intent.action.FACTORY_DATA_RESET").get(0);
        // Both erase extras must be present and false. The default of true makes a missing extra
        // fail.
        assertFalse(reset.getBooleanExtra("com.htc.intent.extra.erase_internal_sd_card", true));
        assertFalse(reset.getBooleanExtra("com.htc.intent.extra.erase_external_sd_card", true));
    }

    @Test
    public void fingerprintSettingsOpenedAndMissingOneTolerated() throws Exception {
        Device.startService(restore("com.htc.demoflo.START_FINGERPRINT"));
        assertEquals("com.htc.settings.FINGERPRINT_SETTINGS", shadowOf(Device.app()).getNextStartedActivity().getAction());

        // checkActivities(true) makes a start that resolves to no activity throw. The service
        // still finishes, and no start is recorded.
        shadowOf(Device.app()).checkActivities(true);
        Device.startService(restore("com.htc.demoflo.START_FINGERPRINT"));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }
}
