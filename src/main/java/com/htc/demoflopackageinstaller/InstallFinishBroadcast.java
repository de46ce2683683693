/*
 * Sends the install-success action that IIReceiver handles, using DemoInstaller.appContext, and
 * does nothing while that context is null.
 */
package com.htc.demoflopackageinstaller;

import android.content.Intent;

final class InstallFinishBroadcast implements Runnable {
    @Override
    public void run() {
        if(DemoInstaller.appContext != null){
            Intent intent_DFActivity = new Intent("com.htc.demoflo.install_demoflo_finish_success");
            DemoInstaller.appContext.sendBroadcast(intent_DFActivity);
        }
    }
}
