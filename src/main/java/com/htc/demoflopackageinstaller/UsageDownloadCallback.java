/*
 * Download listener that records, in the service's preferences editor, the apk id of each finished
 * file named Demo or DemoRecovery, keyed by that name; other names and the all-done event are only
 * logged.
 */
package com.htc.demoflopackageinstaller;

import android.util.Log;

import com.htc.demoflopackageinstaller.net.DownloadListener;

class UsageDownloadCallback implements DownloadListener
{
	final DFUsageDataCollectionService service;

	UsageDownloadCallback(DFUsageDataCollectionService service)
	{
		this.service = service;
	}

	@Override
	public void onDone()
	{
		Log.d("DFPIDebug.DFUsageDataCollectionService", "IDownloadCallback.allDownloadDone()");
	}

	@Override
	public void onFileReady(String filepath, String apkid, String name)
	{
		Log.d("DFPIDebug.DFUsageDataCollectionService", "IDownloadCallback.downloadDone()");
		Log.d("DFPIDebug.DFUsageDataCollectionService", "file path is " + filepath + ", apk id = " + apkid + "apk name = " + name);

		// The whole update is skipped while the service has no editor, and name must be non-null
		// or equals throws.
		if (service.prefsEditor != null)
		{
			if (name.equals("Demo"))
			{
				/** Record the apk id in the preferences**/
				service.prefsEditor.putString("Demo", apkid);
				service.prefsEditor.apply();
			}
			else if (name.equals("DemoRecovery"))
			{
				/** Record the apk id in the preferences**/
				service.prefsEditor.putString("DemoRecovery", apkid);
				service.prefsEditor.apply();
			}
		}
	}

}
