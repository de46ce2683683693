/*
 * Installs or updates a bundled demo APK, choosing where the file comes from based on the intent
 * extras. If the "install_demo_from" extra names the activator confirmation, the copy under the
 * system root's etc/.demoflo folder is used. If it carries the FOTA value, an InstallCheckTask is
 * posted. With no extras, primary external storage is tried first, then removable storage, then
 * the system copy for one customer ID. An install task is posted only when the package is absent
 * or older and DemoInstaller.checkUidMatch passes on the chosen folder.
 */
package com.htc.demoflopackageinstaller;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class ApkInstallService
		extends IntentService
{
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * service. Posted tasks therefore run there, not on the onHandleIntent worker thread. Because
	 * the field is static, each new instance replaces it.
	 */
	private static Handler handler = null;
	/**
	 * Full path of the APK chosen by the last handled intent; it is set before InstallApkTask or
	 * InstallApkRetryTask is posted.
	 */
	static String apkPath = null;

	public ApkInstallService()
	{
		super("ApkInstallService");

		handler = new Handler();
	}

	/**
	 * Reinstalls only when the package is already present and the system copy exists. The UID
	 * check is run against that same folder before installApk is called.
	 */
	final void checkAndUpdateDemoFlo(final Context context)
	{
		if (DemoInstaller.isPackageInstalled("com.htc.demoflo", context))
		{
			if(isDemoApkInInternalStorage()) {
				Log.i("DFPIDebug.ApkInstallService", "Update DemoFLO after FOTA");
				String path = Environment.getRootDirectory().getPath() + "/etc/.demoflo/";
				if (DemoInstaller.checkUidMatch(context, "Demo.apk", "com.htc.bg.uid.shared", path))
				{
					DemoInstaller.installApk(context, Uri.fromFile(new File(path + "Demo.apk")), "com.htc.demoflo", null);
				}
			}
		}
		else
		{
			Log.i("DFPIDebug.ApkInstallService", "DemoFLO didn't install, skip");
		}
	}

	private boolean isApkFile(String apkPath, String apkName)
	{
		return new File(apkPath, apkName).isFile();
	}

	private boolean isDemoApkInInternalStorage()
	{
		try {
			String tmpApkPath = Environment.getRootDirectory().getPath() + "/etc/.demoflo/";
			String tmpApkName = "Demo.apk";
			Log.i("DFPIDebug.ApkInstallService", "isDemoApkInInternalStorage " + tmpApkPath);
			return new File(tmpApkPath, tmpApkName).isFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * A missing or unparsable archive counts as version 0, so the result is false. If the package
	 * is not installed, getPackageInfo throws and the method returns true. Example: installed 12
	 * and archive 13 gives true; archive 12 gives false.
	 */
	private boolean isNewerVersion(String apkPath, String targetPackageName)
	{
		try
		{
			final PackageInfo originalPackageInfo = getPackageManager().getPackageInfo(targetPackageName, 0);
			final int originalVersionCode = originalPackageInfo != null ? originalPackageInfo.versionCode : 0;
			final PackageInfo targetPackageInfo = getPackageManager().getPackageArchiveInfo(apkPath, 0);
			final int targetVersionCode = targetPackageInfo != null ? targetPackageInfo.versionCode : 0;
			Log.i("DFPIDebug.ApkInstallService", "check APK Version Code file = " + apkPath +" originalVC = "+originalVersionCode+" ;targetVC = "+targetVersionCode);
			return targetVersionCode > originalVersionCode;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return true;
	}


	@Override
	/**
	 * Entrance of ApkInstallService.
	 */
	protected void onHandleIntent(final Intent intent)
	{
		Log.i("DFPIDebug.ApkInstallService", "onHandleIntent");
		// Any intent without extras is handled as the media scan case in the else branch.
		if (intent.getExtras() != null)
		{
			if ("com.htc.demoflopackageinstaller.DemoActivator_Confirm".equalsIgnoreCase(intent.getExtras().getString("install_demo_from")))
			{
				Log.i("DFPIDebug.ApkInstallService", "User confirmed, use internal apk to install");
				String path = Environment.getRootDirectory().getPath() + "/etc/.demoflo/";
				String name = "Demo.apk";
				if (!isApkFile(path, name))
				{
					Log.i("DFPIDebug.ApkInstallService", "There is no " + name + " in internal storage");
				}
				else
				{
					apkPath = path + name;
					Log.i("DFPIDebug.ApkInstallService", "mApkPath = " + apkPath);
					// The || skips isNewerVersion when the package is missing, since absence alone
					// is enough to install.
					if (!DemoInstaller.isPackageInstalled("com.htc.demoflo", this.getApplicationContext())
						|| isNewerVersion(apkPath, "com.htc.demoflo")) {
						if (DemoInstaller.checkUidMatch(this, "Demo.apk", "com.htc.bg.uid.shared", path)) {
							handler.post(new InstallApkTask(this));
						}
					}
				}
			}
			else if ("com.htc.demoflopackageinstaller.PIReceiver_FOTA".equalsIgnoreCase(intent.getExtras().getString("install_demo_from")))
			{
				Log.i("DFPIDebug.ApkInstallService", "FOTA intent receive, update DemoFLO");
				handler.post(new InstallCheckTask(this));
			}
		}
		else
		{
			Log.i("DFPIDebug.ApkInstallService", "Media Scan Finished Case ");
			String path = Environment.getExternalStorageDirectory().getPath() + "/demo/";
			String name = "Demo.apk";
			String rightPath = null;
			if (isApkFile(path, name))
			{
				rightPath = path;
			}
			else
			{
				try
				{
					// If getRemovableStorage throws, path keeps the external-storage value, so the
					// next check fails like the first and rightPath ends null.
					path = RemovableStorageFinder.getRemovableStorage(this).getPath() + "/demo/";
				}
				catch (final Exception e)
				{
					Log.i("DFPIDebug.ApkInstallService", "getRemovableStorageDirectory exception: " + e.getMessage());
					e.printStackTrace();
				}
				if (isApkFile(path, name))
					rightPath = path;
				else
					rightPath = null;
			}

			// This last fallback applies only when ro.cid equals EXT_CID exactly; any other or
			// empty value leaves rightPath null.
			if(rightPath == null) {
				final String EXT_CID = "HTC__002";
				boolean bSpecialCustomer = false;
				String deviceCID = SystemPropertiesUtil.getSystemProperty("ro.cid","");
				Log.i("DFPIDebug.ApkInstallService", "deviceCID = " + deviceCID);
				if(deviceCID != null) {
					bSpecialCustomer =  deviceCID.equals(EXT_CID);
					Log.d("DFPIDebug.ApkInstallService", "check CID = " + deviceCID);
				}

				if(bSpecialCustomer) {
					Log.d("DFPIDebug.ApkInstallService", "It is special CID");
					path = Environment.getRootDirectory().getPath() + "/etc/.demoflo/";
					name = "Demo.apk";
					if(isApkFile(path, name)) {
						rightPath = path;
					}
				}
			}

			if (rightPath == null)
			{
				Log.i("DFPIDebug.ApkInstallService", "There is no " + name + " in sd card or phone storage");
			}
			else
			{
				apkPath = rightPath + name;
				Log.i("DFPIDebug.ApkInstallService", "mApkPath = " + apkPath);
				if (!DemoInstaller.isPackageInstalled("com.htc.demoflo", this.getApplicationContext())
						|| isNewerVersion(apkPath, "com.htc.demoflo")) {
					if (DemoInstaller.checkUidMatch(this, "Demo.apk", "com.htc.bg.uid.shared", rightPath)) {
						handler.post(new InstallApkRetryTask(this));

						// Polls the install state every 5 seconds for at most 60 rounds (60 × 5 s
						// = 5 minutes) and stops early once the package appears. This keeps
						// onHandleIntent from returning while the posted retry task works.
						try {
							Log.i("DFPIDebug.ApkInstallService","+sleep for Max 5 mins");
							for (int i = 0; !DemoInstaller.isPackageInstalled("com.htc.demoflo", this.getApplicationContext()) && i < 60; i++) {
								Log.i("DFPIDebug.ApkInstallService", "sleep 5 secs");
								Thread.sleep(5 * 1000);
							}
							Log.i("DFPIDebug.ApkInstallService", "-sleep for Max 5 mins");
						} catch (InterruptedException e) {
							Log.i("DFPIDebug.ApkInstallService", "sleep exception");
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
