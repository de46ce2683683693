package com.htc.demoflopackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays the device for the tests: packages, APK files, broadcasts and service starts. */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowPackageManager packages() {
        return shadowOf(app().getPackageManager());
    }

    static PackageInfo installPackage(String name, String sharedUserId, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.sharedUserId = sharedUserId;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        packages().installPackage(info);
        return info;
    }

    /** The demo package with its shared user id and the permission it declares: the security gate passes. */
    static void installDemoPackage() {
        installPackage("com.htc.demoflo", "com.htc.bg.uid.shared", 1);
        PermissionInfo permission = new PermissionInfo();
        permission.name = "com.htc.demoflo.permission.RECEIVE_DEMOFLO_STATE";
        permission.packageName = "com.htc.demoflo";
        packages().addPermissionInfo(permission);
    }

    /** Builds a real APK with Debian's aapt from a manifest. */
    static File apk(File file, String packageName, String sharedUserId, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\""
                + (sharedUserId == null ? "" : " android:sharedUserId=\"" + sharedUserId + "\"")
                + " android:versionCode=\"" + versionCode + "\"/>");
        file.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        // Robolectric keeps each loaded APK by its path; a rebuilt file must be read anew.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs")).clear();
        return file;
    }

    /** A PackageInstaller session callback that ignores what a test doesn't override. */
    static class SessionEvents extends PackageInstaller.SessionCallback {
        @Override public void onCreated(int id) {}
        @Override public void onBadgingChanged(int id) {}
        @Override public void onActiveChanged(int id, boolean active) {}
        @Override public void onProgressChanged(int id, float progress) {}
        @Override public void onFinished(int id, boolean success) {}
    }

    /** Adds the package when a PackageInstaller session succeeds, as the device would. */
    static void installWhenCommitted(final String name, final String sharedUserId, final int versionCode) {
        app().getPackageManager().getPackageInstaller().registerSessionCallback(new SessionEvents() {
            @Override public void onFinished(int id, boolean success) {
                if (success) installPackage(name, sharedUserId, versionCode);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** Delivers a broadcast to the manifest receivers it resolves to, as the system does. */
    static void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse("no receiver for " + intent, receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app(), intent);
        }
    }

    /** The broadcasts the app has sent with the action, in order. */
    static List<Intent> sentBroadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    static Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final List<Looper> serviceLoopers = new ArrayList<Looper>();

    /** Runs what is posted to the main looper and to the loopers of the services started. */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            idleMain();
            for (Looper looper : serviceLoopers) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    /** Starts the service the intent resolves to and lets it run to its end. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T startService(Intent intent) throws Exception {
        ResolveInfo resolved = app().getPackageManager().resolveService(intent, 0);
        assertNotNull("no service for " + intent, resolved);
        Class<T> serviceClass = (Class<T>) Class.forName(resolved.serviceInfo.name);
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            serviceLoopers.add((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
            waitFor(serviceClass.getSimpleName() + " to stop", () -> shadowOf(service).isStoppedBySelf());
        }
        settle();
        return service;
    }

    /** Starts the service of the next recorded service intent. */
    static <T extends Service> T startNextService() throws Exception {
        Intent intent = nextStartedService();
        assertNotNull("no service started", intent);
        return startService(intent);
    }

    /** Waits, running the main looper, until the condition holds. */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idleMain();
            Thread.sleep(10);
        }
        idleMain();
    }

    /** Clears what a process keeps in static fields, so each test starts as a new process. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(DFUsageDataCollectionService.class, "uploadManager", null);
        ReflectionHelpers.setStaticField(DFUsageDataCollectionService.class, "deviceInfoHelper", null);
        ReflectionHelpers.setStaticField(DFUsageDataCollectionService.class, "uploadInProgress", false);
        ReflectionHelpers.setStaticField(com.htc.demoflopackageinstaller.net.DownloadContentService.class, "uiHandler", null);
    }
}
