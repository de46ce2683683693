/*
 * Stand-in for the vendor library call that RemovableStorageFinder makes: a(Context) gives the
 * directories of the removable storage volumes that StorageManager reports, an empty array when
 * there are none.
 */
package com.htc.lib1.a;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class a {
    public static File[] a(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<File> directories = new ArrayList<File>();
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (volume.isRemovable() && volume.getDirectory() != null) {
                directories.add(volume.getDirectory());
            }
        }
        return directories.toArray(new File[0]);
    }
}
