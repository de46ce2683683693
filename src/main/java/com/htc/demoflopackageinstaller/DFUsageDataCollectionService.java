/*
 * Collects usage reports, uploads them once per calendar day, and asks a server for newer demo
 * APKs, all driven by intents handled on the IntentService worker thread. onCreate schedules an
 * hourly alarm whose intent comes back here. Each intent must pass ReceiverSecurityChecker;
 * initComponents then prepares folders, default APK ids and helpers before dispatching to the
 * install, network or video handler. The hourly action runs processReports, which is gated by a
 * stored date code. uploadManager, deviceInfoHelper and uploadInProgress are static and outlive
 * one service instance.
 */
package com.htc.demoflopackageinstaller;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.htc.demoflopackageinstaller.net.DownloadContentService;
import com.htc.demoflopackageinstaller.net.DownloadItem;
import com.htc.demoflopackageinstaller.net.DownloadQueue;
import com.htc.demoflopackageinstaller.net.HttpHelper;
import com.htc.demoflopackageinstaller.net.UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class DFUsageDataCollectionService extends IntentService {
	private final String logTag = "DFPIDebug.DFUsageDataCollectionService";
	private final String reportUploadDateKey = "report_upload_date";
	private final String updateTimeKey =  "demoflo_update_time";
	/**
	 * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). A new install request within this
	 * span of the last recorded install is refused.
	 */
	private final int justInstalledWindowMs = 10*60*1000;
	/**
	 * Static, so the upload queue and its callback survive between service instances, and
	 * initComponents creates it only once.
	 */
	private static UploadManager uploadManager = null;
	private String uploadDir = null;
	private String apkDir = null;
	static DeviceInfoHelper deviceInfoHelper = null;
	private String serialNumber = null;
	private DownloadQueue downloadQueue = null;
	private VideoReportHelper videoReportHelper = null;
	private AlarmManager alarmManager = null;
	/**
	 * prefs is the default preference file, holding the upload date code and the install time.
	 * apkIdPrefs is the "apkid" file, holding "Demo" and "DemoRecovery" ids that default to "0".
	 */
	private SharedPreferences prefs, apkIdPrefs;
	SharedPreferences.Editor prefsEditor;

	public DFUsageDataCollectionService() {
		super("DFUsageDataCollectionService");

	}

	/**
	 * Queues every file in the upload folder that the manager does not already hold, so repeated
	 * hourly runs never queue a file twice. A missing folder or a null listing adds nothing.
	 */
	private void addFilesToUploadList() {
		Log.d(logTag, "addFileToUpList()");
		final File uploadFileDir = new File(uploadDir);
        if (uploadFileDir.exists()) {
            final File[] uploadFilelist = uploadFileDir.listFiles();
			if (uploadFilelist == null) {
				return;
			}
			for(File uploadFile : uploadFilelist) {
				if (!uploadManager.isQueued(uploadFile.getAbsolutePath())) {
					uploadManager.enqueue(uploadFile.getAbsolutePath());
				}
			}
        }
	}

	/**
	 * Set only when processReports starts an upload; a later connectivity event restarts uploading
	 * only while this is true.
	 */
	static boolean uploadInProgress = false;

	/**
	 * The begin action creates the helper on demand. End, interrupt and reset are ignored when no
	 * helper exists. End and interrupt use the name "NONAME" when the VIDEONAME extra is absent.
	 */
	private void handleVideoAction(final Context context, Intent intent) {
		String strAction = intent.getAction();
		Log.d(logTag, "onHandleIntent action" + strAction);
		if (strAction.equals("com.fema.beginvideo")) {
            if (videoReportHelper == null) {
                videoReportHelper = new VideoReportHelper(context);
            }
			videoReportHelper.videoBegin();
		} else if (strAction.equals("com.fema.endvideo")) {
            if (videoReportHelper != null) {
				if (intent.getExtras() != null && intent.getExtras().getString("VIDEONAME") != null)
					videoReportHelper.videoEnd(intent.getExtras().getString("VIDEONAME"));
				else
					videoReportHelper.videoEnd("NONAME");
			}
		} else if (strAction.equals("com.fema.interruptvideo")) {
			if (videoReportHelper != null) {
				if (intent.getExtras() != null && intent.getExtras().getString("VIDEONAME") != null)
					videoReportHelper.videoInterrupt(intent.getExtras().getString("VIDEONAME"));
				else
					videoReportHelper.videoInterrupt("NONAME");
			}
		} else if (strAction.equals("com.fema.resetvideo")) {
            if (videoReportHelper != null) {
                videoReportHelper.videoReset();
            }
        }
	}

	private void handleNetAction(Intent intent) {
		String strAction = intent.getAction();
		Log.d(logTag, "onHandleIntent action = " + strAction);
		if (strAction.equals("com.htc.dfpi.action_net_connect_change")) {
			// A false or absent extra restarts a pending upload, while true stops uploading.
			boolean bConnectionNotEstablished = intent.getBooleanExtra("extra_is_net_connect", false);
			Log.d(logTag, "get bConnectionNotEstablished = " + bConnectionNotEstablished);
			if (!bConnectionNotEstablished) {
				if (uploadManager != null && uploadInProgress) {
					uploadManager.startUpload();
				}
			} else {
				uploadManager.stopUpload();
			}
		} else if (strAction.equals("com.htc.dfpi.action_net_schedule_everyhour")) {
			Log.i(logTag, "ACTION_NET_SCHEDULE_PERHOUR");
			processReports();
		} else if (strAction.equals("com.htc.dfpi.action_net_schedule_cancel")) {
            // alarmManager is set by initPerHourAlarm from onCreate, so it stays null when the
            // security check stopped onCreate. The intent built here has the same action and
            // request code 0 as the registered one, which lets AlarmManager match it.
            if (alarmManager != null) {
				PendingIntent pendingintent = PendingIntent.getService(this.getApplicationContext(), 0,
						new Intent("com.htc.dfpi.action_net_schedule_everyhour"), 0);
				alarmManager.cancel(pendingintent);
            }
        }
	}

	private void handleInstallAction(final Context context, Intent intent) {
		Log.d(logTag, "onHandleIntent action " + intent.getAction());
		// Installs from the apk folder only when checkAndRecordInstallTime allows it.
		if (intent.getAction().equals("com.htc.dfpi.install_demoflo") && checkAndRecordInstallTime()) {
			DemoInstaller.silentInstall(context, "Demo.apk", "com.htc.demoflo", apkDir);
		}
	}

	/**
	 * Returns true only when a ConnectivityManager exists and its active network is CONNECTED; a
	 * connecting state or no active network gives false.
	 */
	private boolean isNetworkOk() {
		Log.d(logTag, "isNetworkOK()");
        final ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = null;
		if (mConnectivity != null) {
			netInfo = mConnectivity.getActiveNetworkInfo();
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Writes the server query to files/temp/query/queryTemp.xml and returns that path, or returns
	 * null on any failure after deleting the partial file. The document is one DeploymentRequest
	 * element carrying device attributes. Its single Application child holds the installed
	 * package's versionName, package name and the stored Demo apk id.
	 */
	private String writeTempQueryXml() {
		Log.d(logTag, "writeTempXmlForQuery()");
		final String demoApkId = apkIdPrefs.getString("Demo", "0");
		final String demoRecoveryApkId = apkIdPrefs.getString("DemoRecovery", "0");
		Log.d(logTag, "Demo.apkid = " + demoApkId + ", DemoRecovery.apkid = " + demoRecoveryApkId);

		final String sDirPath = getFilesDir().getPath() + "/temp/query/";
		final File demoDir = new File(sDirPath);
		if (!demoDir.exists()) {
			demoDir.mkdirs();
		}

		final String sFilePath = getFilesDir().getPath() + "/temp/query/queryTemp.xml";
		final File demoFile = new File(sFilePath);
		// Removing the previous query first means createNewFile always starts from an empty file.
		if (demoFile.exists()) {
			demoFile.delete();
		}
		FileOutputStream output = null;
		try {
			demoFile.createNewFile();
			output = new FileOutputStream(demoFile);
		} catch (final IOException e) {
			Log.w(logTag, "create File failed");
			e.printStackTrace();
			demoFile.delete();
			return null;
		}

		try {
			final String encoding = "UTF-8";
			final String namespaces = "";
			final String deploymentRequestTag = "DeploymentRequest";
			final String applicationTag = "Application";
			Log.d(logTag, "prepare XmlSerializer");
			final XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(output, encoding);
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.startTag(namespaces, deploymentRequestTag);
			// The document is already started at this point, so the partial file is deleted before
			// null is returned.
			if (deviceInfoHelper == null) {
				Log.d(logTag, "DeviceInfoHelper == null");
				demoFile.delete();
				return null;
			}
			serializer.attribute(namespaces, "longitude", deviceInfoHelper.getLongitude());
			serializer.attribute(namespaces, "latitude", deviceInfoHelper.getLatitude());
			serializer.attribute(namespaces, "cityName", deviceInfoHelper.getCityName());
			serializer.attribute(namespaces, "countryCode", deviceInfoHelper.getCountryCode());
			serializer.attribute(namespaces, "mccMnc", deviceInfoHelper.getDeviceMCCMNC());
			serializer.attribute(namespaces, "modelId", deviceInfoHelper.getDeviceMID());
			serializer.attribute(namespaces, "customerId", deviceInfoHelper.getDeviceCID());
			serializer.attribute(namespaces, "deviceId", deviceInfoHelper.getDeviceID());
			serializer.attribute(namespaces, "IMEI", deviceInfoHelper.getDeviceIMEI());
			serializer.attribute(namespaces, "swSku", deviceInfoHelper.getSKU());
			serializer.attribute(namespaces, "romCode", deviceInfoHelper.getRomVersion());
			
			PackageInfo demoPkgInfo;
			try {
				demoPkgInfo = getPackageManager().getPackageInfo("com.htc.demoflo", 0);
			} catch (final PackageManager.NameNotFoundException e) {	// package not installed
				Log.w(logTag, "can't get package info for demoflo");
				e.printStackTrace();
				demoFile.delete();
				return null;
			}
			serializer.startTag(namespaces, applicationTag);
			// The "" + concatenation turns a null versionName into the text "null" instead of
			// passing null to attribute.
			serializer.attribute(namespaces, "packageVersion", "" + demoPkgInfo.versionName);
			serializer.attribute(namespaces, "packageName", demoPkgInfo.packageName);
			serializer.attribute(namespaces, "apkId", demoApkId);
			serializer.endTag(namespaces, applicationTag);
			serializer.endTag(namespaces, deploymentRequestTag);
			serializer.endDocument();
			serializer.flush();
			return sFilePath;
		} catch (Exception e) {
			Log.w(logTag, "writeTempXmlForQuery : " + e);
			demoFile.delete();
			return null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (final IOException e) {
					Log.w(logTag, "close File failed");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects the video report and queues pending files on every hourly run.
	 */
	private void processReports() {
		Log.d(logTag, "processReports");
        if (videoReportHelper != null) {
            videoReportHelper.getReport();
        }
		addFilesToUploadList();
		// Everything below is gated by the date code saved through recordUploadTime. Until that is
		// saved for today, each hourly run repeats the upload start and the server query.
		if (!isReportUploadedToday()) {
			// upload all report files
			Log.d(logTag, "2400, upload start");
            if (uploadManager != null) {
                uploadInProgress = true;
			    uploadManager.startUpload();
            }

			// check demo update
			Log.d(logTag, "2400, query and download");
			if (isNetworkOk()) {
				final List<DownloadItem> vItem = HttpHelper.queryData(writeTempQueryXml());
				if (vItem != null) {
					for (final DownloadItem downloadItem : vItem) {
						// The old Demo.apk is deleted before its replacement is queued, so the new
						// download does not meet the old file at the same path.
						if (downloadItem.getName().equals("Demo")) {
							final File f = new File(apkDir + "Demo.apk");
							if (f.exists()) {	// delete older file
								f.delete();
							}
						}
						downloadQueue.addToQueue(downloadItem);
					}
					downloadQueue.startDownload();
				}
				Log.v(logTag, "2400, check download file on server");
				// Runs even when the query returned no items.
				startDownloadService();
			}
		}
	}

	/**
	 * Called for every handled intent, but each step is guarded by an existence or null check, so
	 * folders, default ids and helpers are created only once. The apk folder is made executable
	 * for all users only when mkdirs creates it here.
	 */
	private void initComponents() {
		uploadDir = getFilesDir().getPath() + "/upload/";
		final File uploadFileDir = new File(uploadDir);
		if (!uploadFileDir.exists()) {
			uploadFileDir.mkdirs();
		}

		apkDir = getFilesDir().getPath() + "/apk/";
		File apkFileDir = new File(apkDir);
		if (!apkFileDir.exists()) {
			if (apkFileDir.mkdirs()) {
				apkFileDir.setExecutable(true, false);
			}
		}

		Log.d(logTag, "write apk id");
		// prepare default apk ids
		apkIdPrefs = getSharedPreferences("apkid", MODE_PRIVATE);
		prefsEditor = apkIdPrefs.edit();
		// Defaults are written only for missing keys, so ids stored earlier are kept.
		if (apkIdPrefs.getString("Demo", null) == null) {
			prefsEditor.putString("Demo", "0");
			prefsEditor.apply();
		}
		if (apkIdPrefs.getString("DemoRecovery", null) == null) {
			prefsEditor.putString("DemoRecovery", "0");
			prefsEditor.apply();
		}

		if (uploadManager == null) {
			Log.d(logTag, "init upload manager");
			uploadManager = new UploadManager(new UploadCallback(this));
		}

		if (downloadQueue == null) {
			Log.d(logTag, "init download manager");
			downloadQueue = new DownloadQueue(apkDir, new UsageDownloadCallback(this));
		}

		if (deviceInfoHelper == null) {
			Log.d(logTag, "init deviceinfo helper");
			deviceInfoHelper = new DeviceInfoHelper(getApplicationContext());
		}

        if (videoReportHelper == null) {
            Log.d(logTag, "init video report helper");
            videoReportHelper = new VideoReportHelper(getApplicationContext());
        }
	}

	/**
	 * Registers a repeating RTC_WAKEUP alarm that sends the hourly action back to this service at
	 * a fixed minute taken from the device serial's hash.
	 */
	private void initPerHourAlarm() {
		int iSN = 0;
		if (serialNumber == null) {
			serialNumber = SystemPropertiesUtil.getSystemProperty("ro.serialno", "");
		}
		iSN = serialNumber.hashCode();
		iSN = Math.abs(iSN);

		Log.d(logTag, "init PerHour Alarm, iSN = " + iSN);

		Calendar c = null;
		Intent intent = null;
		PendingIntent pendingintent = null;
// Repeat every hour at a minute derived from the serial number
		Log.d(logTag, "register mAlarmEveryHour");
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		intent = new Intent("com.htc.dfpi.action_net_schedule_everyhour");
	    pendingintent = PendingIntent.getService(this.getApplicationContext(), 0, intent, 0);
		c = Calendar.getInstance();

		int currentMin = c.get(Calendar.MINUTE);
		c.setTimeInMillis(System.currentTimeMillis());
		// Example: a hash with absolute value 125 gives minute 125 % 60 = 5. At 10:30 the current
		// minute 30 is ≥ 5, so the first alarm is 11:05:00, then it repeats every hour. An equal
		// minute also moves to the next hour.
		c.set(Calendar.MINUTE, iSN%60);
		c.set(Calendar.SECOND, 0);
		if (currentMin >= c.get(Calendar.MINUTE)) {
			// next hour.
			c.add(Calendar.HOUR_OF_DAY, 1);
			Log.d(logTag, "set alarm repeating to next hour");
		}

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
			AlarmManager.INTERVAL_HOUR,
			pendingintent);
		Log.w(logTag, c.get(Calendar.YEAR) + ", " + (c.get(Calendar.MONTH) + 1) + ", " + c.get(Calendar.DAY_OF_MONTH) + ", "
			+ c.get(Calendar.HOUR_OF_DAY) + ", " + c.get(Calendar.MINUTE) + ", " + c.get(Calendar.SECOND));
	}

	/**
	 * Compares today's code with the one saved by recordUploadTime; 0 is read when nothing was
	 * saved, and 0 never equals a real code.
	 */
	private boolean isReportUploadedToday() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Log.i(logTag, reportUploadDateKey + " now:" +  todayDateCode()+" record: " + prefs.getInt(reportUploadDateKey, 0));
		return todayDateCode() == prefs.getInt(reportUploadDateKey, 0);
	}

	final void recordUploadTime() {
		Log.i(logTag, "record uploaded time now, today is " + todayDateCode());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(reportUploadDateKey, todayDateCode());
		editor.apply();
	}

	/**
	 * Example: day 45 gives year × 1000 + 45. Since day-of-year never exceeds 366, each day maps
	 * to its own code, and the codes grow with time.
	 */
	private int todayDateCode() {
		Calendar cal = Calendar.getInstance();
		int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int year =  cal.get(Calendar.YEAR);

		return year*1000+dayOfYear;
	}

	/**
	 * Returns false when an install was recorded at most 600000 ms away from now in either
	 * direction; Math.abs also covers a clock set backwards. Otherwise it returns true, storing
	 * the current time only when apk/Demo.apk exists as a file. Example: recorded at T, now T +
	 * 300000 gives false; now T + 700000 gives true.
	 */
	private boolean checkAndRecordInstallTime() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = Calendar.getInstance().getTime().getTime();

		if (prefs.getLong(updateTimeKey, 0) != 0 &&
			Math.abs(now-prefs.getLong(updateTimeKey, 0)) <= justInstalledWindowMs) {
			// 10 min, just install it, cannot reinstall it again
			Log.v(logTag, "just install it in 10 min");
			return false;
		} else {	// check downloaded file is existed
			File f = new File(apkDir, "Demo.apk");
			if (f.exists() && f.isFile()) {
				Log.v(logTag, "record install time now, set " + updateTimeKey + " as " + now);
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(updateTimeKey, now);
				editor.apply();
			}
			return true;
		}
	}

	/**
	 * Starts DownloadContentService limited to this app's package, and only while a connection is
	 * active.
	 */
	private void startDownloadService() {
		if (isNetworkOk()) {
			Log.d(logTag, "NetworkOK, go download");
			final Intent intent = new Intent(this, DownloadContentService.class);
			intent.setPackage("com.htc.demoflopackageinstaller");
			startService(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On failure the hourly alarm is not registered and alarmManager stays null.
		if (!ReceiverSecurityChecker.isReceiverSecure(this)) {
			Log.d(logTag, "The service Secure checking failed. Stop onCreate.");
			return;
		}

		initPerHourAlarm();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(logTag, "onHandleIntent");

		if (!ReceiverSecurityChecker.isReceiverSecure(this)) {
			Log.d(logTag, "The service Secure checking failed. Stop onHandleIntent.");
			return;
		}

		// Must run before dispatch, because the handlers use apkDir, the preference files and the
		// helpers it sets up.
		initComponents();

		String strAction = intent.getAction();

		// TextUtils.equals accepts a null action, which then matches no branch and is ignored.
		if (TextUtils.equals(strAction, "com.htc.dfpi.install_demoflo")) {
			handleInstallAction(getApplicationContext(), intent);
		} else if (TextUtils.equals(strAction, "com.htc.dfpi.action_net_schedule_everyhour") ||
					TextUtils.equals(strAction, "com.htc.dfpi.action_net_schedule_cancel") ||
					TextUtils.equals(strAction, "com.htc.dfpi.action_net_connect_change")) {
			handleNetAction(intent);
		} else if (TextUtils.equals(strAction, "com.fema.beginvideo") ||
					TextUtils.equals(strAction, "com.fema.endvideo") ||
					TextUtils.equals(strAction, "com.fema.interruptvideo") ||
					TextUtils.equals(strAction, "com.fema.resetvideo")) {
			handleVideoAction(getApplicationContext(), intent);
		}
	}
}
