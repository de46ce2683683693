/*
 * Binds to the system UI keyguard service by explicit class name and reaches its hidden interface
 * through reflection, so it can ask the keyguard to run its timeout. The constructor starts the
 * bind. onServiceConnected converts the binder through the interface's Stub.asInterface and then
 * notifies the callback; only after that does requestKeyguardTimeout have a service object to
 * invoke. KeyguardWaitHelper drives one full cycle: start creates the delegate, and on connection
 * it requests the timeout, unbinds and runs its completion Runnable.
 */
package com.htc.demoflopackageinstaller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class KeyguardTouchDelegate
{
	private KeyguardCallback callback;
	private ServiceConnection connection;
	private Context context;
	private Object keyguardService;

	public interface KeyguardCallback
	{
		public void onConnected();
		public void onDisconnected();
	}

	public KeyguardTouchDelegate(Context context, KeyguardCallback callback)
	{
		this.context = context;
		this.callback = callback;
		this.connection = new KeyguardServiceConnection();
		Intent intent = new Intent();

		intent.setClassName("com.android.systemui", "com.android.systemui.keyguard.KeyguardService");

		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns null when the Stub class is absent or reflection fails; the failure is only logged.
	 */
	private Object asKeyguardService(IBinder binder) {
		Object keyguardTmp = null;
		try {

			Class<?> cls = Class.forName("com.android.internal.policy.IKeyguardService$Stub");
			if (cls != null) 
			{
				Method method = cls.getMethod("asInterface", new Class[] { IBinder.class });

				keyguardTmp = method.invoke(null, new Object[] { binder });
			}
		} catch (ClassNotFoundException e) {
			Log.i("KeyguardTouchDelegate", "getService no support");
		} catch (Exception e) {
			Log.i("KeyguardTouchDelegate", "getService e:" + e);
		}

		return keyguardTmp;
	}

	/**
	 * Clearing connection makes repeated calls no-ops.
	 */
	public void unbind()
	{
		if(( connection != null) && (context != null) )
		{
			context.unbindService(connection);
			connection = null;
		}
	}

	/**
	 * Invokes doKeyguardTimeout with a null Bundle on keyguardService. Before connection that
	 * field is null, so invoke throws, and the exception is only logged.
	 */
	public void requestKeyguardTimeout() {
		try {
			Class<?> cls = Class.forName("com.android.internal.policy.IKeyguardService");
			if (cls != null) {
				Method method = cls.getMethod("doKeyguardTimeout", new Class[] {Bundle.class});

				method.invoke(keyguardService, new Object[] { null });

				Log.i("KeyguardTouchDelegate", "doKeyguardTimeout");
			}
		} catch (ClassNotFoundException e) {
			Log.i("KeyguardTouchDelegate", "doKeyguardTimeout no support");
		} catch (Exception e) {
			Log.i("KeyguardTouchDelegate", "doKeyguardTimeout e:" + e);
		}
	}

	private class KeyguardServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			Log.v("KeyguardTouchDelegate", "Connected to keyguard");

			keyguardService = asKeyguardService(binder);

			if (callback != null) {
				callback.onConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			Log.v("KeyguardTouchDelegate", "Disconnected from keyguard");

			keyguardService = null;

			if (callback != null) {
				callback.onDisconnected();
			}
		}
	}

	public static class KeyguardWaitHelper implements KeyguardCallback  {

		private Runnable onDone = null;

		private KeyguardTouchDelegate keyguard;

		private Context context;

		public KeyguardWaitHelper(Context context, Runnable onDone) {
			this.onDone = onDone;

			this.context = context;
		}


		/**
		 * A second start before the connection completes only logs a warning; onConnected clears
		 * keyguard, so start can run again after that.
		 */
		public void start() {
			if (keyguard == null) {
				keyguard = new KeyguardTouchDelegate(context, this);
			} else {
				Log.w("KeyguardTouchDelegate", "already started and not finished");
			}
		}


		@Override
		public void onConnected() {

			if (keyguard != null) {

				keyguard.requestKeyguardTimeout();

				keyguard.unbind();

				keyguard = null;

				if (onDone != null) {
					onDone.run();
				}

			}
		}

		@Override
		public void onDisconnected() {

		}

	}
}
