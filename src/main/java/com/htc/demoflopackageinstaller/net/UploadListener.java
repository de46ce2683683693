/*
 * Callback for each finished upload and for the upload queue emptying.
 */
package com.htc.demoflopackageinstaller.net;

public interface UploadListener {
    public void onUploaded(String path);
    
    public void onQueueEmpty();
}
