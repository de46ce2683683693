/*
 * Installs APKs through PackageManager and reacts to the result, keeping its state in static
 * fields shared by every caller. installApk stores the caller's context, a Handler bound to the
 * caller's thread and an InstallObserver, then sets a persisted "installing" flag and starts the
 * install. InstallObserver.packageInstalled clears that flag. For the demo package it then posts a
 * result toast and a finish broadcast on the Handler, deletes the copied APK and starts a service
 * in that package. The other static methods report whether packages or APK files exist and whether
 * an APK's shared user ID matches.
 */
package com.htc.demoflopackageinstaller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class DemoInstaller {
    /**
     * Context from the latest installApk call; the toast and broadcast runnables also read it.
     */
    static Context appContext = null;
    /**
     * Folder of the latest silentInstall. It is never reset, so later results still see the same
     * folder.
     */
    private static String apkDirectory = null;

    /**
     * Created in installApk on the calling thread. Toasts and broadcasts are posted to it, so
     * installApk must run before them.
     */
    private static Handler mainHandler = null;

    private static InstallObserver installObserver = null;
    private static PackageManager packageManager = null;

    /**
     * Receives the install result from the package manager and runs callback only for the first
     * package name it checks.
     */
    private static class InstallObserver extends IPackageInstallObserver.Stub {
        private CompletionCallback callback = null;

    	public InstallObserver(CompletionCallback call){
    	    callback = call;
    	}
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            // Cleared first on every result, success or failure, so the next installApk is not
            // blocked.
            DemoInstaller.getInstance().setInstallingApk(appContext, false);
            // The success code is looked up by name through InstallFlags and compared with
            // returnCode.
            if (returnCode == InstallFlags.getFlag("INSTALL_SUCCEEDED")) {
                Log.d("DFPIDebug", packageName + " Install Successfull");
                
                if(packageName.equals("com.htc.idlescreen.demo")){
                    // silentInstall passes a null callback, so this step is skipped for its
                    // installs.
                    if (callback != null) {
                        callback.onComplete();
                    }
                } else if (packageName.equals("com.htc.demoflo")){
                    // Posted to mainHandler so the toast and broadcast run on the thread that
                    // started the install, not on this callback's thread.
                    showInstallResultToast(true);
                    postInstallBroadcast();
                    if(appContext != null){
                        if (apkDirectory != null) {
                            // apkDirectory is set only by silentInstall, so the APK file is
                            // deleted only for installs started that way.
                            File demofloFile = new File(apkDirectory, "Demo.apk");
                            if(demofloFile.exists()){
                                Log.i("DFPIDebug", "Delete " + demofloFile.getAbsolutePath() +" result = "+ demofloFile.delete());
                            } else {
                                Log.i("DFPIDebug", "Delete " + demofloFile.getAbsolutePath() +" result = file not found");
                            }
                        }
                        Log.i("DFPIDebug", " start DFService");
                        // Starts a service inside the just-installed package by action, now that
                        // the package exists.
                        Intent startDFService = new Intent("com.htc.demoflo.startDF");
                        startDFService.setPackage("com.htc.demoflo");
                        appContext.startService(startDFService);
                    }
                }
            } else {
                // A failure with a null package name is only logged. A failure for the demo
                // package shows the fail toast, and other packages get nothing.
                if(packageName == null) {
                    Log.d("DFPIDebug", "PackageName is null. return code = " + returnCode);
                    return;
                }
                if (packageName.equals("com.htc.demoflo")){
                    showInstallResultToast(false);
                }
            }
        }
    }
    
    private static DemoInstaller instance = null;
    
    /**
     * Creates the one shared instance on the first call and returns it after that.
     */
    static DemoInstaller getInstance(){
        if(instance == null){
            instance = new DemoInstaller();
        }
        Log.d("DFPIDebug", "getInstance = " + instance);
        return instance;
    }
    
    /**
     * Only logs when the persisted flag says an install is running or when context is null. The
     * flag is set just before installPackage and is cleared by the observer, or by the catch block
     * if anything in the try throws.
     */
    static void installApk(Context context, Uri uri, String pkgName, CompletionCallback call) {
        Log.d("DFPIDebug", "installApk");
        if ( ! getInstance().isInstallingApk(context) ){
            if(context == null){
                Log.e("DFPIDebug", "invalid context");
            } else {
                appContext = context;
                
                // The Handler binds to this thread's Looper, so the calling thread must have one.
                mainHandler = new Handler();
                
                try {
                    packageManager = appContext.getPackageManager();
                    
                    int installFlag = 0;
                    // Starts from 0 and adds the replace-existing flag, so an already installed
                    // package is upgraded in place.
                    installFlag |= InstallFlags.getFlag("INSTALL_REPLACE_EXISTING");
                    
                    if ((installFlag & InstallFlags.getFlag("INSTALL_REPLACE_EXISTING")) != 0) {
                        Log.d("DFPIDebug", "replacing package: " + pkgName);
                    }
                    final InstallObserver observer = new InstallObserver(call);
                    installObserver = observer;
                    getInstance().setInstallingApk(context, true);
                    InstallFlags.installPackage(packageManager, uri, observer, installFlag, "HTCInstaller");
                } catch (Exception e) {
                    Log.e("DFPIDebug", "Install " + pkgName + " failed");
                    getInstance().setInstallingApk(context, false);
                    showInstallResultToast(false);
                }
            }
        } else {
            Log.d("DFPIDebug", "Now insatlling apk");
        }
    }

    /**
     * Needs the mainHandler created by an earlier installApk.
     */
    static void showInstallResultToast(boolean isSuccess){
        if(isSuccess){
            mainHandler.post(new InstallSuccessToast());
        } else {
            mainHandler.post(new InstallFailToast());
        }
    }

    public static boolean isDemoFloInstalled(Context context){
        return isPackageInstalled("com.htc.demoflo", context);
    }
    
    /**
     * Reads the shared user ID declared by the APK at filePath and compares it with uidChecklist.
     * A null or different ID gives false, and uidChecklist itself must not be null.
     */
    static boolean checkUidMatch(Context context, String packageName, String uidChecklist, String filePath) {
        boolean result = false;

        String shareUid = ApkSharedUserIdReader.getSharedUserId(context, filePath, packageName);
        Log.d("DFPIDebug", packageName + "'s uid is " + shareUid);

        if (uidChecklist.equals(shareUid)) {
            Log.d("DFPIDebug", uidChecklist + " is the same");
            result = true;
        } else {
            Log.d("DFPIDebug", uidChecklist + " is not the same");
        }
        return result;
    }

    /**
     * Any package the PackageManager can describe counts as installed; only NameNotFoundException
     * gives false.
     */
    public static boolean isPackageInstalled(String pkgName, Context context) {
        boolean result = true;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            Log.d("DFPIDebug", "[checkFileInstalled] " + pi.packageName +" is installed in the device");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("DFPIDebug", "[checkFileInstalled]" + pkgName +" is not installed in the device");
            result = false;
        }
        return result;
    }

    static void postInstallBroadcast() {
        mainHandler.post(new InstallFinishBroadcast());
    }

    /**
     * apkDirectory changes before the existence check, even when no file is found and no install
     * starts. Only a regular file is installed, and no completion callback is passed.
     */
    static void silentInstall(Context context, String filename, String pkgName, String sdkFolderPath) {
        apkDirectory = sdkFolderPath;
        File apkFile = new File(sdkFolderPath, filename);
        if (apkFile.exists() && apkFile.isFile()) {
            Log.i("DFPIDebug", "silentInstall()");
            Log.i("DFPIDebug", "installing " + apkFile.getAbsolutePath());
            installApk(context, Uri.fromFile(apkFile), pkgName, null);
        }
    }
    
    /**
     * Reads the persisted flag and defaults to false when it is absent. The flag survives process
     * restarts, which is why PIReceiver clears it at boot.
     */
    private boolean isInstallingApk(Context mContext){
        boolean isInstallingAPK = false;
        SharedPreferences mPreferences = mContext.getSharedPreferences("PreferenceOfDemoFLOInstall", Context.MODE_PRIVATE);
        if( mPreferences != null )
        {
            isInstallingAPK = mPreferences.getBoolean("isInstallingAPK", false);
        }
        Log.d("DFPIDebug", "get install APK prefrence is " + isInstallingAPK);
        return isInstallingAPK;
    }
    
    /**
     * Checks the system image folder and the external storage folder, and a regular file in either
     * is enough. Any exception is logged and gives false.
     */
    public static boolean isDemoApkExistInRom() {

    	try {
    		File romApkFile = new File(Environment.getRootDirectory().getPath()
    				+ "/etc/.demoflo/", "Demo.apk");
    		File sdcardApkFile = new File(Environment
    				.getExternalStorageDirectory() + "/demo/",
    				"Demo.apk");

    		Log.d("DFPIDebug", "[isDemoApkExistInRom] romApk.isFile() "+ romApkFile.isFile());
    		Log.d("DFPIDebug", "[isDemoApkExistInRom] sdApk.isFile() "+ sdcardApkFile.isFile());

    		if (romApkFile.isFile() || sdcardApkFile.isFile()) {
    			return true;
    		} else {
    			return false;
    		}
    	} catch (Exception e) {
    		Log.d("DFPIDebug", "[isDemoApkExistInRom] exception: "+ e.getMessage());
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    public void setInstallingApk(Context mContext, boolean isInstalling) {
        SharedPreferences mPreferences = mContext.getSharedPreferences("PreferenceOfDemoFLOInstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean("isInstallingAPK", isInstalling);
        mEditor.apply();
        Log.d("DFPIDebug", "set install APK prefrence is " + isInstalling);
    }
}
