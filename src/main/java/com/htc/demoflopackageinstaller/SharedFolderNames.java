/*
 * Holds five folder names in one public constant array.
 */
package com.htc.demoflopackageinstaller;

public class SharedFolderNames {
    public final static String folderNames[] = {"app", "music", "video", "photo", "DCIM" };
}
