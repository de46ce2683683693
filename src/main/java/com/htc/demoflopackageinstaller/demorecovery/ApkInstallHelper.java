/*
 * Static helpers that install APKs and remove user-installed packages through PackageManager,
 * reaching hidden framework methods through InstallFlags or through reflection.
 * uninstallAllDownloaded selects packages that are not system apps, not data-preload apps and not
 * in the protected set, and asks for each one to be deleted. UninstallObserver starts
 * GamesInstallService once the pending flag has been raised. The two static fields are shared
 * between the calling thread and the binder callbacks, so the context is stored before any delete
 * request is sent.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.htc.demoflopackageinstaller.InstallFlags;
import com.htc.demoflopackageinstaller.SystemPropertiesUtil;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ApkInstallHelper 
{
	static void startGamesInstallService(Context context)
	{
		Log.d("DemoRecovery.ApkInstallHelper", "nofify recovery install apk in /Download/"); 
		final Intent loadingService = new Intent(context, GamesInstallService.class);
		loadingService.setPackage("com.htc.demoflopackageinstaller");
		context.startService(loadingService);
	}
	
	static void installApk(Context context, Uri packageURI, String apkName, InstallCallback callback) 
	{
		Log.d("DemoRecovery.ApkInstallHelper", "installApk"); 
		
		if (context == null) 
		{
			Log.e("DemoRecovery.ApkInstallHelper", "invalid context");
			return;
		}

		try 
		{
			//install new apk
			PackageManager pm = context.getPackageManager();
			
			// Both locals read the same flag, so the replace test below passes whenever that
			// flag's value is nonzero.
			final int installFlags = InstallFlags.getFlag("INSTALL_REPLACE_EXISTING");
			final int INSTALL_REPLACE_EXISTING = InstallFlags.getFlag("INSTALL_REPLACE_EXISTING");
			if ((installFlags & INSTALL_REPLACE_EXISTING) != 0)
				Log.d("DemoRecovery.ApkInstallHelper", "replacing package: " + apkName);
			
			// The observer receives the result code; only a successful install of the lock-screen
			// demo package reaches the callback.
			InstallFlags.installPackage(pm, packageURI,
					new ApkInstallHelper.InstallObserver(callback), installFlags, "HTCInstaller");
		} 
		catch (Exception e) 
		{
			Log.e("DemoRecovery.ApkInstallHelper", "Install " + apkName + " failed" );
		}
	}
	
	static void uninstallPackage(Context context, String packageName) {
		
		Log.d("DemoRecovery.ApkInstallHelper", "start uninstall:" + packageName);
		
		if (context == null) 
		{
			Log.e("DemoRecovery.ApkInstallHelper", "invalid context");
			return;
		}
		// Stored for UninstallObserver, which has no context of its own and needs one to start the
		// games service.
		currentContext = context;
		try 
		{
			PackageManager pm = context.getPackageManager();
			Class pmClass = pm.getClass();
			// deletePackage is looked up by reflection with its observer and flags signature; the
			// call passes flags of 0.
			Method delete = pmClass.getMethod("deletePackage", 
					String.class, IPackageDeleteObserver.class, int.class );
			delete.invoke(pm, packageName, new UninstallObserver(), 0);
		} 
		catch ( NoSuchMethodError e )
		{
			Log.w("DemoRecovery.ApkInstallHelper", "Uninstall " + packageName + " failed" );
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			Log.w("DemoRecovery.ApkInstallHelper", "Uninstall " + packageName + " failed" );
			e.printStackTrace();
		}
	}
	
	static void uninstallAllDownloaded(Context context, Set<String> protectedList){
		Log.d("DemoRecovery.ApkInstallHelper", "uninstall All Download AP" );
		CharSequence[] packagesNames = getNonSystemPackageNames(context, protectedList);
		// With nothing to remove, no delete callback will ever arrive, so the games install starts
		// straight away and the flag is cleared.
		if (packagesNames.length <= 0){
			//don't need to do uninstall, just install games apk
			uninstallInProgress = false;
			startGamesInstallService(context);
		}else{
			for (int i = 0; i < packagesNames.length; ++i)
			{
				// The flag is raised just before the last delete request, so the next delete
				// result that arrives after this point clears it and starts the service once.
				if (i == (packagesNames.length - 1)){
					//be ready to install games apk when last apk be uninstall.
					uninstallInProgress = true;
				}
				uninstallPackage(context, packagesNames[i].toString());
			}
		}
	}
	
	public static boolean isTestBuild()
	{
		final String tag = SystemPropertiesUtil.getSystemProperty("ro.build.tags", "test");
		// A tag beginning with "test" marks a test build, and "test" is also the default value
		// passed in.
		return tag.startsWith("test");
	}
	static boolean isPreloadApp(ApplicationInfo info)
	{
		boolean ret = false;
		try 
        {
            Class<?> cAppInfo = ApplicationInfo.class;
          
            // isDataPreloadApp is invoked as a static method, which is why the target object is
            // null.
            Method mDataPreloadApp = cAppInfo.getMethod("isDataPreloadApp", new Class[]{ApplicationInfo.class});
            Object oRet = mDataPreloadApp.invoke(null, info);

            ret = (Boolean)oRet;
        }
        catch(NoSuchMethodError e)
        {
        	e.printStackTrace();
        	
        	Log.w("DemoRecovery.ApkInstallHelper", e.getCause());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.w("DemoRecovery.ApkInstallHelper", e.getCause());
        }
		
		// If the lookup or the call fails, the result stays false, and the app is treated as
		// removable.
		return ret;
	}
	static CharSequence[] getNonSystemPackageNames(Context context, Set<String> protectedList)
	{
		PackageManager pManager = context.getPackageManager();
		List<?> packagesInfo = pManager.getInstalledApplications(0);
		int count = 0;
		List<CharSequence> packageList = new LinkedList<CharSequence>();
		for (Object o : packagesInfo) 
		{
			ApplicationInfo appInfo = (ApplicationInfo) o;
			// FLAG_SYSTEM is a single bit, so the masked value is either 0 or that bit. For
			// example, flags 0 passes this test, while any flags value with the system bit set
			// fails it.
			if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) && !isPreloadApp(appInfo) && !protectedList.contains(appInfo.packageName))
			{
				packageList.add(appInfo.packageName);
				count++;
			}
		}
		// count tracks packageList.size(), so the array is filled exactly by toArray.
		CharSequence []packages = new CharSequence[count];
		packageList.toArray(packages);
		return packages;
	}
	static private Context currentContext = null;
	/**
	 * Raised by uninstallAllDownloaded and cleared by whichever delete callback or empty-list path
	 * runs first.
	 */
	static private boolean uninstallInProgress = false;
	private static class InstallObserver extends IPackageInstallObserver.Stub 
	{
		private InstallCallback callback = null;
		
		public InstallObserver(InstallCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void packageInstalled(String pkgName, int returnCode) 
		{
			// Results that are not success are logged only when the package name is null; other
			// failures pass silently.
			if (returnCode == InstallFlags.getFlag("INSTALL_SUCCEEDED"))
			{
				Log.d("DemoRecovery.ApkInstallHelper", pkgName + " Install Successfull");
				
				// Only this package triggers the lock-screen demo callback, and a null callback is
				// allowed.
				if (pkgName.equals("com.htc.idlescreen.demo"))
				{
					if (callback != null) callback.startLockScreenDemo();
				}
			}
			else if (pkgName == null)
			{
				Log.d("DemoRecovery.ApkInstallHelper", "PackageName is null. return code = " + returnCode);
			}
		}
	}
	
	static class UninstallObserver extends IPackageDeleteObserver.Stub
	{
		@Override
		public void packageDeleted(String packageName, int returnCode)
		{
			Log.i("DemoRecovery.ApkInstallHelper", "Finish Remove: " + packageName + " return Code: " + returnCode);
			// Runs whatever the return code is, so a failed deletion still starts the games
			// install.
			if (uninstallInProgress){
				//games apk install(uninstallAllDownloaded)
				uninstallInProgress = false;
				startGamesInstallService(currentContext);
			}
		}
	}

}
