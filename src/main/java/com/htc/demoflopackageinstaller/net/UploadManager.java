/*
 * Queues file paths and uploads them one at a time on a background thread through
 * HttpHelper.uploadFile. The listener is told after each success and again when the queue runs
 * empty. The queue, state and thread are static, so they are shared by every instance, and each
 * constructor replaces the queue and resets state to "pause". Callers enqueue paths and then call
 * startUpload. The worker exits on an empty queue, after five failures in a row, or after
 * stopUpload, and startUpload must be called again to resume.
 */
package com.htc.demoflopackageinstaller.net;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UploadManager {

    private static ConcurrentLinkedQueue<String> queue = null;
    /**
     * Holds either "pause" or "uploding". It is volatile because the worker thread writes it and
     * startUpload reads it on the caller's thread.
     */
    private static volatile String state = null;
    private static UploadThread uploadThread = null;

    private UploadListener listener = null;

    public UploadManager(UploadListener listener) {
        super();
        queue = new ConcurrentLinkedQueue<String>();
        state = "pause";
        this.listener = listener;
    }

    public void startUpload() {
        Log.i("DFPIDebug", "[UploadManager]startUpload() called");
        // A new worker starts only while state is not "uploding", which keeps a second thread from
        // draining the same queue.
        if ("uploding".equals(state)) {
            return;
        } else {
            uploadThread = new UploadThread();
            uploadThread.start();
            state = "uploding";
        }
    }

    boolean uploadFile(String path) {
        Log.i("DFPIDebug", "[UploadManager]UploadManager.uploadFile()");
        return HttpHelper.uploadFile(path);
    }

    public void stopUpload() {
        Log.i("DFPIDebug", "[UploadManager]stopUpload() called");
        // With an empty queue the call does nothing, and state stays as it is.
        if (uploadThread == null || queue == null || queue.size() == 0) {
            return;
        } else {
            // The worker checks this flag only at the top of each loop turn, so an upload already
            // in progress still completes.
            uploadThread.running = false;
            state = "pause";
        }
    }

    class UploadThread extends Thread {

        public volatile boolean running = true;

        @Override
        public void run() {
            Log.i("DFPIDebug", "[UploadManager]Thread start. tid = " + getId());
            int failCount = 0;
            while (running && queue != null) {
                // peek is used rather than poll so a failed path stays at the head and is retried.
                // It is removed only after a successful upload.
                String path = queue.peek();
                if (path != null) {
                    if (uploadFile(path)) {
                        queue.poll();
                        listener.onUploaded(path);
                        failCount = 0;
                    } else {
                        ++failCount;
                        // failCount resets on every success, so the worker exits only after five
                        // failures in a row, which in practice means five failed tries of the same
                        // head path.
                        if (failCount >= 5) {
                            Log.i("DFPIDebug", "[UploadManager]upload failed 5 times, stop upload thread");
                            state = "pause";
                            break;
                        }
                    }
                } else {
                    // Queue is empty, stop thread.
                    Log.i("DFPIDebug", "[UploadManager]Queue is empty, stop upload thread");
                    state = "pause";
                    if (listener != null) {
                        listener.onQueueEmpty();
                    }
                    break;
                }
            }
            Log.i("DFPIDebug", "[UploadManager]Thread close. tid = " + getId());
        }

    }

    public boolean enqueue(String filename) {
        // Returns false when no manager has been constructed yet. Duplicate paths are accepted, so
        // callers can check isQueued first.
        return queue != null && queue.offer(filename);
    }

    public boolean isQueued(String filename) {
        // A linear scan comparing paths with equals.
        return queue.contains(filename);
    }

}
