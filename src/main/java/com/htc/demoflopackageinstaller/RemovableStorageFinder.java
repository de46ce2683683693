package com.htc.demoflopackageinstaller;

import android.content.Context;

import java.io.File;

public class RemovableStorageFinder
{
	/**
	 * Returns the first removable storage directory. An empty result throws a checked Exception
	 * that the signature does not declare.
	 */
	public static File getRemovableStorage(Context context)
	{

		File[] storageDir = null;

		try
		{
			try
			{
				storageDir = com.htc.lib1.a.a.a(context);

				if (storageDir.length < 1) throw new Exception("No removable storage...");
			}
			catch (IllegalArgumentException e)
			{
				throw e;
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}

		return storageDir[0];
	}

	/** Rethrows the given throwable without declaring it as a checked exception. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked at runtime, so the original throwable propagates unchanged.
		throw (T) thrown;
	}
}
