/*
 * Button listener that opens the application details settings page for the hard-coded package
 * name, using PermissionUtils.dialogActivity, then finishes that activity; it does nothing when no
 * activity is stored.
 */
package com.htc.demoflopackageinstaller;

import android.content.DialogInterface;

/**
 * Helper listener for launching settings page
 */

    final class OpenSettingsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (PermissionUtils.dialogActivity != null) {
                PermissionUtils.openAppSettings(PermissionUtils.dialogActivity, "com.htc.demoflopackageinstaller");
                PermissionUtils.dialogActivity.finish();
            }
        }
    }
