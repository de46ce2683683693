/*
 * Re-requests PermissionUtils' pending permissions with request code 2, passing false so the
 * rationale dialog is not shown again.
 */
package com.htc.demoflopackageinstaller;

import android.content.DialogInterface;

    final class RetryPermissionListener implements DialogInterface.OnClickListener 
	{
        @Override
        public void onClick(DialogInterface dialog, int which) 
		{
            PermissionUtils.requestPermissions(PermissionUtils.rationaleActivity, PermissionUtils.pendingPermissions, false, 2);
        }
    }
