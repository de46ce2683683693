/*
 * Advances the download chain each time the system download manager reports a finished download.
 * Only the id the service last enqueued is handled. For it, the receiver announces the file and
 * records its version when the file exists. It then steps the service's shared index and either
 * starts the next DownloadThread or, after the last item, scans storage, starts installation and
 * stops the service.
 */
package com.htc.demoflopackageinstaller.net;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

class DownloadCompleteReceiver extends BroadcastReceiver {
    final DownloadContentService service;

    DownloadCompleteReceiver(DownloadContentService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            // Completions of other downloads on the system are ignored by matching against the
            // service's current id.
            if (service.downloadId == downloadId) {
                try {
                    Log.d("DFPIDebug.DownloadContentService", "receiver : " + service.fileList.get(DownloadContentService.downloadIndex).getFileName());

                    File file = new File(service.fileList.get(DownloadContentService.downloadIndex).getFilePath());
                    // record download version only file exist
                    if (file.exists()) {
                        Log.v("DFPIDebug.DownloadContentService", "set broadcast intent2 to DEMOFLO = " + service.fileList.get(DownloadContentService.downloadIndex).getFileName());
                        Intent broadcastIntent2 = new Intent("com.htc.sense.depi.download").putExtra("finishDownloadfile", service.fileList.get(DownloadContentService.downloadIndex).getFileName());
                        service.sendBroadcast(broadcastIntent2);
                        service.saveDownloadedVersion(DownloadContentService.downloadIndex);
                    }
                    // The index advances even when the file is missing, so that item is skipped
                    // rather than retried. For example, with three items and index 2, the
                    // increment makes it 3 and the else branch finishes the chain.
                    DownloadContentService.downloadIndex++;
                    if (DownloadContentService.downloadIndex < service.fileList.size()) {
                        service.downloadThread = service.new DownloadThread();
                        service.downloadThread.start();
                    } else {
                        Log.i("DFPIDebug.DownloadContentService", "last file unzip, restart rosie");
                        // add scan download folder
                        service.scanDownloadFolder();
                        service.startGameInstall();
                        service.stopDownloadService();
                    }

                } catch (Exception e) {
                    // After any exception no further DownloadThread is started and the service is
                    // not stopped.
                    e.printStackTrace();
                    Log.w("DFPIDebug.DownloadContentService", "error happen when receive download end intent:");
                }
            }
        }

    }
}
