/*
 * Robolectric tests for the install jobs: confirmed and media-scan installs of the demo APK, the
 * firmware-update reinstall, the install lock, the silent install of a downloaded APK, games
 * installs, clearing downloaded apps, killing user processes and the lock-screen demo. Each test
 * builds real APKs with Device.apk and starts the resolved service through Device.startService,
 * which runs it to its end and settles the loopers. It then counts the PackageInstaller sessions
 * recorded by watchSessions, or reads toasts, broadcasts, preferences and recorded service starts.
 */
package com.htc.demoflopackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;

import com.htc.demoflopackageinstaller.demorecovery.ApkInstallHelper;
import com.htc.demoflopackageinstaller.demorecovery.LockScreenInstallService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {
    private final Context app = Device.app();
    /**
     * Several tests write an APK at this one path, so removeSystemImageApk deletes it after each
     * test.
     */
    private final File systemApk = new File(Environment.getRootDirectory(), "etc/.demoflo/Demo.apk");
    private final File external = Environment.getExternalStorageDirectory();
    /**
     * Ids of the sessions created after watchSessions registered its callback. Its size is the
     * number of install attempts a test sees, and it starts empty in each test.
     */
    private final List<Integer> sessions = new ArrayList<Integer>();

    @After
    public void removeSystemImageApk() {
        // Without this, an APK left by one test would be found at this path by the install jobs of
        // the next.
        systemApk.delete();
    }

    /** Records each PackageInstaller session the app creates. */
    private void watchSessions() {
        // The callback is posted to the main looper, so an id is added only when that looper is
        // idled. Device.startService settles the main looper before it returns, so the count is
        // current once the start call is done.
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new Device.SessionEvents() {
            @Override public void onCreated(int id) { sessions.add(id); }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * An explicit ApkInstallService intent whose install_demo_from extra holds the confirm
     * activity's class name, as a confirmed install request carries.
     */
    private Intent confirmedInstall() {
        return new Intent(app, ApkInstallService.class)
                .putExtra("install_demo_from", "com.htc.demoflopackageinstaller.DemoActivator_Confirm");
    }

    /**
     * A finished demo install shows in three ways: the success toast, the finish-success
     * broadcast, and a started service with the startDF action aimed at the demo package.
     * nextStartedService removes that recorded start, so a later call sees the next one.
     */
    private void assertDemoInstalled() {
        assertEquals(app.getString(R.string.toast_install_success), ShadowToast.getTextOfLatestToast());
        assertFalse(Device.sentBroadcasts("com.htc.demoflo.install_demoflo_finish_success").isEmpty());
        Intent startDF = Device.nextStartedService();
        assertEquals("com.htc.demoflo.startDF", startDF.getAction());
        assertEquals("com.htc.demoflo", startDF.getPackage());
    }

    @Test
    public void confirmationInstallsSystemImageApkWithMatchingSharedUserId() throws Exception {
        watchSessions();
        // The APK carries the expected shared user id and no demo package is installed yet, so
        // exactly one session is expected.
        Device.apk(systemApk, "com.htc.demoflo", "com.htc.bg.uid.shared", 1);

        Device.startService(confirmedInstall());

        assertEquals(1, sessions.size());
        assertDemoInstalled();
    }

    @Test
    public void confirmationSkipsApkWithAnotherSharedUserIdOrNotNewer() throws Exception {
        watchSessions();
        // An APK with another shared user id is refused before any session is created.
        Device.apk(systemApk, "com.htc.demoflo", "com.other.uid", 1);
        Device.startService(confirmedInstall());
        assertTrue("other shared user id", sessions.isEmpty());

        // Version 3 is installed and the APK is also version 3, so it is not newer and is skipped
        // as well. Neither refusal shows a toast.
        Device.installPackage("com.htc.demoflo", "com.htc.bg.uid.shared", 3);
        Device.apk(systemApk, "com.htc.demoflo", "com.htc.bg.uid.shared", 3);
        Device.startService(confirmedInstall());

        assertTrue(sessions.isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void mediaScanInstallsExternalStorageApkAndWaitsForPackage() throws Exception {
        watchSessions();
        Device.apk(new File(external, "demo/Demo.apk"), "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        // Device.installWhenCommitted plays the device by adding the package when the session
        // succeeds. Without it the package manager would never list the demo, and
        // isDemoFloInstalled would stay false.
        Device.installWhenCommitted("com.htc.demoflo", "com.htc.bg.uid.shared", 1);

        // The scanner-finished broadcast carries the external storage root as its data.
        // Device.broadcast only calls onReceive, so the service the receiver starts is only
        // recorded, and the test runs it itself.
        Device.broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(external)));
        Intent serviceIntent = Device.nextStartedService();
        assertNull(serviceIntent.getExtras());
        Device.startService(serviceIntent);

        assertEquals(1, sessions.size());
        assertTrue(DemoInstaller.isDemoFloInstalled(app));
    }

    @Test
    public void mediaScanTakesRemovableStorageThenSystemImageForCid() throws Exception {
        watchSessions();
        File removable = Files.createTempDirectory("sdcard1").toFile();
        // A removable, mounted volume whose root is a temporary directory, so the install search
        // can find demo/Demo.apk on it.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(
                "sdcard1", removable, removable, "SD card", false, true, false, false, false, 0,
                android.os.Process.myUserHandle(), null, "1234", "mounted"));
        Device.apk(new File(removable, "demo/Demo.apk"), "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        Device.installWhenCommitted("com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        // A plain ApkInstallService start with no extras matches what the media-scan receiver
        // sends in the test above.
        Device.startService(new Intent(app, ApkInstallService.class));
        assertEquals(1, sessions.size());

        // With the demo removed and the removable copy deleted, only the system image APK is left.
        // Under the default ro.cid no second session is made.
        Device.packages().removePackage("com.htc.demoflo");
        new File(removable, "demo/Demo.apk").delete();
        Device.apk(systemApk, "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        Device.startService(new Intent(app, ApkInstallService.class));
        assertEquals("system image only for its CID", 1, sessions.size());

        // With this ro.cid value, the same run installs from the system image and makes a second
        // session.
        ShadowSystemProperties.override("ro.cid", "HTC__002");
        Device.startService(new Intent(app, ApkInstallService.class));
        assertEquals(2, sessions.size());
    }

    @Test
    public void firmwareUpdateReinstallsInstalledDemoFromSystemImage() throws Exception {
        watchSessions();
        Device.apk(systemApk, "com.htc.demoflo", "com.htc.bg.uid.shared", 2);
        Device.broadcast(new Intent("com.htc.checkin.FOTA_INSTALL_COMPLETE"));
        // The firmware-update receiver starts a service, and startNextService runs it. With no
        // demo package installed, no session is made even though a version 2 system image APK
        // exists.
        Device.startNextService();
        assertTrue("demo absent: nothing installed", sessions.isEmpty());

        // With version 1 installed, the version 2 system image APK is newer, so it is installed
        // over it and the success toast shows.
        Device.installPackage("com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        Device.broadcast(new Intent("com.htc.checkin.FOTA_INSTALL_COMPLETE"));
        Device.startNextService();
        assertEquals(1, sessions.size());
        assertEquals(app.getString(R.string.toast_install_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootClearsTheInstallLock() throws Exception {
        watchSessions();
        Device.apk(systemApk, "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        // Setting the install lock by hand makes the confirmed request that follows end without
        // creating a session.
        DemoInstaller.getInstance().setInstallingApk(app, true);
        Device.startService(confirmedInstall());
        assertTrue("locked: request dropped", sessions.isEmpty());

        // The boot-completed receiver clears the lock, so the same request then creates a session.
        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.startService(confirmedInstall());
        assertEquals(1, sessions.size());
    }

    @Test
    public void silentInstallOfDownloadedApkOncePerTenMinutes() throws Exception {
        Device.installDemoPackage();
        watchSessions();
        // The downloaded copy is placed under apk/ in the app's own files directory.
        File downloaded = new File(app.getFilesDir(), "apk/Demo.apk");
        Device.apk(downloaded, "com.htc.demoflo", "com.htc.bg.uid.shared", 2);

        // setPackage limits resolution to this app, so Device.startService finds the install
        // service for the action.
        Device.startService(new Intent("com.htc.dfpi.install_demoflo").setPackage(app.getPackageName()));
        assertEquals(1, sessions.size());
        assertFalse("APK deleted after the install", downloaded.exists());
        // After the install, the APK file is deleted and demoflo_update_time holds a positive
        // time. The default of 0 would fail this check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("demoflo_update_time", 0) > 0);

        // A newer version 3 APK, started right away, still gets no session: the recorded update
        // time blocks a second silent install within ten minutes.
        Device.apk(downloaded, "com.htc.demoflo", "com.htc.bg.uid.shared", 3);
        Device.startService(new Intent("com.htc.dfpi.install_demoflo").setPackage(app.getPackageName()));
        assertEquals(1, sessions.size());
    }

    @Test
    public void failedSessionToastsAndClearsTheLock() throws Exception {
        Device.apk(systemApk, "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        // The device abandons each session as soon as it is created.
        final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        installer.registerSessionCallback(new Device.SessionEvents() {
            @Override public void onCreated(int id) { installer.abandonSession(id); }
        }, new Handler(Looper.getMainLooper()) {
            // Runs each posted callback at once on the posting thread instead of queueing it. The
            // abandon therefore happens during the session's creation, not when the main looper is
            // next idled.
            @Override public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                message.getCallback().run();
                return true;
            }
        });

        Device.startService(confirmedInstall());

        // The fail toast shows, and isInstallingAPK reads false. The default of true makes a
        // missing key fail the check as well.
        assertEquals(app.getString(R.string.toast_install_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("PreferenceOfDemoFLOInstall", 0).getBoolean("isInstallingAPK", true));
    }

    @Test
    public void gamesInstallInstallsNewerApksAndWhiteListsThem() throws Exception {
        watchSessions();
        Device.installPackage("com.game.old", null, 5);
        // old.apk is version 4 of a package already installed at version 5, so it is not newer.
        // Only new.apk is installed, which gives one session.
        Device.apk(new File(external, "Download/old.apk"), "com.game.old", null, 4);
        Device.apk(new File(external, "Download/new.apk"), "com.game.new", null, 1);

        Device.startService(new Intent("com.htc.demoflo.install_games").setPackage(app.getPackageName()));

        assertEquals(1, sessions.size());
        // The games job then starts the finish action with the installed package name in app_name.
        // The test runs that service, and it writes the white list.
        Intent finished = Device.nextStartedService();
        assertEquals("com.htc.demorecovery.install_game_finish", finished.getAction());
        assertEquals("com.game.new", finished.getStringExtra("app_name"));
        Device.startService(finished);
        // The white list holds only the newly installed game, not the one that was skipped.
        assertEquals(new HashSet<String>(Arrays.asList("com.game.new")),
                app.getSharedPreferences("app_uninstall_setting", 0).getStringSet("white_list", null));
    }

    @Test
    public void clearDownloadedAppsUninstallsAllButTheWhiteListThenInstallsGames() throws Exception {
        // Four packages: the demo, one on the stored white list, one named in the demo config
        // file, and one on neither. Only the last is expected to be uninstalled.
        Device.installDemoPackage();
        Device.installPackage("com.game.kept", null, 1);
        Device.installPackage("com.game.listed", null, 1);
        Device.installPackage("com.game.removed", null, 1);
        app.getSharedPreferences("app_uninstall_setting", 0).edit()
                .putStringSet("white_list", new HashSet<String>(Arrays.asList("com.game.kept"))).commit();
        File config = new File(external, "Download/.demo/demo_config.xml");
        config.getParentFile().mkdirs();
        // A character reference splits the name into several characters() calls.
        Files.writeString(config.toPath(), "<demo><app><packageName>com.game&#46;listed</packageName></app></demo>");

        Device.startService(new Intent("com.htc.demoflo.clear_download_app").setPackage(app.getPackageName()));
        assertEquals("the stored white list stays as it was", new HashSet<String>(Arrays.asList("com.game.kept")),
                app.getSharedPreferences("app_uninstall_setting", 0).getStringSet("white_list", null));
        // The shadow package manager holds uninstalls pending, so no games install starts yet.
        // doPendingUninstallCallbacks delivers them, and only then does the games install service
        // start.
        assertNull("games install waits for the last uninstall", Device.nextStartedService());
        Device.packages().doPendingUninstallCallbacks();

        assertTrue(DemoInstaller.isPackageInstalled("com.game.kept", app));
        assertTrue(DemoInstaller.isPackageInstalled("com.game.listed", app));
        assertTrue(DemoInstaller.isDemoFloInstalled(app));
        assertFalse(DemoInstaller.isPackageInstalled("com.game.removed", app));
        assertEquals("com.htc.demoflopackageinstaller.demorecovery.GamesInstallService",
                Device.nextStartedService().getComponent().getClassName());
    }

    @Test
    public void clearDownloadedAppsWithNothingToUninstallStartsGamesAtOnce() throws Exception {
        // With no installed packages to remove, the games install service starts at once.
        Device.startService(new Intent("com.htc.demoflo.clear_download_app").setPackage(app.getPackageName()));
        assertEquals("com.htc.demoflopackageinstaller.demorecovery.GamesInstallService",
                Device.nextStartedService().getComponent().getClassName());
    }

    @Test
    public void killUserAppsForceStopsRunningUserPackages() throws Exception {
        Device.installDemoPackage();
        Device.installPackage("com.game.running", null, 1);
        // Marked FLAG_SYSTEM, and the test expects this process to be left running.
        Device.installPackage("com.android.system", null, 1).applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        // Some process names carry a :remote suffix after the package name. Only the user game
        // package is expected to be force stopped: not the system package, the demo, or this app.
        for (String name : new String[] {"com.game.running:remote", "com.android.system", "com.htc.demoflo", "com.htc.demoflo:remote",
                app.getPackageName(), app.getPackageName() + ":remote"}) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = name;
            processes.add(process);
        }
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        shadowOf(activityManager).setProcesses(processes);

        Device.startService(new Intent("com.htc.demoflo.clear_app_process").setPackage(app.getPackageName()));

        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.game.running"));
        assertFalse(shadowOf(activityManager).isPackageForceStopped("com.android.system"));
        assertFalse(shadowOf(activityManager).isPackageForceStopped("com.htc.demoflo"));
        assertFalse(shadowOf(activityManager).isPackageForceStopped(app.getPackageName()));
    }

    @Test
    public void lockScreenDemoInstalledThenSetUp() throws Exception {
        watchSessions();
        File apkDir = new File("/data/data/com.htc.demoflo/files/apk");
        // created records whether /data was missing before the test. The finally block then
        // removes the directories only when the test made them.
        boolean created = !new File("/data").exists();
        try {
            // test-keys makes ApkInstallHelper.isTestBuild return true, as
            // testBuildFollowsBuildTags checks. The lock-screen install runs under that tag.
            ShadowSystemProperties.override("ro.build.tags", "test-keys");
            Device.apk(new File(apkDir, "idlescreen_demo_test.apk"), "com.htc.idlescreen.demo", null, 1);
            Device.startService(new Intent(app, LockScreenInstallService.class));

            assertEquals(1, sessions.size());
            List<String> broadcasts = new ArrayList<String>();
            for (Intent broadcast : shadowOf(Device.app()).getBroadcastIntents()) broadcasts.add(broadcast.getAction());
            // indexOfSubList requires LSDEMO_SET to come directly before LSDEMO_START in the sent
            // order.
            assertTrue(broadcasts.toString(), java.util.Collections.indexOfSubList(broadcasts,
                    Arrays.asList("com.htc.intent.action.LSDEMO_SET", "com.htc.intent.action.LSDEMO_START")) >= 0);
            assertEquals("com.htc.idlescreen.demo.SetupLS",
                    shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

            // Once the package is present, a second start of the service creates no session.
            Device.installPackage("com.htc.idlescreen.demo", null, 1);
            Device.startService(new Intent(app, LockScreenInstallService.class));
            assertEquals("already present: nothing happens", 1, sessions.size());
        } finally {
            new File(apkDir, "idlescreen_demo_test.apk").delete();
            if (created) {
                // Walks up from apkDir to the root, deleting each directory. File.delete fails on
                // a directory that is not empty, so parents that hold other files stay.
                for (File dir = apkDir; !dir.getPath().equals("/"); dir = dir.getParentFile()) dir.delete();
            }
        }
    }

    @Test
    public void sharedUserIdCheckNeedsReadableApk() throws Exception {
        File dir = Files.createTempDirectory("apks").toFile();
        Device.apk(new File(dir, "Demo.apk"), "com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        // checkUidMatch takes the file name and a directory path that ends in a slash.
        assertTrue(DemoInstaller.checkUidMatch(app, "Demo.apk", "com.htc.bg.uid.shared", dir.getPath() + "/"));
        // Text in place of the APK can't be parsed, so the shared user id check returns false.
        Files.writeString(new File(dir, "Demo.apk").toPath(), "not an apk");
        assertFalse(DemoInstaller.checkUidMatch(app, "Demo.apk", "com.htc.bg.uid.shared", dir.getPath() + "/"));
    }

    @Test
    public void testBuildFollowsBuildTags() {
        ShadowSystemProperties.override("ro.build.tags", "test-keys");
        assertTrue(ApkInstallHelper.isTestBuild());
        ShadowSystemProperties.override("ro.build.tags", "release-keys");
        assertFalse(ApkInstallHelper.isTestBuild());
    }
}
