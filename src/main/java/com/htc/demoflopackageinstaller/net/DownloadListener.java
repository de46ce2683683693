package com.htc.demoflopackageinstaller.net;

public interface DownloadListener {
    public void onFileReady(String url, String localpath, String feature_id);
    
    public void onDone();
}
