/*
 * When a package's user data has been cleared, it broadcasts the add-shortcut action through the
 * owning RestoreService, whatever the package or the success value.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.util.Log;

class ClearDataObserver extends IPackageDataObserver.Stub 
{
	final RestoreService service;
	ClearDataObserver(RestoreService service) 
	{
		this.service = service;
	}
	
	@Override
	public void onRemoveCompleted(String packageName, boolean succeeded)
	{
		Log.v("RestoreService", "After clearData, add shortcut.");
		Intent addShortcut = new Intent("com.htc.demoflo.ADD_SHORTCUT");
		service.sendBroadcast(addShortcut);
	}
}
