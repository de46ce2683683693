package com.htc.demoflopackageinstaller.net;

/**
 * One APK that the update query answers: its URL, its apk id and its feature name.
 */
public class DownloadItem {
    private String url = null;
    private String apkId = null;
    private String name = null;

    public DownloadItem(String url, String apkId, String name) {
        this.url = url;
        this.apkId = apkId;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getApkId() {
        return apkId;
    }

    public String getName() {
        return name;
    }
}
