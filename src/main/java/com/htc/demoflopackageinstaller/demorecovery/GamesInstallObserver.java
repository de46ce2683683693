/*
 * Receives install results for games APKs. On success it starts the package's service with the
 * install-finished action and the package name as "app_name", and it logs two known failure codes.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.util.Log;

import com.htc.demoflopackageinstaller.InstallFlags;

class GamesInstallObserver extends IPackageInstallObserver.Stub 
{
	final GamesInstallService installService; 
	final Context context;
	
	GamesInstallObserver(GamesInstallService service, Context context) 
	{
		installService = service;
		this.context = context;
	}

	@Override
	public void packageInstalled(String packageName, int returnCode) 
	{
		Log.i("DemoRecovery.GamesInstallService", "packageInstalled returnCode " + returnCode);
		if (returnCode == InstallFlags.getFlag("INSTALL_SUCCEEDED")) 
		{
			Log.i("DemoRecovery.GamesInstallService", packageName + " is installed successfull");
			Intent updateUI = new Intent("com.htc.demorecovery.install_game_finish");
			updateUI.setPackage("com.htc.demoflopackageinstaller");
			updateUI.putExtra("app_name", packageName);
			context.startService(updateUI);
		}
		else 
		{
			if (returnCode == InstallFlags.getFlag("INSTALL_FAILED_ALREADY_EXISTS")) 
			{
				Log.i("DemoRecovery.GamesInstallService", packageName + " is already installed");
			}
			else if (returnCode == InstallFlags.getFlag("INSTALL_FAILED_INVALID_APK")) 
			{
				Log.i("DemoRecovery.GamesInstallService", packageName + " is invalid apk");
			}
		}
		
		// notify runs for every result, success or failure, so a thread waiting on this observer's
		// monitor is woken in either case.
		synchronized (this) 
		{
			notify();
		}
	}
}
