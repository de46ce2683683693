/*
 * Reacts to three system broadcasts and provides the static helpers that report the demo package's
 * install state. When the demo package is removed, it marks the device as not in demo mode, turns
 * on error-report settings, sends the uninstall-finish broadcast and disables this receiver.
 * IIReceiver re-enables it and calls notifyInstallState(true) when the package is reported
 * installed. Time changes start a service in this app, and connectivity changes do the same only
 * while the demo package is installed.
 */
package com.htc.demoflopackageinstaller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class DemoReceiver extends BroadcastReceiver {

    /**
     * Turns on six secure error-report settings. Writing Settings.Secure needs a system-level
     * permission, and any failure here is only logged.
     */
    private static  void setErrorReportSettings( Context context){
        try {
            Settings.Secure.putInt(context.getContentResolver(), "htc_error_report_setting" , 1);
            Settings.Secure.putInt(context.getContentResolver(), "send_htc_error_report" , 1);
            Settings.Secure.putInt(context.getContentResolver(), "htc_error_report_auto_send", 1);
            Settings.Secure.putInt(context.getContentResolver(), "send_htc_application_log",1);
            Settings.Secure.putInt(context.getContentResolver(), "htc_error_report_prefer_network" , 1);
            Settings.Secure.putInt(context.getContentResolver(), "show_htc_application_log" , 1);
        } catch (Exception e) {
            Log.w("DFPIDebug.DemoReceiver", "set flag error");
            e.printStackTrace();
        }
    }

    /**
     * Applies the given enabled state to a component of this app; DONT_KILL_APP keeps the app's
     * process running.
     */
    public static void setComponentEnabled(Context context, Class<?> cls, int state, int flags) {
        ComponentName componentName = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName, state, flags);
    }

    /**
     * Writes the demo flag, then the error-report settings, then sends the finish broadcast only
     * to receivers that hold the named permission.
     */
    public static void notifyInstallState(Context context, boolean isInstalled) {
        Log.d("DFPIDebug.DemoReceiver", "notify Setting install state:" + isInstalled);
        updateDemoFlag(context,isInstalled);
        setErrorReportSettings(context);
        if(isInstalled) {
            context.sendBroadcast(new Intent("com.htc.demoflo.install_finish"), "com.htc.permission.APP_PLATFORM");
        } else {
            context.sendBroadcast(new Intent("com.htc.demoflo.uninstall_finish"), "com.htc.permission.APP_PLATFORM");
        }
    }
    
    /**
     * Stores "1" for true and "0" for false. putString's result is returned, but callers here
     * ignore it.
     */
    private static boolean writeSecureFlag(ContentResolver resolver, String name, boolean isTrue){
        String value;
        if(isTrue){
            value = "1";
        } else {
            value = "0";
        }
        return Settings.Secure.putString(resolver, name, value);
    }

    private static void updateDemoFlag(Context context, boolean isDemo) {
        ContentResolver resolver = context.getContentResolver();
        String name = "htc_is_demo";
        writeSecureFlag(resolver, name, isDemo);
        // Read back only for the log. If the write did not take and the key is absent, the
        // requested value is logged as the default.
        boolean demoFlag = readSecureFlag(context.getContentResolver(), name, isDemo);
        Log.i("DFPIDebug.DemoReceiver", "change demo flag in setting as "+ demoFlag);
    }

    /**
     * An absent key gives defaultValue, and any stored value other than "0" reads as true; for
     * example, "2" is true.
     */
    private static boolean readSecureFlag(ContentResolver resolver, String name, boolean defaultValue){
        String flag = Settings.Secure.getString(resolver, name);
        return (flag != null)? !"0".equals(flag) :defaultValue; 
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("DFPIDebug.DemoReceiver", "onReceiver action:" + action);
        if(TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)) {
            // The removed package's name is the scheme-specific part of the data URI, so
            // "package:a.b" gives "a.b". Other packages are ignored.
            if( intent.getData() != null && TextUtils.equals("com.htc.demoflo", intent.getData().getSchemeSpecificPart())) {
                Log.d("DFPIDebug.DemoReceiver", "DemoFLO was uninstalled, notify Settings");
                notifyInstallState(context, false);
                // Once disabled, this receiver also stops getting time and connectivity broadcasts
                // until IIReceiver enables it again.
                setComponentEnabled(context, DemoReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } else if(TextUtils.equals(Intent.ACTION_TIME_CHANGED, action)){
            Intent i = new Intent("com.fema.resetvideo");
            i.setPackage("com.htc.demoflopackageinstaller");
            context.startService(i);
        } else if (TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, action)){
            if(DemoInstaller.isDemoFloInstalled(context)){
                Intent i = new Intent("com.htc.dfpi.action_net_connect_change");
                i.setPackage("com.htc.demoflopackageinstaller");
                // Forwards the broadcast's EXTRA_NO_CONNECTIVITY value under this key, or false
                // when that extra is absent.
                i.putExtra("extra_is_net_connect",
                            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                context.startService(i);
            }
        }
    }

}
