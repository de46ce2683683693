/*
 * Shows the long install-success toast with DemoInstaller.appContext; DemoInstaller posts it after
 * a successful install.
 */
package com.htc.demoflopackageinstaller;

import android.widget.Toast;

final class InstallSuccessToast implements Runnable {
    @Override
    public void run() {
        Toast.makeText(DemoInstaller.appContext, R.string.toast_install_success, Toast.LENGTH_LONG).show();
    }
}
