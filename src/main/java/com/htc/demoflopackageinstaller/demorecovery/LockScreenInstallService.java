/*
 * An IntentService that installs the lock-screen demo package when it is missing, choosing the
 * test or release APK from the build tags. It passes itself as the InstallCallback, so a
 * successful install sends the two lock-screen demo broadcasts and then opens the package's setup
 * activity.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.htc.demoflopackageinstaller.DemoInstaller;

import java.io.File;

public class LockScreenInstallService extends IntentService implements InstallCallback
{
	/**
	 * Only one of these two files is used per request, as chosen by isTestBuild().
	 */
	private static final File testApkFile = new File("/data/data/com.htc.demoflo/files/apk/idlescreen_demo_test.apk");
	private static final File releaseApkFile = new File("/data/data/com.htc.demoflo/files/apk/idlescreen_demo_release.apk");
	
	public LockScreenInstallService() 
	{
		super("LockScreenInstallService");
	}

	@Override
	public void startLockScreenDemo()
	{
		// The SET broadcast is sent before the START broadcast, in that order.
		sendBroadcast(new Intent("com.htc.intent.action.LSDEMO_SET"));
		Log.i("DemoRecovery.LockScreenInstallService",
				"sendBroadcast() with action \"com.htc.intent.action.LSDEMO_SET\"");
		sendBroadcast(new Intent("com.htc.intent.action.LSDEMO_START"));
		Log.i("DemoRecovery.LockScreenInstallService",
				"sendBroadcast() with action \"com.htc.intent.action.LSDEMO_START\"");
		try
		{
	    	Intent intent = new Intent();
	    	intent.setClassName("com.htc.idlescreen.demo", "com.htc.idlescreen.demo.SetupLS");
	    	// A new task is required because the activity is started from a service context rather
	    	// than from an activity.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Log.i("DemoRecovery.LockScreenInstallService", "start activity with intent \"com.htc.idlescreen.demo.SetupLS\"");
		}
		catch (Exception e)
		{
			// A failure, such as the activity not being found, is logged and not rethrown, so the
			// broadcasts above have already gone out.
			Log.e("DemoRecovery.LockScreenInstallService", "could not start activity", e);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.i("DemoRecovery.LockScreenInstallService", "onHandleIntent");
		// When the package is already present, nothing is installed and the callback is never
		// invoked.
		if (!DemoInstaller.isPackageInstalled("com.htc.idlescreen.demo", this))
		{
			Log.i("DemoRecovery.LockScreenInstallService", "LockScreenDemo is not installed");
			ApkInstallHelper.installApk(this, 
					Uri.fromFile(ApkInstallHelper.isTestBuild() ? testApkFile : releaseApkFile), 
					"com.htc.idlescreen.demo",
					this);
			Log.i("DemoRecovery.LockScreenInstallService", "LockScreenDemo install is finished");			
		}
		else
			Log.i("DemoRecovery.LockScreenInstallService", "LockScreenDemo is already installed");			
	}
}
