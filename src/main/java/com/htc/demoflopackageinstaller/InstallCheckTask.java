/*
 * Runnable that has its ApkInstallService check and update the demo package, using the application
 * context.
 */
package com.htc.demoflopackageinstaller;

class InstallCheckTask implements Runnable {
	
	final ApkInstallService service;

	InstallCheckTask(ApkInstallService pService) {
		service = pService;
	}

	@Override
	public void run() {
		service.checkAndUpdateDemoFlo(service.getApplicationContext());
	}
}
