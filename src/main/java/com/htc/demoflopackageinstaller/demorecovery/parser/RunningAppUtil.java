/*
 * Lists packages that have a running process and are neither system apps nor data-preloaded apps,
 * and can force-stop a package. getUserPackages reads the running processes, maps each process
 * name to its package, drops two fixed package names, then keeps the names that pass isUserApp.
 * Hidden platform methods are reached by reflection, and any failure there is printed and treated
 * as false or a no-op.
 */
package com.htc.demoflopackageinstaller.demorecovery.parser;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RunningAppUtil {

		private static List<String> getRunningProcessNames(ActivityManager activityManager) {
			List<String> runningProcessList = new ArrayList<String>();
			List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
	
			for (RunningAppProcessInfo process : processes) {
				String curProcessName = process.processName;
				// strip off app ":xxx" from app name
				int subIndex = curProcessName.indexOf(':');
				// Secondary processes are named package:suffix, so "pkg:remote" becomes "pkg". A
				// package with two processes therefore appears twice in the list.
				if (subIndex != -1) {
					curProcessName = curProcessName.substring(0, subIndex);
				}
				runningProcessList.add(curProcessName);
			}
			
			// removeAll with a singleton drops every occurrence of that name, not just the first.
			runningProcessList.removeAll(Collections.singleton("com.htc.demoflo"));
			runningProcessList.removeAll(Collections.singleton("com.htc.demoflopackageinstaller"));
			return runningProcessList;
		}
	
		public static List<String> getUserPackages(Context context) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pkgManager = context.getPackageManager();
			// Get user apps
			List<String> userPkgNames = new ArrayList<String>();
			List<String> pidNames = RunningAppUtil.getRunningProcessNames(activityManager);
			for (String pidName : pidNames) {
				if (isUserApp(pkgManager, pidName)) {
					userPkgNames.add(pidName);
				}
			}
			
			return userPkgNames;
		}
		
		public static void forceStopApp(Context context, String pkgName) {
			if (context == null) {
				return;
			}
			ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (actMgr != null) {
				try {
					// forceStopPackage is looked up at run time. If the lookup or the invocation
					// throws, the exception is printed and nothing else happens.
					Method forceStopPackage = actMgr.getClass().getMethod("forceStopPackage", String.class);
					forceStopPackage.invoke(actMgr, pkgName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		static boolean isDataPreload(ApplicationInfo appInfo) {
			boolean isDataPreloadApp = false;
			try {
				isDataPreloadApp = (Boolean) ApplicationInfo.class.getMethod("isDataPreloadApp", ApplicationInfo.class).invoke(null, appInfo);
			} catch(NoSuchMethodError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isDataPreloadApp;
		}
	
		private static boolean isUserApp(PackageManager packageManager, String aPkgName) {
			boolean isUserApp = false;
			try {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(aPkgName, 0);
				int flags = appInfo.flags;
				// A package counts as a user app only if FLAG_SYSTEM is clear and the data-preload
				// check returns false. A name that is not installed gives false.
				if ((flags & (ApplicationInfo.FLAG_SYSTEM)) <= 0) {
				    isUserApp = !isDataPreload(appInfo);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			return isUserApp;
		}	
}
