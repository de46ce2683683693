/*
 * Callback for downloaded files becoming ready and for the whole download finishing.
 */
package com.htc.demoflopackageinstaller.net;

public interface DownloadListener {
    public void onFileReady(String filePath, String apkId, String name);
    
    public void onDone();
}
