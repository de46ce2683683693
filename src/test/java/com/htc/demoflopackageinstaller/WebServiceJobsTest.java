package com.htc.demoflopackageinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.htc.demoflopackageinstaller.net.DownloadContentService;
import com.htc.demoflopackageinstaller.net.DownloadItem;
import com.htc.demoflopackageinstaller.net.ContentItem;
import com.htc.demoflopackageinstaller.net.DownloadListener;
import com.htc.demoflopackageinstaller.net.DownloadQueue;
import com.htc.demoflopackageinstaller.net.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webservice.ContentWebService;

@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest {
    private final Context app = Device.app();
    private File content;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Device.newProcess();
        Device.installDemoPackage();
        shadowOf(Device.app()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        // The uploaded report must carry this id as its IMEI attribute, as
        // hourlyReportUploadsOncePerDayAndDownloadsUpdates checks.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // A new temp directory per test serves as the web root; ContentWebService stores uploaded
        // reports under its reports folder.
        content = Files.createTempDirectory("content").toFile();
    }

    @After
    public void stopServer() {
        // stop(0) releases port 80 at once so the next test can bind it; server stays null in
        // tests that start none.
        if (server != null) server.stop(0);
    }

    private void startWebService() throws Exception {
        server = ContentWebService.start(content, 80);
    }

    /** A service that fails every request, counting those to the path. */
    private AtomicInteger startFailingService(String path) throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            // Only requests under the given path are counted, so calls to other endpoints fail
            // without raising the count.
            if (exchange.getRequestURI().getPath().startsWith(path)) requests.incrementAndGet();
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        return requests;
    }

    /** A service that answers every request with the reply, each once the latch is open. */
    private void startAnsweringService(String reply, CountDownLatch open) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            try {
                // Each request blocks until the latch opens; a latch of zero answers at once. An
                // interrupt is re-flagged and the reply is still sent.
                open.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private Intent usage(String action) {
        // Limiting the intent to this app's package lets it reach the app's own service.
        return new Intent(action).setPackage(app.getPackageName());
    }

    private File[] files(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing directory, so a folder not yet created counts as
        // empty.
        return files == null ? new File[0] : files;
    }

    /**
     * The 5 ms pauses keep the begin and end timestamps apart, so each play has a nonzero span.
     */
    private void playVideo(String name) throws Exception {
        Device.startService(usage("com.fema.beginvideo"));
        Thread.sleep(5);
        Device.startService(usage("com.fema.endvideo").putExtra("VIDEONAME", name));
        Thread.sleep(5);
    }

    @Test
    public void reportStartSetsHourlyAlarmAndEndStopsService() throws Exception {
        ShadowSystemProperties.override("ro.serialno", "FA6A1234567");
        Device.broadcast(new Intent("com.fema.startreport"));
        Device.startNextService();

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The repeat interval of 3600000 ms is one hour.
        assertEquals(3600000, alarm.interval);
        java.util.Calendar trigger = java.util.Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        // The trigger minute comes from the serial number: the absolute value of its hashCode
        // modulo 60, which spreads devices over the hour.
        assertEquals(Math.abs("FA6A1234567".hashCode()) % 60, trigger.get(java.util.Calendar.MINUTE));
        assertEquals("com.htc.dfpi.action_net_schedule_everyhour", shadowOf(alarm.operation).getSavedIntent().getAction());

        // The cancel action removes the hourly alarm again.
        Device.startService(usage("com.htc.dfpi.action_net_schedule_cancel"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        Device.broadcast(new Intent("com.fema.endreport"));
        assertEquals(DFUsageDataCollectionService.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void videoEventsWriteOneRecordEach() throws Exception {
        File records = new File(app.getFilesDir(), "temp/videoReport");
        Device.startService(usage("com.fema.endvideo").putExtra("VIDEONAME", "intro"));
        // An end with no stored begin time writes no record.
        assertEquals("an end without a begin writes nothing", 0, files(records).length);

        playVideo("intro");
        Device.startService(usage("com.fema.beginvideo"));
        String begin = app.getSharedPreferences("VIDEOPLAYPREFERENCE", 0).getString("VIDEOBEGINTIMEPREFERENCE", null);
        Thread.sleep(5);
        // resetvideo replaces the stored begin time with a later one, as the comparison below
        // shows.
        Device.startService(usage("com.fema.resetvideo"));
        assertTrue(Long.parseLong(app.getSharedPreferences("VIDEOPLAYPREFERENCE", 0)
                .getString("VIDEOBEGINTIMEPREFERENCE", null)) > Long.parseLong(begin));
        // An interrupt writes a record flagged 1, while a normal end writes 0, so together with
        // the earlier playVideo there are two records.
        Device.startService(usage("com.fema.interruptvideo").putExtra("VIDEONAME", "intro"));

        assertEquals(2, files(records).length);
        String all = new String(Files.readAllBytes(files(records)[0].toPath())) + new String(Files.readAllBytes(files(records)[1].toPath()));
        assertTrue(all.contains("<ISINTERRUPT>1</ISINTERRUPT>"));
        assertTrue(all.contains("<ISINTERRUPT>0</ISINTERRUPT>"));
    }

    @Test
    public void hourlyReportUploadsOncePerDayAndDownloadsUpdates() throws Exception {
        // Version-2 APKs on the server are offered as updates to the installed demo package.
        Device.apk(new File(content, "apk/Demo.apk"), "com.htc.demoflo", "com.htc.bg.uid.shared", 2);
        Device.apk(new File(content, "apk/DemoRecovery.apk"), "com.htc.demorecovery", "com.htc.bg.uid.shared", 2);
        startWebService();
        // intro is played twice and tour once, so intro's usageCount in the report is 2.
        playVideo("intro");
        playVideo("intro");
        playVideo("tour");

        Device.startService(usage("com.htc.dfpi.action_net_schedule_everyhour"));

        File reports = new File(content, "reports");
        // report_upload_date stays 0 until an upload succeeds, and the uploaded file is then
        // removed from files/upload.
        Device.waitFor("report upload", () -> PreferenceManager.getDefaultSharedPreferences(app).getInt("report_upload_date", 0) != 0);
        assertEquals(0, files(new File(app.getFilesDir(), "upload")).length);
        assertEquals(1, files(reports).length);
        String report = new String(Files.readAllBytes(files(reports)[0].toPath()));
        assertTrue(report, report.contains("IMEI=\"356938035643809\""));
        assertTrue(report, report.contains("featureName=\"intro\" featureVersion=\"0\" featureCategory=\"UN_KNOWN\" featureType=\"DVIDEO\" usageCount=\"2\""));
        assertTrue(report, report.contains("featureName=\"tour\""));

        File downloaded = new File(app.getFilesDir(), "apk/Demo.apk");
        // Each apkid entry reads "0" until its APK is downloaded; it then holds the file's CRC32
        // as a decimal string, checked below for Demo.
        Device.waitFor("update download", () -> !"0".equals(app.getSharedPreferences("apkid", 0).getString("DemoRecovery", "0"))
                && !"0".equals(app.getSharedPreferences("apkid", 0).getString("Demo", "0")));
        assertArrayEquals(Files.readAllBytes(new File(content, "apk/Demo.apk").toPath()), Files.readAllBytes(downloaded.toPath()));
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(downloaded.toPath()));
        assertEquals(Long.toString(crc.getValue()), app.getSharedPreferences("apkid", 0).getString("Demo", null));
        // Once the updates are in, the content download service is started.
        assertEquals(DownloadContentService.class.getName(), Device.nextStartedService().getComponent().getClassName());

        playVideo("tour");
        // A second hourly run on the same day leaves the new report in files/upload and sends
        // nothing, so there is no event to wait for and a fixed sleep is used.
        Device.startService(usage("com.htc.dfpi.action_net_schedule_everyhour"));
        Thread.sleep(500);
        assertEquals("uploaded once a day", 1, files(reports).length);
        assertEquals(1, files(new File(app.getFilesDir(), "upload")).length);
    }

    @Test
    public void connectivityChangeResumesPendingUploadOnlyWhenConnected() throws Exception {
        AtomicInteger failures = startFailingService("/demo-flo-ws/rws/extra-msg/feature-usage/");
        playVideo("intro");
        Device.startService(usage("com.htc.dfpi.action_net_schedule_everyhour"));
        // Upload retries stop at five failures; the sleep that follows gives a sixth attempt time
        // to show up if one were made.
        Device.waitFor("five failed uploads", () -> failures.get() >= 5);
        Thread.sleep(500);
        assertEquals("upload stops after five failures", 5, failures.get());
        // The failing stub is swapped for the real service, so only the broadcasts below can lead
        // to a successful upload.
        server.stop(0);
        startWebService();
        // Clearing the recorded services makes startNextService run the one the next broadcast
        // starts.
        shadowOf(Device.app()).clearStartedServices();

        // EXTRA_NO_CONNECTIVITY marks the network as lost, so the pending report stays in
        // files/upload.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        Device.broadcast(lost);
        Device.startNextService();
        Thread.sleep(500);
        assertEquals(1, files(new File(app.getFilesDir(), "upload")).length);

        // The same action without that extra counts as connected and resumes the upload, after
        // which the local file is deleted.
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.startNextService();
        Device.waitFor("resumed upload", () -> files(new File(content, "reports")).length == 1);
        Device.waitFor("uploaded file deleted", () -> files(new File(app.getFilesDir(), "upload")).length == 0);
    }

    @Test
    public void updateDownloadStopsAfterFiveFailures() throws Exception {
        AtomicInteger failures = startFailingService("/apk/Demo.apk");
        final List<String> ready = new ArrayList<String>();
        // The listener records each ready file's name and then "done".
        DownloadQueue queue = new DownloadQueue(app.getFilesDir().getPath() + "/apk/", new DownloadListener() {
            @Override public void onFileReady(String path, String apkId, String name) { ready.add(name); }
            @Override public void onDone() { ready.add("done"); }
        });
        queue.addToQueue(new DownloadItem("http://service.example/apk/Demo.apk", "17", "Demo"));
        queue.startDownload();
        Device.waitFor("five failed downloads", () -> failures.get() >= 5);
        Thread.sleep(500);
        assertEquals(5, failures.get());
        // After five failed attempts neither onFileReady nor onDone is called.
        assertTrue(ready.isEmpty());
    }

    @Test
    public void updateDownloadKeepsItsQueueWhenTheServiceStartsAgain() throws Exception {
        // The latch holds the first download open while a second queue on the same directory is
        // built.
        CountDownLatch open = new CountDownLatch(1);
        startAnsweringService("apk", open);
        String dir = app.getFilesDir().getPath() + "/apk/";
        new File(dir).mkdirs();
        final List<String> ready = new ArrayList<String>();
        DownloadQueue queue = new DownloadQueue(dir, new DownloadListener() {
            @Override public void onFileReady(String path, String apkId, String name) { ready.add(name); }
            @Override public void onDone() { ready.add("done"); }
        });
        queue.addToQueue(new DownloadItem("http://service.example/apk/Demo.apk", "17", "Demo"));
        queue.addToQueue(new DownloadItem("http://service.example/apk/DemoRecovery.apk", "18", "DemoRecovery"));
        queue.startDownload();
        // The next intent reaches a new service instance, which makes its own DownloadQueue.
        new DownloadQueue(dir, null);
        open.countDown();
        Device.waitFor("downloads done", () -> ready.contains("done"));
        assertEquals(List.of("Demo", "DemoRecovery", "done"), ready);
    }

    @Test
    public void repliesKeepEachItemThatHasItsAttributes() throws Exception {
        // The first Deployment lacks featureName and the Video lacks a locale attribute, so each
        // is dropped while the complete items are kept.
        startAnsweringService("<Reply><Deployment featureURL=\"http://service.example/apk/Other.apk\" featureId=\"5\"/>"
                + "<Deployment featureURL=\"http://service.example/apk/Demo.apk\" featureId=\"9\" featureName=\"Demo\"/>"
                + "<ResourceResult appURL=\"http://service.example/app.zip\" appLastMod=\"2026-12-01T00:00:00Z\">"
                + "<Video videoURL=\"http://service.example/locale/en.zip\" lastMod=\"2026-12-01T00:00:00Z\"/></ResourceResult></Reply>",
                new CountDownLatch(0));
        // The stub ignores the request body, so an empty temp file is enough as the request.
        String request = File.createTempFile("request", ".xml").getPath();

        List<DownloadItem> updates = HttpHelper.queryData(request);
        assertNotNull("a Deployment without featureName", updates);
        assertEquals(1, updates.size());
        assertEquals("Demo", updates.get(0).getName());
        List<ContentItem> files = HttpHelper.requestData(request);
        assertNotNull("a Video without locale", files);
        assertEquals(1, files.size());
        assertEquals("app", files.get(0).getFileName());
    }

    /** The id of the service's next download request, which is enqueued alone: one at a time. */
    private long nextDownload(DownloadContentService service, long previous, int count) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Polls the service's private downloadId until it differs from the previous id and
        // DownloadManager holds a request for it; pass -1 for the first download.
        Device.waitFor("download request " + count, () -> {
            long id = (Long) ReflectionHelpers.getField(service, "downloadId");
            return id != previous && downloads.getRequest(id) != null;
        });
        // The request count matches the call count, which shows the next file is enqueued only
        // after the previous one completes.
        assertEquals(count, downloads.getRequestCount());
        return (Long) ReflectionHelpers.getField(service, "downloadId");
    }

    /** Plays the DownloadManager: fetches the file and announces the completed download. */
    private String completeDownload(long id) throws Exception {
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        File destination = new File(shadowOf(request).getDestination().getPath());
        destination.getParentFile().mkdirs();
        // The request's URI is fetched over real HTTP from the running service into the requested
        // destination.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper lets the service's completion receiver handle the broadcast
        // before the caller asserts.
        Device.idleMain();
        return destination.getPath();
    }

    @Test
    public void contentDownloadFetchesEachNewFileThenScansAndInstallsGames() throws Exception {
        // The content download requires mounted external storage and a model id;
        // contentDownloadNeedsStorageAndModelId covers what happens when either is missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSystemProperties.override("ro.aa.modelid", "0PJA10000");
        Files.writeString(new File(content, "app.zip").toPath(), "games");
        new File(content, "locale").mkdirs();
        Files.writeString(new File(content, "locale/en.zip").toPath(), "english videos");
        startWebService();

        DownloadContentService service = Device.startService(new Intent(app, DownloadContentService.class));
        long first = nextDownload(service, -1, 1);
        // en.zip is enqueued first and app.zip only after en.zip completes.
        assertTrue(completeDownload(first).endsWith("/Download/en.zip"));
        assertTrue(completeDownload(nextDownload(service, first, 2)).endsWith("/Download/app.zip"));
        assertEquals(app.getString(R.string.va_downloading), ShadowToast.getTextOfLatestToast());
        List<String> finished = new ArrayList<String>();
        // One finish broadcast is sent per completed file, carrying its name without the
        // extension.
        for (Intent broadcast : Device.sentBroadcasts("com.htc.sense.depi.download")) finished.add(broadcast.getStringExtra("finishDownloadfile"));
        assertEquals(List.of("en", "app"), finished);
        assertFalse(Device.sentBroadcasts(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).isEmpty());
        assertNotNull(app.getSharedPreferences("DFPI_DOWNLOAD_CONTENT", 0).getString("app", null));
        // When the game archive is in place, the game install service is started, and the service
        // then stops itself.
        assertEquals("com.htc.demoflo.install_games", Device.nextStartedService().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A second run finds every file already present, shows the up-to-date toast and enqueues
        // nothing, so the request count stays at 2.
        Device.startService(new Intent(app, DownloadContentService.class));
        Device.waitFor("up to date toast", () -> app.getString(R.string.toast_all_files_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void contentDownloadNeedsStorageAndModelId() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.startService(new Intent(app, DownloadContentService.class));
        assertEquals(app.getString(R.string.common_string_no_SD_card), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted now, but with no model id set the service only shows the no-model-id
        // toast and starts no other service.
        Device.startService(new Intent(app, DownloadContentService.class));
        assertEquals(app.getString(R.string.toast_no_mid), ShadowToast.getTextOfLatestToast());
        assertNull(Device.nextStartedService());
    }
}
