/*
 * Turns system broadcasts and dialer secret codes into starts of the install service or of
 * activities. A finished media scan starts ApkInstallService without extras, while a completed
 * system update starts it with an origin extra. One secret code opens DemoActivator, and another
 * opens the demo package's permission activity when that package is installed. Boot completion
 * clears DemoInstaller's persisted installing flag.
 */
package com.htc.demoflopackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class PIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("DFPIDebug.PIReciver", "onReceiver action:" + action);
        if (TextUtils.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED, action)) {
            Intent serviceIntent = new Intent(context, ApkInstallService.class);
            serviceIntent.setPackage("com.htc.demoflopackageinstaller");
            context.startService(serviceIntent);
        } else if (TextUtils.equals("android.provider.Telephony.SECRET_CODE", action)) {
            // The code is read from the host of the intent's data URI, so this branch needs that
            // URI to be present.
            if ("339999".equals(intent.getData().getHost())) {
                Log.d("DFPIDebug.PIReciver", "received code for install");
                Intent install = new Intent(context, DemoActivator.class);
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            } else if("337777".equals(intent.getData().getHost())){
                Log.d("DFPIDebug.PIReciver", "received code for permission activity");
                if (DemoInstaller.isDemoFloInstalled(context)) {
                    Log.d("DFPIDebug.PIReciver", "demoflo is installed, launch permission activity");
                    Intent intent_DFActivity = new Intent();
                    intent_DFActivity.setClassName("com.htc.demoflo", "com.htc.demoflo.PermissionActivity");
                    intent_DFActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent_DFActivity);
                }
            }
        } else if(TextUtils.equals("com.htc.checkin.FOTA_INSTALL_COMPLETE", action)) {
            Log.d("DFPIDebug.PIReciver", "ACTION_FOTA_COMPLETE, check DemoFLO version");
            Intent serviceIntent = new Intent(context, ApkInstallService.class);
            serviceIntent.setPackage("com.htc.demoflopackageinstaller");
            // DemoActivator sets the same extra key; this different value marks the system-update
            // origin.
            serviceIntent.putExtra("install_demo_from", "com.htc.demoflopackageinstaller.PIReceiver_FOTA");
            context.startService(serviceIntent);
        } else if( TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, action)) {
            // An install cut off by shutdown would leave the flag set and make every later
            // installApk return early, so boot resets it.
            DemoInstaller.getInstance().setInstallingApk(context, false);
        }
    }
}
