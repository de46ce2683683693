package com.htc.demoflopackageinstaller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * A helper class that assist to read shared user id from apk file.
 */
public class ApkSharedUserIdReader
{
	/**
	 * An helper function to get shared user id of given apk file.
	 * @param context Context of client application
	 * @param path the directory path of apk file
	 * @param apkfile indicate apk file
	 * @return shared user id of the apk, or empty string if the apk cannot be read
	 */
	public static String getSharedUserId(Context context, String path, String apkfile)
	{
		String result = "";
		
		// Path and file name are joined without a separator, so the path must end with one, e.g.
		// "/data/" + "x.apk".
		Log.i("DFPI", "File = " + path + apkfile);
		PackageInfo packageInfo = null;

		if (context != null && path != null && apkfile != null)
		{
			packageInfo = context.getPackageManager().getPackageArchiveInfo(path + apkfile, 0);
			
			if(packageInfo != null)
			{
				Log.i("DFPI", "SharedID from PackageArchive is " + packageInfo.sharedUserId);
				// This is null when the apk declares no shared user id. The result is an empty
				// string only when the apk cannot be parsed.
				result = packageInfo.sharedUserId;
			}
		}
		
		return result;	
	}
}
