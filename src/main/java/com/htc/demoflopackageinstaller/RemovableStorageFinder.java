package com.htc.demoflopackageinstaller;

import android.content.Context;

import java.io.File;

public class RemovableStorageFinder
{
	/**
	 * Returns the first removable storage directory. An empty result throws an Exception.
	 */
	public static File getRemovableStorage(Context context) throws Exception
	{
		File[] storageDir = com.htc.lib1.a.a.a(context);

		if (storageDir.length < 1) throw new Exception("No removable storage...");

		return storageDir[0];
	}
}
