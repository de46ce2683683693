/*
 * Handles recovery actions one at a time on the IntentService worker thread. RESTORE_ROSIE clears
 * the launcher's data, and ClearDataObserver then broadcasts the add-shortcut action.
 * RestoreReceiver returns that action here as ADD_SHORT_CUT_FLAG, which sets a stored flag. When
 * the launcher later reports that loading is complete, the flag causes one shortcut to be added
 * and is then cleared, so the shortcut lands only after the launcher has reloaded. It also
 * forwards factory-reset and fingerprint-settings requests.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.htc.demoflopackageinstaller.PermissionUtils;

import java.lang.reflect.Method;

public class RestoreService extends IntentService
{
	public RestoreService()
	{
		super("RestoreService");
	}
	
	/**
	 * Builds a launcher-style main intent aimed at one component; NEW_TASK lets it start from
	 * outside an activity.
	 */
	private static Intent createMainIntent(String packageName, String className) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(packageName, className);
		return intent;
	}
	
	private void clearRosieData()
    {
    	ActivityManager mgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	try
    	{
	    	// clearApplicationUserData is reached by reflection; any failure is logged, and then
	    	// no add-shortcut broadcast follows.
	    	Method clearData = ActivityManager.class.getMethod("clearApplicationUserData", new Class[] { String.class, IPackageDataObserver.class });
	    	clearData.invoke(mgr, new Object[] {"com.htc.launcher", new ClearDataObserver(this)});
    	}
    	catch (Exception e) 
    	{
    		Log.w("RestoreService", "Clear Rosie ", e);
		}
    }
	
	public static void addShortcutAfterLoaded(Context context) {
		try {
			addShortcut(context, "com.htc.demoflo", "com.htc.demoflo.PermissionActivity");
			// The finish broadcast is sent only when addShortcut completes without a
			// NameNotFoundException.
			sendShortcutFinishBroadcast(context);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("RestoreService", "addShortcutAfterLauncherLoaded()", e);
		}
	}
	
	// Asks the launcher to add a shortcut for the given activity
    private static void addShortcut(Context context, String packageName, String className)
    	    throws PackageManager.NameNotFoundException
    {
    	Intent intent = createMainIntent(packageName, className);
    	
    	// get Icon drawable from specific package
    	PackageManager pmManager = context.getPackageManager();
    	PackageInfo packInfo = pmManager.getPackageInfo(packageName, 0);
    	BitmapDrawable drawable = (BitmapDrawable)packInfo.applicationInfo.loadIcon(context.getPackageManager());
    	
        // get Label from target activity
        ComponentName componentName = intent.getComponent();
        // The label comes from the target activity, not from the application, while the icon above
        // comes from the application.
        ActivityInfo activityInfo = pmManager.getActivityInfo(componentName, 0);
        CharSequence label = activityInfo.loadLabel(pmManager);
        
    	Intent sendIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    	sendIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
    	sendIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
    	sendIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, drawable.getBitmap());
    	// false asks the launcher not to add the shortcut again when one already exists.
    	sendIntent.putExtra("duplicate", false);
    	context.sendBroadcast(sendIntent);
    }
    
    private void setRosieRestored(SharedPreferences sharePref, boolean isRestored)
	{
		Editor editor = sharePref.edit();
		editor.putBoolean("preference_is_rosie_restored", isRestored);
		// apply writes asynchronously; later reads in this process already see the new value.
		editor.apply();
	}
	
	private boolean isRosieRestored(SharedPreferences sharePref)
	{
		return (sharePref.getBoolean("preference_is_rosie_restored", false));
	}
	
	private static void sendShortcutFinishBroadcast(Context context)
	{
		final String action = "com.htc.demorecovery.ACTION_ADD_SHORTCUT_FINISH";
		Intent finishIntent = new Intent(action);
		context.sendBroadcast(finishIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String action = intent.getAction();
		Log.i("RestoreService", "onHandleIntent: " + intent.getAction()); 
		
		SharedPreferences sharePref = getSharedPreferences("recovery_preference", Context.MODE_PRIVATE);
		if (TextUtils.equals(action, "com.htc.demoflo.RESTORE_ROSIE"))
		{
			// user clear Rosie data
			clearRosieData();
		}
		else if (TextUtils.equals(action, "com.htc.demorecovery.LOADING_COMPLETE"))
		{
			// The shortcut is added before the flag is cleared, so a repeated loading-complete
			// action after this finds the flag false and adds nothing.
			if (isRosieRestored(sharePref) == true)
			{
				addShortcutAfterLoaded(this);
				setRosieRestored(sharePref, false);	
			}
		}
		else if (TextUtils.equals(action, "com.htc.demorecovery.ADD_SHORT_CUT_FLAG"))
		{
			// This only records the pending state; the shortcut itself waits for the launcher's
			// loading-complete action.
			setRosieRestored(sharePref, true);
		}
		else if (TextUtils.equals(action, "com.htc.demoflo.FACTORY_RESET"))
		{
			Intent resetIntent = new Intent("com.htc.intent.action.FACTORY_DATA_RESET");
			// Both erase extras are false, so the reset request asks to keep internal and external
			// SD card contents.
			resetIntent.putExtra("com.htc.intent.extra.erase_internal_sd_card", false);
			resetIntent.putExtra("com.htc.intent.extra.erase_external_sd_card", false);
			sendBroadcast(resetIntent);
		}
		else if (TextUtils.equals(action, "com.htc.demoflo.START_FINGERPRINT"))
		{
			Intent fpIntent = new Intent("com.htc.settings.FINGERPRINT_SETTINGS");
			fpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The launch goes through PermissionUtils.startSafeIntent rather than startActivity
			// directly.
			PermissionUtils.startSafeIntent(this, fpIntent);
		}
	}
}
