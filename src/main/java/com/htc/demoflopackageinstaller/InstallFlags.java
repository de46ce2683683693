package com.htc.demoflopackageinstaller;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Install helper over the hidden install API: the hidden PackageManager INSTALL_* constants read
 * by name, and an APK installed through a PackageInstaller session whose result reaches the
 * observer as package name and INSTALL_* return code.
 */
public class InstallFlags
{
	/**
	 * The PackageManager constant of the given name, or 0 when there is none.
	 */
	public static int getFlag(String name)
	{
		try
		{
			return PackageManager.class.getField(name).getInt(null);
		}
		catch (Exception e)
		{
			Log.w("DFPIDebug.InstallFlags", "no install flag " + name);
			return 0;
		}
	}

	/**
	 * Installs the APK file at packageURI. An APK that doesn't parse is answered at once with
	 * INSTALL_FAILED_INVALID_APK; otherwise the observer hears from the session's callback on the
	 * main looper. An I/O failure abandons the session and throws.
	 */
	public static void installPackage(PackageManager pm, Uri packageURI, final IPackageInstallObserver observer,
			int flags, String installerPackageName) throws IOException
	{
		File apkFile = new File(packageURI.getPath());
		PackageInfo info = pm.getPackageArchiveInfo(apkFile.getPath(), 0);
		if (info == null)
		{
			observer.packageInstalled(null, getFlag("INSTALL_FAILED_INVALID_APK"));
			return;
		}
		final String packageName = info.packageName;
		final PackageInstaller installer = pm.getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.installFlags |= flags;
		params.installerPackageName = installerPackageName;
		final int sessionId = installer.createSession(params);

		PackageInstaller.SessionCallback callback = new PackageInstaller.SessionCallback()
		{
			@Override
			public void onCreated(int id) {}

			@Override
			public void onBadgingChanged(int id) {}

			@Override
			public void onActiveChanged(int id, boolean active) {}

			@Override
			public void onProgressChanged(int id, float progress) {}

			@Override
			public void onFinished(int id, boolean success)
			{
				if (id != sessionId) return;
				installer.unregisterSessionCallback(this);
				Log.d("DFPIDebug.InstallFlags", packageName + " session finished, success = " + success);
				observer.packageInstalled(packageName,
						getFlag(success ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_INTERNAL_ERROR"));
			}
		};
		installer.registerSessionCallback(callback, new Handler(Looper.getMainLooper()));

		PackageInstaller.Session session = installer.openSession(sessionId);
		try
		{
			InputStream in = new FileInputStream(apkFile);
			try
			{
				OutputStream out = session.openWrite(packageName, 0, apkFile.length());
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
				}
				session.fsync(out);
				out.close();
			}
			finally
			{
				in.close();
			}
			Context application = ActivityThread.currentApplication();
			Intent statusIntent = new Intent("com.htc.demoflopackageinstaller.INSTALL_STATUS");
			statusIntent.setPackage(application.getPackageName());
			PendingIntent status = PendingIntent.getBroadcast(application, sessionId, statusIntent, PendingIntent.FLAG_IMMUTABLE);
			session.commit(status.getIntentSender());
		}
		catch (IOException e)
		{
			installer.unregisterSessionCallback(callback);
			session.abandon();
			throw e;
		}
		finally
		{
			session.close();
		}
	}
}
