/*
 * Shows the long install-failure toast with DemoInstaller.appContext; DemoInstaller posts it.
 */
package com.htc.demoflopackageinstaller;

import android.widget.Toast;

final class InstallFailToast implements Runnable {
    @Override
    public void run() {
        Toast.makeText(DemoInstaller.appContext, R.string.toast_install_fail, Toast.LENGTH_LONG).show();
    }
}
