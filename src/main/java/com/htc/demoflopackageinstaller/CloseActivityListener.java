/*
 * Button listener that finishes the activity stored in PermissionUtils.dialogActivity by
 * showSettingsDialog; when none is stored, the click does nothing.
 */
package com.htc.demoflopackageinstaller;

import android.content.DialogInterface;

/**
 * Helper listener for closing current activity before exiting
 */

    final class CloseActivityListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (PermissionUtils.dialogActivity != null) {
                PermissionUtils.dialogActivity.finish();
            }
        }
    }
