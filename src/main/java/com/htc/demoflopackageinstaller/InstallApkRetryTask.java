/*
 * Runnable that installs the APK at ApkInstallService.apkPath as the demo package through
 * DemoInstaller.installApk, using the service's application context and no callback.
 */
package com.htc.demoflopackageinstaller;

import android.net.Uri;
import android.util.Log;

import java.io.File;

class InstallApkRetryTask implements Runnable {

	final ApkInstallService service;

	InstallApkRetryTask(ApkInstallService pService) {
		service = pService;
	}

	@Override
	public void run() {

		Log.i("DFPIDebug.ApkInstallService", "installApk mApkPath = " + ApkInstallService.apkPath);
		DemoInstaller.installApk(service.getApplicationContext(),
				Uri.fromFile(new File(ApkInstallService.apkPath)),
				"com.htc.demoflo", null);

	}

}
