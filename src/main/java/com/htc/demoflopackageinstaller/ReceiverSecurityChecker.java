/*
 * Returns true only when two package manager checks both pass: the named custom permission is
 * declared by the expected package, and that package runs under the expected shared user ID. A
 * null context, a missing permission or a missing package each give false, and the second check
 * runs only after the first succeeds.
 */
package com.htc.demoflopackageinstaller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;
import android.util.Log;

public class ReceiverSecurityChecker
{
	public static boolean isReceiverSecure(Context context)
	{
		boolean result = false;

		Log.i("DFPIDebug", "receiverSecureChecking+"); 

		if(context == null)
		{
			Log.d("DFPIDebug", "The context is null"); 
		}
		else
		{
			if(checkPermissionPackage(context))
			{
				result = checkSharedUserId(context);
			}
		}

		return result;
	}


	/**
	 * Returns false when the permission is not defined on the device; otherwise it compares the
	 * declaring package name exactly.
	 */
	private static boolean checkPermissionPackage(Context mContext)
	{
		Log.i("DFPIDebug", "checkingPackageName+"); 
		PackageManager manager = mContext.getPackageManager();  
		PermissionInfo permission = null;  

		try
		{  
			permission = manager.getPermissionInfo("com.htc.demoflo.permission.RECEIVE_DEMOFLO_STATE", PackageManager.GET_META_DATA);  
		}
		catch (PackageManager.NameNotFoundException e)
		{  
			e.printStackTrace();  
			return false;  
		}  
		Log.i("DFPIDebug", "The packagename of the RECEIVE_DEMOFLO_STATE permission is [" + permission.packageName + "]");  
		return TextUtils.equals(permission.packageName, "com.htc.demoflo");  
	}
	
	/**
	 * TextUtils.equals treats a null sharedUserId as not matching the expected ID.
	 */
	private static boolean checkSharedUserId(Context mContext)
	{
		boolean result = false;

		Log.i("DFPIDebug", "checkingShareUserId+");
		PackageManager manager = mContext.getPackageManager();  
		PackageInfo demofloPackage = null;
		try
		{  
			demofloPackage = manager.getPackageInfo("com.htc.demoflo", 0);  
		}  
		catch (PackageManager.NameNotFoundException e)
		{  
			e.printStackTrace();  
			return result;
		}
		Log.i("DFPIDebug", "The shareUserId of the DemoFLO is [" + demofloPackage.sharedUserId + "]");  
		result = TextUtils.equals(demofloPackage.sharedUserId, "com.htc.bg.uid.shared"); 

		return result;
	}

}
