/*
 * Runs the on-device install flow, from permission checks through a chain of prompt dialogs.
 * onCreate and onRequestPermissionsResult both lead into initInstallFlow once every required
 * permission is granted. That method picks the first prompt from two facts: whether the demo
 * package is installed and whether its APK file is present. All prompts share one
 * ActivatorDialogListener, and showPromptDialog records the prompt number in dialogType so it can
 * be read later. The package-private helpers start the install or download service, open system
 * settings, or set the screen timeout. onStop finishes the activity, so leaving the screen ends
 * the flow.
 */
package com.htc.demoflopackageinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.demoflopackageinstaller.net.DownloadContentService;

public class DemoActivator extends Activity {
    /**
     * Number of the last prompt passed to showPromptDialog; it stays 0 until the first prompt is
     * shown.
     */
    int dialogType = 0;

    /**
     * Shared by the positive and negative buttons of every prompt.
     */
    private DialogInterface.OnClickListener dialogListener = new ActivatorDialogListener(this);

    /**
     * Builds and shows a prompt the user cannot cancel: 1 is the disclaimer, 2 the confirmation, 3
     * content selection, and 4 connection failure with a Settings button. Any other number shows
     * nothing but is still stored in dialogType.
     */
    final void showPromptDialog(int i) {
        switch (i) {
        case 1:
            AlertDialog.Builder msg = new AlertDialog.Builder(this)
                .setTitle(R.string.disclaimer_page_title)
                .setMessage(R.string.disclaimer_page_detail)
                .setCancelable(false)
                .setPositiveButton(R.string.va_accept, dialogListener)
                .setNegativeButton(R.string.dialog_button_cancel, dialogListener);

            msg.show();
            break;
        case 2:
            AlertDialog.Builder confirmationPageMsg = new AlertDialog.Builder(this)
                .setTitle(R.string.confirmation_page_title)
                .setMessage(R.string.confirmation_page_detail)
                .setCancelable(false)
                .setPositiveButton(R.string.va_accept, dialogListener)
                .setNegativeButton(R.string.dialog_button_cancel, dialogListener);
            
            confirmationPageMsg.show();
            break;
        case 3:
            AlertDialog.Builder contentSelectionMsg = new AlertDialog.Builder(this)
                .setTitle(R.string.content_selection_page_title)
                .setMessage(R.string.content_selection_page_detail)
                .setCancelable(false)
                .setPositiveButton(R.string.va_accept, dialogListener)
                .setNegativeButton(R.string.dialog_button_cancel, dialogListener);

            contentSelectionMsg.show();
            break;
        case 4:
            AlertDialog.Builder connectFailedMsg = new AlertDialog.Builder(this)
                .setTitle(R.string.st_unable_connect)
                .setMessage(R.string.ls_connection_prompt)
                .setCancelable(false)
                .setPositiveButton(R.string.nn_settings, dialogListener)
                .setNegativeButton(R.string.dialog_button_cancel, dialogListener);
            
            connectFailedMsg.show();
            break;
        }
        dialogType = i;
    }

    /**
     * Writes the system screen-off timeout in milliseconds, so 120000 ms is two minutes. Nothing
     * is written when no content resolver is available.
     */
    final void setScreenTimeout() {
        ContentResolver resolver = getContentResolver();
        if(resolver != null) Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
    }

