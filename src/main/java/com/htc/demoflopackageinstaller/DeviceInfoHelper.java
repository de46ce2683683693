/*
 * Collects device identity and location data on each construction and caches it in the private
 * preferences file DEVICEINFOPREFERENCE; every public getter except getLanguage only reads that
 * file. Identity keys come from system properties, TelephonyManager and the network operator, and
 * are written only while still absent, so the first stored value sticks. Latitude and longitude
 * are rewritten whenever a last known location exists. City and country code are rewritten only
 * when a network is connected and the geocoder finds an address. All location reads need both fine
 * and coarse location permission; without it, those keys keep their earlier values.
 */
package com.htc.demoflopackageinstaller;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DeviceInfoHelper
{

	/**
	 * Static and reassigned by every constructor, so all instances share the manager of the most
	 * recently built one.
	 */
	private static TelephonyManager telephonyManager = null;

	private SharedPreferences preferences = null;

	private static LocationManager locationManager = null;

	private Context context = null;

	/**
	 * The fields must be set before collectDeviceInfo runs, since it uses the preferences, the
	 * context and both managers; building an instance therefore always triggers a collection and a
	 * preferences write.
	 */
	public DeviceInfoHelper(Context context)
	{
		Log.d("DFPIDebug.DeviceInfoHelper", "DeviceInfoHelper()");

		this.preferences = context.getSharedPreferences("DEVICEINFOPREFERENCE", Context.MODE_PRIVATE);

		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		this.context = context;

		collectDeviceInfo();

	}

	/**
	 * Geocodes the last known GPS location, or the network provider's when GPS has none, and
	 * returns the first address. Returns null without both location permissions, without any fix,
	 * with no geocoder match, or on an IOException.
	 */
	private Address getAddress()
	{
		Log.d("DFPIDebug.DeviceInfoHelper", "getAddress()");

		Address result = null;

		if (!PermissionUtils.checkSelfPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
			Log.d("DFPIDebug.DeviceInfoHelper", "[getAddress] Need location permissions, return null...");

		}
		else {
			Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (l == null)
			{
				Log.d("DFPIDebug.DeviceInfoHelper", "getLocation from GPS failed");
				l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (l != null)
			{
				Log.d("DFPIDebug.DeviceInfoHelper", "getLocation success");

				double longitude = l.getLongitude();
				double latitude = l.getLatitude();

				Log.d("DFPIDebug.DeviceInfoHelper", "Longitude = " + l.getLongitude());
				Log.d("DFPIDebug.DeviceInfoHelper", "Latitude = " + l.getLatitude());

				// Locale.ENGLISH makes the returned area and country names English whatever the
				// device locale is.
				Geocoder coder = new Geocoder(context, Locale.ENGLISH);
				List<Address> addresses;

				try
				{
					addresses = coder.getFromLocation(latitude, longitude, 1);
					Log.d("DFPIDebug.DeviceInfoHelper", "addresses size = " + addresses.size());

					if (addresses.size() > 0)
					{
						result = addresses.get(0);

						Log.d("DFPIDebug.DeviceInfoHelper", "Street = " + addresses.get(0).getLocality());
						Log.d("DFPIDebug.DeviceInfoHelper", "City = " + addresses.get(0).getAdminArea());
						Log.d("DFPIDebug.DeviceInfoHelper", "country code = " + addresses.get(0).getCountryCode());
						Log.d("DFPIDebug.DeviceInfoHelper", "country name = " + addresses.get(0).getCountryName());
					}

				} catch (IOException e)
				{
					e.printStackTrace();
				}

			}
		}


		return result;
	}

	/**
	 * True only for an active network in the CONNECTED state; a missing ConnectivityManager or no
	 * active network gives false.
	 */
	private boolean isNetworkOK()
	{
		Log.d("DFPIDebug.DeviceInfoHelper", "isNetworkOK()");

		boolean result = false;

		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMgr != null)
		{
			NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

			if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) result = true;
		}

		return result;
	}

	private String getNetworkOperator()
	{
		return telephonyManager.getNetworkOperator();
	}

	/**
	 * Uses the same provider order as getAddress; null here means no permission or no fix, and
	 * collectDeviceInfo then keeps the stored latitude.
	 */
	private String getLastKnownLatitude()
	{
		Log.d("DFPIDebug.DeviceInfoHelper", "getLastKnownLatitude()");

		String lat = null;

		if(! PermissionUtils.checkSelfPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}))
		{
			Log.d("DFPIDebug.DeviceInfoHelper", "[getLastKnownLatitude] Need location permissions, return null...");

		}
		else
		{
			Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (l == null) l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (l != null) lat = String.valueOf(l.getLatitude());
		}


		return lat;
	}

	/**
	 * Queries the providers again rather than reusing the latitude's Location, so the two stored
	 * values can come from different fixes.
	 */
	private String getLastKnownLongitude()
	{
		Log.d("DFPIDebug.DeviceInfoHelper", "getLastKnownLongitude()");

		String log = null;

		if (!PermissionUtils.checkSelfPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
			Log.d("DFPIDebug.DeviceInfoHelper", "[getLastKnownLongitude] Need location permissions, return null...");

		}
		else {
			Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (l == null) l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (l != null) log = String.valueOf(l.getLongitude());
		}

		return log;
	}

	/**
	 * The identity getters return null only when the key was never stored; a failed property read
	 * stores an empty string instead.
	 */
	public String getDeviceMID()
	{
		return preferences.getString("DeviceMID", null);
	}

	public String getDeviceCID()
	{
		return preferences.getString("DeviceCID", null);
	}

	public String getDeviceID()
	{
		return preferences.getString("DeviceID", null);
	}

	public String getDeviceIMEI()
	{
		return preferences.getString("DeviceIMEI", null);
	}

	public String getDeviceMCCMNC()
	{
		return preferences.getString("DeviceMCCMNC", null);
	}

	/**
	 * Missing and empty values both become an empty string with a warning, so callers never
	 * receive null.
	 */
	public String getLongitude()
	{
		String result = preferences.getString("DeviceLog", null);

		if ((result == null) || (result.length() <= 0))
		{
			result = "";
			Log.w("DFPIDebug.DeviceInfoHelper", "getLongitude():No longitude data");
		}

		return result;
	}

	public String getLatitude()
	{
		String result = preferences.getString("DeviceLat", null);

		if ((result == null) || (result.length() <= 0))
		{
			result = "";
			Log.w("DFPIDebug.DeviceInfoHelper", "getLatitude():No latitude data");
		}

		return result;
	}

	/**
	 * Defaults to an empty string, unlike the identity getters, which default to null.
	 */
	public String getCityName()
	{
		return preferences.getString("DeviceCityName", "");
	}

	public String getCountryCode()
	{
		return preferences.getString("DeviceCountryCode", "");
	}

	public String getSKU()
	{
		return preferences.getString("DeviceSKU", null);
	}

	public String getRomVersion()
	{
		return preferences.getString("DeviceRomVer", null);
	}

	/**
	 * Computed from the current default locale, not cached. For Chinese the country is appended,
	 * so zh with TW gives zh_TW, while en with US gives en.
	 */
	public String getLanguage()
	{
		String languageCode = Locale.getDefault().getLanguage();

		if (languageCode.equalsIgnoreCase("zh")) languageCode = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

		return languageCode;
	}

	private void collectDeviceInfo() {

		Log.d("DFPIDebug.DeviceInfoHelper", "collectDeviceInfo()");

		SharedPreferences.Editor editor = preferences.edit();

		Log.d("DFPIDebug.DeviceInfoHelper", "get previous data");

		// These snapshots decide which keys get filled: any non-null stored value, even an empty
		// one, is never replaced.
		String currentDeviceMID = preferences.getString("DeviceMID", null);
		String currentDeviceCID = preferences.getString("DeviceCID", null);
		String currentDeviceID = preferences.getString("DeviceID", null);
		String currentDeviceIMEI = preferences.getString("DeviceIMEI", null);
		String currentDeviceMCCMNC = preferences.getString("DeviceMCCMNC", null);
		String currentDeviceSKU = preferences.getString("DeviceSKU", null);
		String currentDeviceRomVer = preferences.getString("DeviceRomVer", null);

		Log.d("DFPIDebug.DeviceInfoHelper", "compare and set the new data");

		if (currentDeviceRomVer == null) editor.putString("DeviceRomVer", SystemPropertiesUtil.getSystemProperty("ro.build.description", ""));

		if (currentDeviceSKU == null) editor.putString("DeviceSKU", SystemPropertiesUtil.getSystemProperty("ro.aa.mainsku", ""));

		if (currentDeviceID == null) editor.putString("DeviceID", SystemPropertiesUtil.getSystemProperty("ro.serialno", ""));

		// getDeviceId can throw a SecurityException without READ_PHONE_STATE; the key is then left
		// absent and retried on the next construction.
		if (currentDeviceIMEI == null) {
			try
			{
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);					
				editor.putString("DeviceIMEI", telephonyManager.getDeviceId());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.w("DFPIDebug.DeviceInfoHelper", "get device IMEI fail");
			}
		}
		if (currentDeviceMID == null) editor.putString("DeviceMID", SystemPropertiesUtil.getSystemProperty("ro.aa.modelid", ""));

		if (currentDeviceCID == null) editor.putString("DeviceCID", SystemPropertiesUtil.getSystemProperty("ro.cid", ""));

		if (currentDeviceMCCMNC == null) editor.putString("DeviceMCCMNC", getNetworkOperator());

		// Location keys are refreshed on every run, but a null reading leaves the previous value
		// in place.
		String newDeviceLat = getLastKnownLatitude();
		String newDeviceLog = getLastKnownLongitude();

		if (newDeviceLat != null) editor.putString("DeviceLat", newDeviceLat);

		if (newDeviceLog != null) editor.putString("DeviceLog", newDeviceLog);


		// Geocoding needs a network; when offline, the city and country code from an earlier run
		// remain.
		if (isNetworkOK())
		{
			Log.d("DFPIDebug.DeviceInfoHelper", "Get Location inforation from Geocoder");

			Address address = getAddress();

			if (address != null)
			{
				// DeviceCityName holds the address's admin area, the same field getAddress logs as
				// City.
				String newDeviceCityName = address.getAdminArea();
				String newDeviceCountryCode = address.getCountryCode();

				if (newDeviceCityName != null) editor.putString("DeviceCityName", newDeviceCityName);

				if (newDeviceCountryCode != null) editor.putString("DeviceCountryCode", newDeviceCountryCode);
			}

		}

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the getters see the new values immediately.
		editor.apply();
	}
}
