/*
 * Installs or upgrades APK files found in the external Download folder whenever the service
 * receives an intent. Each file accepted by ApkFileFilter is checked with isNewerVersion. If it
 * passes, the file is installed through InstallFlags.installPackage with the replace-existing
 * flag. The same GamesInstallObserver goes to every install, and the service waits on it for up to
 * five seconds before moving to the next file.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.htc.demoflopackageinstaller.InstallFlags;

import java.io.File;
import java.io.FileFilter;

public class GamesInstallService extends IntentService {

    private static final FileFilter apkFileFilter = new ApkFileFilter();

    public GamesInstallService() {
        super("GamesInstallService");
    }

    /**
     * Whether the .apk at fullPath should be installed: true when its version code is
     * higher than the installed package's, or when the package is not installed.
     *
     * @return true if the .apk should be installed
     */
    private static boolean isNewerVersion(Context context, String fullPath) {
        // Both codes start at 0. For example, archive 12 with installed 10 returns true, and
        // archive 10 with installed 10 returns false. If the archive cannot be read, pi is null,
        // both codes stay 0 and the result is false.
        int originalVersionCode = 0;
        int targetVersionCode = 0;
        boolean retValue = true;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(fullPath, 0);
            if (pi != null) {
                targetVersionCode = pi.versionCode;
                // getPackageInfo throws NameNotFoundException when the package is not installed;
                // the catch then skips the comparison and retValue stays true.
                PackageInfo origApkPI = context.getPackageManager().getPackageInfo(pi.packageName, 0);
                if (origApkPI != null)
                {
                    originalVersionCode = origApkPI.versionCode;
                }
            }

            Log.i("DemoRecovery.GamesInstallService", "check APK Version Code" + " originalVC = "
                    + originalVersionCode + " ;targetVC = " + targetVersionCode);

            if (targetVersionCode <= originalVersionCode) {
                retValue = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retValue;
    }
    /**
     * Scans only the top level of the folder; returns null when the folder is missing, which
     * onHandleIntent treats as nothing to install.
     */
    private File[] findApkFiles() {
        File apksFolder = new File(Environment.getExternalStorageDirectory().getPath() +
                "/Download/");

        if (apksFolder.exists() && apksFolder.isDirectory()) {
            return apksFolder.listFiles(apkFileFilter);
        }
        return null;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("DemoRecovery.GamesInstallService", "onHandleIntent");
        File[] files = findApkFiles();
        PackageManager pm = getPackageManager();
        final Context context = getApplicationContext();
        final GamesInstallObserver observer = new GamesInstallObserver(this, context);
        if (files != null) {
            for (File file : files) {
                Log.i("DemoRecovery.GamesInstallService",
                        "Installing " + file.getName());
                if (isNewerVersion(context, file.getPath())) {
                    int flags = InstallFlags.getFlag("INSTALL_REPLACE_EXISTING");
                    try {
                        InstallFlags.installPackage(pm, Uri.fromFile(file), observer, flags, "HTCInstaller");

                        // wait must be called while holding the observer's monitor. It returns
                        // when something notifies the observer or after 5000 ms, and any
                        // exception, interruption included, is logged before the loop moves on.
                        synchronized (observer) {
                            observer.wait(5000);
                        }
                    } catch (Exception ex) {
                        Log.e("DemoRecovery.GamesInstallService",
                                file.getName()
                                        + " could not be installed", ex);
                    }
                }
            }
        }
    }

}
