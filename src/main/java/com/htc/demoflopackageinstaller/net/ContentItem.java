package com.htc.demoflopackageinstaller.net;

/**
 * One content file that the resource request answers: its URL, its version (lastMod), the name its
 * version is saved under and the local path it is downloaded to.
 */
public class ContentItem {
    private String url = null;
    private String lastMod = null;
    private String fileName = null;
    private String filePath = null;

    public ContentItem(String url, String lastMod, String fileName, String filePath) {
        this.url = url;
        this.lastMod = lastMod;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getLastMod() {
        return lastMod;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