    /**
     * True only when an active network exists and its state is CONNECTED. A missing manager or no
     * active network gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null) {
           NetworkInfo info = manager.getActiveNetworkInfo();
           if (info != null)
          return (info.getState() == NetworkInfo.State.CONNECTED);
       }

       return false;
    }

    /**
     * Opens the main system settings screen as a new task.
     */
    final void openSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);
    }

    /**
     * Starts ApkInstallService with an origin extra. PIReceiver sets the same extra key with its
     * own value.
     */
    final void startInstallService() {
        Intent startIntent = new Intent(this, ApkInstallService.class);
        startIntent.putExtra("install_demo_from", "com.htc.demoflopackageinstaller.DemoActivator_Confirm");
        startIntent.setPackage("com.htc.demoflopackageinstaller");
        startService(startIntent);
    }

    /**
     * With a live network, starts DownloadContentService and closes this screen. Otherwise shows
     * prompt 4, whose positive button is labeled Settings.
     */
    final void startDownloadService() {
        if(isNetworkConnected()) {
            DebugLog.log("DemoActivator", "[startDownloadService] NetworkOK, go download");
            Intent i = new Intent(this, DownloadContentService.class);
            i.setPackage("com.htc.demoflopackageinstaller");
            startService(i);
            finish();
        } else {
            showPromptDialog(4);
        }
    }

    /**
     * Not installed with the APK present shows the disclaimer (1). Not installed with no APK
     * closes the screen with nothing shown. Installed shows prompt 3 whether or not the APK file
     * exists.
     */
    public void initInstallFlow() {
        DebugLog.log("DemoActivator", "[initDFPI]+++");

        if ( !(DemoInstaller.isDemoFloInstalled(this)) && DemoInstaller.isDemoApkExistInRom()) {
            showPromptDialog(1);
        } else if(!(DemoInstaller.isDemoFloInstalled(this)) && !DemoInstaller.isDemoApkExistInRom()) {
            finish();
        } else {
            showPromptDialog(3);
        }
        
        DebugLog.log("DemoActivator", "[initDFPI]---");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.log("DemoActivator", "[onCreate]+++");
        super.onCreate(savedInstanceState);

        boolean allGranted = PermissionUtils.checkSelfPermissions(this, PermissionUtils.REQUIRED_PERMISSIONS);
        if(allGranted)
        {
            DebugLog.log("DemoActivator", "[onCreate] All granted, init DFPI stuff.");
            initInstallFlow();
        } else {
            // Runs after checkSelfPermissions and takes the denied list from PermissionUtils. The
            // request uses code 1, which onRequestPermissionsResult handles.
            String[] permissions = PermissionUtils.getDeniedPermissions();
            DebugLog.log("DemoActivator", "[onCreate] NOT all granted, requesting permissions.");
            PermissionUtils.requestPermissions(this, permissions, true, 1);
        }

        DebugLog.log("DemoActivator", "[onCreate]---");
    }

    @Override
    protected void onPause() {
        DebugLog.log("DemoActivator", "[onPause]");
        super.onPause();
        PermissionUtils.dismissDialogs();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        DebugLog.log("DemoActivator", "[onRequestPermissionsResult]+++ requestCode:" + requestCode);
        // Logs each permission with its result. grantResults must be at least as long as
        // permissions.
        for(int i = 0; i < permissions.length; i++)
        {
            DebugLog.log("DemoActivator", "[onRequestPermissionsResult] [" + permissions[i] + "] " + grantResults[i]);
        }

        // Only request codes 1 and 2 are handled here; any other code goes to the default
        // handling.
        if( 1 != requestCode &&
                2 != requestCode )
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else if( PermissionUtils.verifyPermissions(grantResults) )
        {
            DebugLog.log("DemoActivator", "[onRequestPermissionsResult] All granted, init DFPI stuff.");
            initInstallFlow();
        } else {
            boolean isNeverAskAgain = PermissionUtils.isNeverAskAgain(this, permissions);
            DebugLog.log("DemoActivator", "[onRequestPermissionsResult] isNeverAskAgain = " + isNeverAskAgain);

            // The settings dialog appears only for code 1 with "Never ask again" set. For example,
            // a denial under code 2 closes the activity even when "Never ask again" is set.
            if( isNeverAskAgain &&
                    1 == requestCode)
            {
                DebugLog.log("DemoActivator", "[onRequestPermissionsResult] User enabled \"Never ask again\", go to Settings dialog.");
                PermissionUtils.showSettingsDialog(this);
            } else {
                DebugLog.log("DemoActivator", "[onRequestPermissionsResult] Not all granted, close app.");
                finish();
            }
        }

        DebugLog.log("DemoActivator", "[onRequestPermissionsResult]---");
    }

    @Override
    public void onStart()
    {
        DebugLog.log("DemoActivator", "[onStart]");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        DebugLog.log("DemoActivator", "[onStop]");
        super.onStop();
        // Because the activity finishes on stop, it never resumes from the background; the next
        // launch starts again from onCreate.
        finish();
    }
    
}
