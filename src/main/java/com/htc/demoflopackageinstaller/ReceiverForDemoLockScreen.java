/*
 * After ReceiverSecurityChecker.isReceiverSecure passes, starts a
 * KeyguardTouchDelegate.KeyguardWaitHelper with the application context and null; otherwise it
 * logs and returns.
 */
package com.htc.demoflopackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverForDemoLockScreen extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("DFPIDebug.ReceiverForDemoLockScreen", "onReceive");
        if ( !ReceiverSecurityChecker.isReceiverSecure(context) ) {
            Log.d("DFPIDebug.ReceiverForDemoLockScreen", "The receiver Secure checking failed. Stop execution and return.");
            return;
        }

        // The application context outlives this onReceive call, which the receiver's own context
        // does not.
        Context appContext = context.getApplicationContext();
        new KeyguardTouchDelegate.KeyguardWaitHelper(appContext, null).start();
    }

}
