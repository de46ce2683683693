/*
 * Reads an Android system property by reflection on the hidden
 * android.os.SystemProperties.get(name, def); any reflection failure is logged and yields an empty
 * string, not def.
 */
package com.htc.demoflopackageinstaller;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertiesUtil
{
	public static String getSystemProperty(String name, String def)
	{
		String value = "";
		
		try{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", new Class[]{String.class, String.class});
			value = (String)(get.invoke(c, new Object[]{name, def}));
			Log.i("DFPIDebug.SystemPropertiesUtil", "value = " + value);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.w("DFPIDebug.SystemPropertiesUtil", "get device serial number fail");
			value = "";
		}

		return value;
	}
}
