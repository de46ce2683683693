/*
 * Turns two broadcasts into explicit service-start intents for the installer package. The
 * add-shortcut broadcast becomes ADD_SHORT_CUT_FLAG, and the launcher's loading-complete broadcast
 * becomes the recovery LOADING_COMPLETE action. Any other action is only logged.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestoreReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.i("DemoRecovery.RestoreReceiver", "onReceive: " + intent.getAction());
    	if ("com.htc.demoflo.ADD_SHORTCUT".equals(intent.getAction()))
    	{
        	Intent serviceIntent = new Intent("com.htc.demorecovery.ADD_SHORT_CUT_FLAG");
        	// The package is set so the service intent is explicit, which Android requires when
        	// starting services on newer releases.
        	serviceIntent.setPackage("com.htc.demoflopackageinstaller");
        	context.startService(serviceIntent);
    	}
    	else if ("com.htc.launcher.intent.LOADING_COMPLETE".equals(intent.getAction()))
    	{
        	Intent serviceIntent = new Intent("com.htc.demorecovery.LOADING_COMPLETE");
        	serviceIntent.setPackage("com.htc.demoflopackageinstaller");
        	context.startService(serviceIntent);
    	}
    }
}
