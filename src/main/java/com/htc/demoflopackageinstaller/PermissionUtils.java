package com.htc.demoflopackageinstaller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers and shared dialog state for runtime permissions. The dialog listeners read the
 * static activity and permission fields.
 */
public abstract class PermissionUtils {
    public static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * keeps denied permission list.
     */
    private static List<String> deniedPermissions = new ArrayList<String>();


	/**
	 *store rational dialog reference object
	 */
	private static AlertDialog rationaleDialog = null;
	
	/**
	 * store the activity reference object to display rationale dialog
	 */
	static Activity rationaleActivity = null;	
	
	/**
	 * Store pending permissions which should need request permissions
	 */
	static String[] pendingPermissions = null;
	
    /**
     * store the activity reference object to display settings dialog
     */
    static Activity dialogActivity = null;
    
    /**
     * store the reference of permission dialog
     */
    private static AlertDialog permissionDialog;

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Positive closes
     * dialogActivity; negative opens app settings, then closes it. The app name fills the format
     * placeholder in the message.
     */
    public static void showSettingsDialog(Activity activity) {
        dialogActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
        builder.setTitle("DemoFLOPackageInstaller");
        builder.setMessage(dialogActivity != null ? String.format(dialogActivity.getString(R.string.permission_settings_content), "DemoFLOPackageInstaller") : "");
        builder.setCancelable(false);

        // Add the buttons
        builder.setPositiveButton(R.string.permission_dialog_close_button, new CloseActivityListener());
        builder.setNegativeButton(R.string.permission_dialog_settings_button, new OpenSettingsListener());

        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Wrapper to handle the request for given permissions list.
     *      It check should rational or not before it actually requests the permission.
     *      In-case, there often has "shouldShowRequestPermissionRationale" is true
     *      but "neverAskAgain" is also true. So, it needs to disable rational popup if user not force this popup.
     *
     * @param activity          Activity object.
     * @param permissions       The permissions list which are requested.
     * @param isForceShown      When permissions is denied, it forcely shows rational dialog.
     *                              Some Activities have own rational dialog that offer better experiences.
     * @param requestCode       Activity's request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, boolean isForceShown, int requestCode) {
        // A null activity, or null or empty permissions, returns without requesting anything.
        if (activity == null || permissions == null || permissions.length < 1) {
            DebugLog.log("PermissionUtils", "[requestPermissions] null obj or no permission...");
            return;
        }

        // The rationale dialog appears only when forced and at least one permission has a pending
        // rationale. Otherwise the system request is made directly.
        if (shouldShowRationale(activity, permissions) && isForceShown) {
            DebugLog.log("PermissionUtils", "[requestPermissions] Displaying all permissions rationale to provide additional context.");
            showRationaleDialog(activity, permissions);
        }
        else {
			// Results arrive in the activity's onRequestPermissionsResult with this requestCode.
			activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Helper method to wrap start intent as try, catch to prevent crash.
     * @param  context  The context for validating receiver.
     * @param  intent   The activity intent that want to start.
     */
    public static void startSafeIntent(Context context, Intent intent) {
        // Any exception from startActivity, e.g. no matching activity, is logged and swallowed.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.log("PermissionUtils", "[startSafeIntent] start intent error...");
            DebugLog.log("PermissionUtils", "[startSafeIntent] exception: " + e.getMessage());
        }
    }

    /**
     * Helper method for launching app setting page.
     * @param  context  The context for launching activity.
     * @param  appName  App's identification name.
     */
    public static void openAppSettings(Context context, String appName) {
        final Intent appSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets this start from a context that is not an activity.
        appSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingIntent.setData(Uri.parse("package:" + appName));

        startSafeIntent(context, appSettingIntent);
    }

    /**
     * Helper to check that should show rational dialog or not
     * @param  activity     The activity for checking rational.
     * @param  permissions  The permissions are requested.
     */
   public static boolean shouldShowRationale(Activity activity, String[] permissions) {
       if (activity == null || permissions == null || permissions.length < 1) {
           DebugLog.log("PermissionUtils", "[shouldShowRationale] null obj or no permission...");
           return false;
       }

       boolean shouldShow = false;
       // Stops at the first permission with a pending rationale.
       for(String permission : permissions) {
           if (activity.shouldShowRequestPermissionRationale(permission)) {
               shouldShow = true;
               DebugLog.log("PermissionUtils", "[shouldShowRationale] should show permission: " + permission);
               break;
           }
       }
	   
       return shouldShow;
   }

    /**
     * Helper to check that already gain all permissions in the list
     * @param  context  The context for checking permissions.
     * @param  permissions  The permissions are requested.
     */
    public static boolean checkSelfPermissions(Context context, String[] permissions) {
        if (context == null || permissions == null || permissions.length < 1) {
            DebugLog.log("PermissionUtils", "[checkSelfPermissions] null obj or no permission...");
            return false;
        }

        // The denied list is static and rebuilt on every call. getDeniedPermissions therefore
        // reflects the latest check from any caller, including the location checks in
        // DeviceInfoHelper.
        deniedPermissions.clear();
        // Every permission is checked with no early exit, so the denied list is complete.
        boolean isDone = true;
        for(String permission : permissions) {
            int code = context.checkSelfPermission(permission);
            if (code != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
                isDone = false;
            }
        }

        return isDone;
    }

    /**
     * Helper method to verify is all requested permission is granted
     * @param  grantResults  The result of request callback.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted.
        if (grantResults.length < 1) {
            DebugLog.log("PermissionUtils", "[verifyPermissions] no grantResults...");
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Helper method to access denied permission after checking.
     */
    public static String[] getDeniedPermissions() {
        // Returns a new array, so later checks do not change what the caller holds.
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * Helper method to dismiss popup windows.
     */
    public static void dismissDialogs() {
        // Each dialog is dismissed only if it exists and is showing.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
		
	    if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
        }		
    }
	
    /**
     * Helper to check that all permissions are will show rational dialog or not. 
     * if not,is means in neverAskAgain status
     * @param  activity     The activity for checking rational.
     * @param  permissions  The permissions are requested.
     */
    public static boolean isNeverAskAgain(Activity activity, String[] permissions) {
        if (activity == null || permissions == null || permissions.length < 1) {
            DebugLog.log("PermissionUtils", "[isNeverAskAgain] null obj or no permission...");
            return false;
        }
		
        // Returns true as soon as one permission has no rationale pending. False requires every
        // permission to have one.
        for(String permission : permissions) 
		{
            if (!activity.shouldShowRequestPermissionRationale(permission)) 
			{
                DebugLog.log("PermissionUtils", "[isNeverAskAgain] should show rationale permission: " + permission);
				
                return true;
            }
        }
		
		return false;
    }
	
 	/**
	 * This function is used to show rational dialog to notifiy why we need this permissions.
	 * @param  context The activity that shows the dialog.
	 * @param  permissions  The permissions are requested.
	 */
	public static void showRationaleDialog (Activity context, String[] permissions) 
	{
		// Stored statically so RetryPermissionListener can re-request the same permissions from
		// the same activity.
		rationaleActivity = context;
		pendingPermissions = permissions;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(rationaleActivity);
		
		builder.setTitle("DemoFLOPackageInstaller");
		builder.setMessage(R.string.permission_rationale_content);
		builder.setCancelable(false);
		
		// Only an OK button is offered and the dialog cannot be cancelled, so the retry path
		// always runs.
		builder.setPositiveButton(R.string.permission_dialog_ok_button, new RetryPermissionListener());
		rationaleDialog = builder.create();
		rationaleDialog.show();
	}	

}
