/*
 * Asks a server which content files this device should have, then downloads the out-of-date ones
 * one at a time through the system download manager. onStartCommand checks storage and model id
 * and starts a RequestThread. That thread writes a request XML, fetches the item list, drops items
 * whose stored version is not older, and starts a DownloadThread for index 0. Each completion
 * reaches DownloadCompleteReceiver, which records the version and starts the next DownloadThread
 * until the list runs out. fileList, downloadId and the static downloadIndex are shared by these
 * threads and the receiver, and toasts go through UiHandler.
 */
package com.htc.demoflopackageinstaller.net;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.htc.demoflopackageinstaller.R;
import com.htc.demoflopackageinstaller.DeviceInfoHelper;
import com.htc.demoflopackageinstaller.SystemPropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class DownloadContentService extends Service {

    private static final int TOAST_ALL_FILES_DOWNLOADED = 1001;
    private static final int DOWNLOADING = 1002;
    private static final int TOAST_NO_SD_CARD = 1003;
    private static final int TOAST_NO_MID = 1004;

    /**
     * Posts toasts on the main looper so worker threads can request them by message code. It holds
     * the service only weakly, so a message that arrives after the service is gone is logged
     * instead of shown.
     */
    static class UiHandler extends Handler {

        private final WeakReference<DownloadContentService> serviceRef;

        UiHandler(DownloadContentService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<DownloadContentService>(service);
        }
        public void handleMessage(Message msg) {
            DownloadContentService contentService = serviceRef.get();
            if(contentService != null) {
                switch(msg.what) {
                    case TOAST_ALL_FILES_DOWNLOADED:
                        contentService.showToast(R.string.toast_all_files_exist, Toast.LENGTH_LONG);
                        break;
                    case DOWNLOADING:
                        contentService.showToast(R.string.va_downloading, Toast.LENGTH_LONG);
                        break;
                    case TOAST_NO_SD_CARD:
                        contentService.showToast(R.string.common_string_no_SD_card, Toast.LENGTH_LONG);
                        break;
                    case TOAST_NO_MID:
                        contentService.showToast(R.string.toast_no_mid, Toast.LENGTH_LONG);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            } else {
                Log.e("DFPIDebug.DownloadContentService", "reference to outer service is null");
            }
        }

    }
    
    // Declare member
    private DownloadManager downloadManager = null;
    private DownloadManager.Request downloadRequest = null;
    private String destPrefix = "file://";
    DownloadThread downloadThread = null;
    RequestThread requestThread = null;

    /**
     * Items still to process. RequestThread sets this from the server reply, and downloadIndex
     * selects the current item.
     */
    List<ContentItem> fileList = null;
    /**
     * Id of the most recently enqueued request; the receiver compares each completion against it.
     */
    long downloadId;
    /**
     * Static, so the receiver reaches it through the class name and it outlives a service
     * instance. initDownload, onStartCommand and RequestThread each reset it to 0.
     */
    static int downloadIndex ;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    
    /**
     * Static and shared across service instances.
     */
    private static UiHandler uiHandler;

    public void initDownload() {
        downloadIndex = 0;
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        // Recreated when missing or when its weak reference points at a different service, so
        // toasts go to the live instance.
        if(uiHandler == null || uiHandler.serviceRef.get() != this) {
            uiHandler = new UiHandler(this);
        }

        // Register broadcast receive
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered once per service instance here and unregistered in stopDownloadService.
        registerReceiver(receiver, filter);
    }


    private void showToast(int msgId, int duration) {
        Toast.makeText(this, msgId, duration).show();
    }

    /**
     * Built with this service, so the receiver reads and writes this instance's fileList,
     * downloadId and threads.
     */
    BroadcastReceiver receiver = new DownloadCompleteReceiver(this);

    // Inherit function
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDownload();
    }

    /*
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent makes the service stop itself instead of starting a request.
    	if(intent != null)
    	{
    	    Log.d("DFPIDebug.DownloadContentService", "onStart");
            downloadIndex = 0;
	        // Creates the Download folder on external storage when it is missing; this happens
	        // before the storage check.
	        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/");
	        if (!folder.exists()) {
	            folder.mkdirs();
	        }
	        // Short-circuit order means only the storage toast appears when both checks fail. Each
	        // check posts its own toast when it fails.
	        if (isSdCardMounted() && hasModelId()) {
                Log.d("DFPIDebug.DownloadContentService", "start request and download action");
		    
		        if (requestThread == null) {
		            requestThread = new RequestThread();
		            Log.i("DFPIDebug.DownloadContentService", "new Request thread");
		        }
		    
		        // A Thread can be started only once. A NEW thread is started, a TERMINATED one is
		        // replaced by a fresh RequestThread, and a running one is left alone, so a
		        // repeated start command does not launch a parallel query.
		        if (getRequestThreadState() == Thread.State.NEW) {
	                try {
	                    Log.i("DFPIDebug.DownloadContentService", "start Request thread in new case");
	                    requestThread.start();
	                } catch (Exception exception) {
	                    Log.i("DFPIDebug.DownloadContentService", "start Request thread fail:");
	                    exception.printStackTrace();
	                }
	            } else if (getRequestThreadState() == Thread.State.TERMINATED) {
	                requestThread = new RequestThread();
	                try {
	                    Log.i("DFPIDebug.DownloadContentService", "start Request thread in terminated case");
	                    requestThread.start();
	                } catch (Exception exception) {
	                    Log.i("DFPIDebug.DownloadContentService", "start Request thread fail:");
	                    exception.printStackTrace();
	                }
	            } else {
	                Log.i("DFPIDebug.DownloadContentService", "start Request thread in other case");
	            }
	        }
		}
        else {
            Log.d("DFPIDebug.DownloadContentService", "stopDownloadService");
            stopDownloadService();
        }
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // its process is killed.
        return START_REDELIVER_INTENT;
    }


    /**
     * Removes each item whose file exists and whose stored version string is not older than the
     * server's lastMod. The comparison is lexicographic String.compareTo: stored "5" against
     * lastMod "4" is positive, so the item is dropped, while stored "4" against "5" keeps it. An
     * item whose file is missing is kept whatever version is stored.
     */
    private void removeUpToDateFiles()
    {
        Log.d("DFPIDebug.DownloadContentService", "checkFileVersion");
        prefs = getSharedPreferences("DFPI_DOWNLOAD_CONTENT", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        for (int i = 0; i < fileList.size(); i++) {
            ContentItem item = fileList.get(i);
            File tmpFile = new File(item.getFilePath());
            Log.d("DFPIDebug.DownloadContentService", "checkFileVersion item.getLastMod() = " + item.getLastMod());

            String versionToCompare = prefs.getString(item.getFileName(), "");
            if (tmpFile.exists() && (versionToCompare.compareTo(item.getLastMod()) >= 0)) {
                Log.d("DFPIDebug.DownloadContentService", "download version is the same or older, remove:" + item.getFileName());
                fileList.remove(item);
                // Stepping i back keeps it on the element that shifted into the removed slot, so
                // no item is skipped.
                i--;
            }
        }
    }
    
    /**
     * Requires requestThread to be non-null; onStartCommand assigns it before calling this.
     */
    private Thread.State getRequestThreadState()
    {
        Log.v("DFPIDebug.DownloadContentService", "getThreadState = " + requestThread.getState());
        return requestThread.getState();
    }

	/**
	 * Sends the install action to this app's own package once every item has been handled.
	 */
	final void startGameInstall() {
        Intent intent = new Intent("com.htc.demoflo.install_games");
        intent.setPackage("com.htc.demoflopackageinstaller");
        startService(intent);
    }

    /**
     * Unregisters the completion receiver and stops the service. The receiver calls it after the
     * last item, and onStartCommand calls it on a null intent.
     */
    final void stopDownloadService() {
        if (receiver != null) {
            Log.i("DFPIDebug.DownloadContentService", "unregisterReceiver!!");
            unregisterReceiver(receiver);
        }
        stopSelf();
    }

    /**
     * Asks the media scanner to scan the external storage root URI after the last download.
     */
    final void scanDownloadFolder(){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.parse("file://"+ Environment.getExternalStorageDirectory());
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Records the item's lastMod under its file name for removeUpToDateFiles on the next run;
     * apply writes asynchronously.
     */
    final void saveDownloadedVersion(int downloadIndex) {
        String fileName;
        String lastVersion;

        if (fileList != null) {
            prefs = getSharedPreferences("DFPI_DOWNLOAD_CONTENT", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            fileName = fileList.get(downloadIndex).getFileName();
            lastVersion = fileList.get(downloadIndex).getLastMod();
            prefsEditor.putString(fileName, lastVersion);
            prefsEditor.apply();	// one after one, in main thread, it's good to use apply instead of commit.
        }
    }

    private boolean isSdCardMounted() {
        boolean rst = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!rst) {
            // error handling //
            uiHandler.sendEmptyMessage(TOAST_NO_SD_CARD);
        }
        return rst;
    }

    private boolean hasModelId() {
        // An empty or missing property counts as no model id, which keeps the request from
        // starting.
        boolean rst = !"".equals(SystemPropertiesUtil.getSystemProperty("ro.aa.modelid", ""));
        if (!rst) {
            // error handling //
            uiHandler.sendEmptyMessage(TOAST_NO_MID);
        }
        return rst;
    }

    /**
     * Enqueues only the item at downloadIndex and returns. Completion is reported to
     * DownloadCompleteReceiver, which starts the next DownloadThread.
     */
    class DownloadThread extends Thread
    {
        public void run()
        {
            if(fileList != null)
            {
                try {
                    ContentItem item = fileList.get(downloadIndex);
                    File downloadFile = new File(item.getFilePath());
                    // Any old file at the target path is deleted before the request is made.
                    if(downloadFile.exists()){
                        downloadFile.delete();
                    }

                    downloadRequest = new DownloadManager.Request(Uri.parse(item.getUrl()));
                    downloadRequest.setDestinationUri(Uri.parse(destPrefix + item.getFilePath()));

                    // The returned id overwrites downloadId, so only this latest request is
                    // recognised on completion.
                    downloadId = downloadManager.enqueue(downloadRequest);

                    Log.v("DFPIDebug.DownloadContentService", "add to download list: " + item.getUrl() + " id: " + downloadId);
                } catch (Exception e) {
                    // After an exception here nothing is enqueued, so no completion arrives and no
                    // next item starts.
                    Log.e("DFPIDebug.DownloadContentService", "Exception:");
                    e.printStackTrace();
                }
            }
            return;
        }
    }

    private class RequestThread extends Thread
    {
        /**
         * Builds requestTemp.xml under the app's files dir and returns its path. It returns null
         * if the file cannot be created or written, and deletes a partial file in that case.
         */
        private String writeRequestXml() {
            Log.d("DFPIDebug.DownloadContentService.RequestThread", "writeTempXmlForQuery()");

            String filePath = getFilesDir().getPath() + "/temp/query/";
            File locateFolder = new File(filePath);
            if (!locateFolder.exists()) {
                locateFolder.mkdirs();
            }
            String fileName = getFilesDir().getPath() + "/temp/query/requestTemp.xml";
            File fileToCreate = new File(fileName);
            if (fileToCreate.exists()) {
                fileToCreate.delete();
            }
            FileOutputStream outputStream = null;
            try {
                fileToCreate.createNewFile();
                outputStream = new FileOutputStream(fileToCreate);
            } catch (IOException e) {
                Log.w("DFPIDebug.DownloadContentService.RequestThread", "create File failed");
                e.printStackTrace();
                fileToCreate.delete();
                return null;
            }

            // Step. 1 : prepare XmlSerializer
            Log.d("DFPIDebug.DownloadContentService.RequestThread", "prepare XmlSerializer");
            XmlSerializer requestXml = Xml.newSerializer();
            DeviceInfoHelper deviceInfo = new DeviceInfoHelper(getApplicationContext());
            try {
                // Step. 2 : build the Xml
                requestXml.setOutput(outputStream, "UTF-8");
                // The root element carries device identity and location as attributes, followed by
                // a Video element for the device language.
                requestXml.startDocument(null, true);
                requestXml.startTag("", "ResourceRequest");
                requestXml.attribute("", "swSku", deviceInfo.getSKU());
                requestXml.attribute("", "romCode", deviceInfo.getRomVersion());
                requestXml.attribute("", "deviceId", deviceInfo.getDeviceID());
                requestXml.attribute("", "customerId", deviceInfo.getDeviceCID());
                requestXml.attribute("", "modelId", deviceInfo.getDeviceMID());
                requestXml.attribute("", "mccMnc", deviceInfo.getDeviceMCCMNC());
                requestXml.attribute("", "countryCode", deviceInfo.getCountryCode());
                requestXml.attribute("", "cityName", deviceInfo.getCityName());
                requestXml.attribute("", "latitude", deviceInfo.getLatitude());
                requestXml.attribute("", "longitude", deviceInfo.getLongitude());
                requestXml.attribute("", "demoContent", "true");
                requestXml.startTag("", "Video");
                requestXml.attribute("", "locale", deviceInfo.getLanguage());
                requestXml.endTag("", "Video");

                // A second Video element asks for English too, unless the device language is
                // already English. For example, language "de" yields locales "de" and "en", while
                // "EN" yields only "EN".
                if (!deviceInfo.getLanguage().equalsIgnoreCase("en")) {
                    requestXml.startTag("", "Video");
                    requestXml.attribute("", "locale", "en");
                    requestXml.endTag("", "Video");
                }
                requestXml.endTag("", "ResourceRequest");
                requestXml.endDocument();
                requestXml.flush();
            } catch (Exception exception) {
                Log.w("DFPIDebug.DownloadContentService.RequestThread", "writeTempXmlForRequest : " + exception);
                exception.printStackTrace();
                fileToCreate.delete();
                return null;
            } finally {
                try {
                    // The stream is closed on both the success and failure paths; a close error is
                    // only logged.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    Log.w("DFPIDebug.DownloadContentService.RequestThread", "close File failed");
                    e.printStackTrace();
                }
            }
            return fileName;
        }

        @Override
        public void run() {
            // 1. write request.xml to temp folder
            Log.d("DFPIDebug.DownloadContentService.RequestThread", "RequestThread");
            // The path is null when writing failed and is passed to HttpHelper.requestData either
            // way.
            String queryXmlPath = writeRequestXml();
            // 2. send info to sever and get url list to download...
            fileList = HttpHelper.requestData(queryXmlPath);

            // 3. drop files that are already up to date
            if (fileList != null) {
                // Filtering changes fileList in place, so the size check below sees only the items
                // still to download.
                removeUpToDateFiles();
                // if all files are up to date, don't download
                if(fileList.size() > 0)
                {
                    // Reset again so the first DownloadThread reads item 0 of the filtered list.
                    downloadIndex = 0;

                    downloadThread = new DownloadThread();
                    downloadThread.start();
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(DOWNLOADING);
                    }
                }
                else
                {
                    Log.i("DFPIDebug.DownloadContentService.RequestThread", "RequestThread: all file is last version, no need download");
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(TOAST_ALL_FILES_DOWNLOADED);
                    }
                }
            } else {
                Log.d("DFPIDebug.DownloadContentService.RequestThread", "Request fail, didn't get URL from server");
            }
        }
    }
}
