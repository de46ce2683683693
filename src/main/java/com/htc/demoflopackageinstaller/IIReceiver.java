/*
 * Handles this app's report and install broadcasts, but only after
 * ReceiverSecurityChecker.isReceiverSecure passes; otherwise it logs and returns. The start-report
 * and end-report actions start and stop DFUsageDataCollectionService. An "installed" report
 * re-enables DemoReceiver and calls notifyInstallState, and the install-success action opens the
 * demo package's permission activity.
 */
package com.htc.demoflopackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class IIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("DFPIDebug.IIReceiver", "onReceiver action:" + action);
        if ( !ReceiverSecurityChecker.isReceiverSecure(context) ) {
            Log.d("DFPIDebug.IIReceiver", "The receiver Secure checking failed. Stop execution and return.");
            return;
        }
        
        if(TextUtils.equals("com.fema.startreport", action)) {
            Intent intent_service = new Intent(context, DFUsageDataCollectionService.class);
            intent_service.setPackage("com.htc.demoflopackageinstaller");
            context.startService(intent_service);
        } else if(TextUtils.equals("com.fema.endreport", action)) {
            Intent intent_service = new Intent(context, DFUsageDataCollectionService.class);
            intent_service.setPackage("com.htc.demoflopackageinstaller");
            context.stopService(intent_service);
        } else if(TextUtils.equals("com.htc.dfpi.demoflo_installed",action)) {
            Log.d("DFPIDebug.IIReceiver", "DemoFLO was already installed, notify Settings");
            // Enabled before notifying so DemoReceiver can get the later package-removal
            // broadcast.
            DemoReceiver.setComponentEnabled(context, DemoReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            DemoReceiver.notifyInstallState(context,true);
        } else if( "com.htc.demoflo.install_demoflo_finish_success".equals(action)) {
            Intent intent_DFActivity = new Intent();
            intent_DFActivity.setClassName("com.htc.demoflo", "com.htc.demoflo.PermissionActivity");
            // A new task is required to start an activity from a receiver's context.
            intent_DFActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent_DFActivity);
        }
    }

}
