package com.htc.demoflopackageinstaller.net;

/**
 * One APK that the update query answers: its URL, its apk id and its feature name. The apk id is
 * handed on as the path.
 */
public class DownloadItem {
    private String url = null;
    private String path = null;
    private String name = null;

    public DownloadItem(String url, String path, String name) {
        this.url = url;
        this.path = path;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
