/*
 * Installs ApkInstallService.apkPath as the demo package through DemoInstaller.installApk, with no
 * completion callback; apkPath must be set before run.
 */
package com.htc.demoflopackageinstaller;

import android.net.Uri;
import android.util.Log;

import java.io.File;

class InstallApkTask implements Runnable {

	final ApkInstallService service;

	InstallApkTask(ApkInstallService pService) {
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
