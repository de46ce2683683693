/*
 * Upload listener for DFUsageDataCollectionService. Each uploaded file is deleted, and an empty
 * queue clears the service's in-progress flag and records the upload time.
 */
package com.htc.demoflopackageinstaller;

import android.util.Log;

import com.htc.demoflopackageinstaller.net.UploadListener;

import java.io.File;

class UploadCallback implements UploadListener{

	final DFUsageDataCollectionService service;
	
	UploadCallback(DFUsageDataCollectionService pService){
		service = pService;
	}
	@Override
	public void onQueueEmpty() {
		Log.d("DFPIDebug.DFUsageDataCollectionService", "IUploadCallback.allDone()");
		DFUsageDataCollectionService.uploadInProgress = false;
		service.recordUploadTime();
	}

	@Override
	public void onUploaded(String filePath) {
		Log.d("DFPIDebug.DFUsageDataCollectionService", "IUploadCallback.oneFileDone()");
		Log.d("DFPIDebug.DFUsageDataCollectionService","file name is "+filePath);
		// The file is deleted only if it still exists, and a failed delete is ignored.
		File deleteFile = new File(filePath);
		if( deleteFile.exists() ){
			deleteFile.delete();
		}
	}

}
