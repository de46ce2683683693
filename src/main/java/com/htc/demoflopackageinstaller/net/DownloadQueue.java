/*
 * Downloads queued APK items one after another on a background thread and reports each finished
 * file to a listener. The queue, its state string and the worker are static, so all instances
 * share them. Each instance keeps its own directory and listener, and the worker it starts uses
 * those. The worker downloads the head item to dir+name+.apk, removes it on success and leaves it
 * at the head to retry on failure. It stops when the queue empties or after five failures.
 */
package com.htc.demoflopackageinstaller.net;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadQueue {
	private static ConcurrentLinkedQueue<DownloadItem> queue = null;
	private static volatile String currentState = null;
	private static QueueWorker worker = null;
	
	private  DownloadListener listener = null;
	private String downloadDir = null;
	
	public DownloadQueue(String dir, DownloadListener listener){
		// A download in progress keeps its queue.
		if(!"downloading".equals(currentState)){
			// Outside a download, each new instance discards any items queued by earlier ones.
			queue = new ConcurrentLinkedQueue<DownloadItem>();
			currentState = "pause";
		}
		this.downloadDir = dir;
		this.listener = listener;
	}
	
	public void startDownload(){
		Log.i("DFPIDebug", "[DownloadManager]DownloadManager.startDownload()");
		if( "downloading".equals(currentState) ){
			//Already downloading, do nothing
		}else if(queue == null || queue.size() == 0){
			//Queue is empty, do nothing	
		}else{
			worker = new QueueWorker();
			worker.start();
			currentState = "downloading";
		}
	}
	
	public boolean addToQueue(DownloadItem item){
		Log.i("DFPIDebug", "[DownloadManager]DownloadManager.addToQueue()");
		if(queue == null){
			queue = new ConcurrentLinkedQueue<DownloadItem>();
		}
		return queue.offer(item);
	}
	
	boolean downloadFile(String fileName,String fileUrl) {
		Log.i("DFPIDebug", "[DownloadManager]DownloadManager.downloadFile()");
		return HttpHelper.downloadFile(fileName, fileUrl);
	}

	private boolean isInsideDownloadDir(String name) {
		try {
			// Both paths are canonicalised, which resolves ".." and links, and the target must
			// start with the base plus a separator. For example, dir "/d/dl/" and name "../x" give
			// target "/d/x.apk", which lies outside "/d/dl/", so the result is false.
			File base = new File(downloadDir + ".apk").getCanonicalFile().getParentFile();
			File target = new File(downloadDir + name + ".apk").getCanonicalFile();
			if (base == null) {
				return false;
			}
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	class QueueWorker extends Thread{
		public boolean running = true;
		
		public void run(){
			Log.i("DFPIDebug", "[DownloadManager]Thread start : "+getId());
			int failCount = 0;
			while(running && queue != null){
				// onDone is called only on this empty-queue exit, not when the failure limit stops
				// the thread.
				if( queue.peek() == null){
					Log.i("DFPIDebug", "[DownloadManager]Queue is empty, stop download thread");
					currentState = "pause";
					if(listener != null){
						listener.onDone();
					}
					break;
				}else{
					// if download failed, count failure.
					// stop the thread once the failure count reaches 5.
					String url 	= queue.peek().getUrl();
					String apkId = queue.peek().getApkId();
					String name = queue.peek().getName();
					// A rejected name is dropped without counting as a failure.
					if(!isInsideDownloadDir(name)){
						Log.w("DFPIDebug", "[DownloadManager]invalid file name, skip item: " + name);
						queue.poll();
						continue;
					}
					if(downloadFile(downloadDir+name+".apk", url)){
						queue.poll();//it's this item downloaded, drop it.
						if( listener != null ){
							listener.onFileReady(downloadDir+name+".apk", apkId, name);
						}
						File file = new File(downloadDir+name+".apk");
						// The file is made world-readable after the listener has already been told
						// it is ready.
						if ( file.exists()) file.setReadable(true, false);
					}else{
						//add to fail count
						File file = new File(downloadDir+name+".apk");
						if( file.exists() )	file.delete();//remove the unfinished file
						// failCount is never reset after a success, so five failures in total, not
						// in a row, end the thread. The failed item stays at the head and is
						// retried on the next pass.
						failCount ++;
						if( failCount >=5 ){
							Log.i("DFPIDebug", "[DownloadManager]download failed 5 times, stop download thread");
							currentState = "pause";
							break;
						}
					}
				}
			}
			Log.i("DFPIDebug", "[DownloadManager]Thread close : "+getId()); 
		}//end run()
	}

}
