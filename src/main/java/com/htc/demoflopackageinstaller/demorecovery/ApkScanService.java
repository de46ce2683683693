/*
 * Handles three actions, one intent at a time on the IntentService worker thread. The
 * install-finished action adds the package named in the app_name extra to a white_list string set
 * stored in the app_uninstall_setting preferences. The clear-download action builds a full white
 * list and passes it to ApkInstallHelper.uninstallAllDownloaded. That list joins the stored set,
 * the package names from a demo config XML, two fixed package names and the lines of a text file
 * in external Download. The clear-process action force-stops every package that RunningAppUtil
 * reports as a user package.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.htc.demoflopackageinstaller.demorecovery.parser.DataHandler;
import com.htc.demoflopackageinstaller.demorecovery.parser.RunningAppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ApkScanService extends IntentService {

    private static final String TAG = "DemoRecovery.ApkScanService";
    public ApkScanService() {
        super("ApkScanService");
    }

    /**
     * Returns one entry per line exactly as read, without trimming, so blank lines and trailing
     * spaces become entries too. A missing or unreadable file gives an empty set, and an IO error
     * partway through keeps the lines read so far.
     */
    private Set<String> readWhiteListFile(File file) {
        Set<String> whiteList =  new HashSet<String>();
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(file);
            InputStreamReader inputReader = new InputStreamReader(istream);
            BufferedReader bfReader = new BufferedReader(inputReader);
            String line = null;
            while ((line = bfReader.readLine()) != null) {
                Log.i(TAG, "find " + line + " in white list file");
                whiteList.add(line);
            }
            // Closing the reader also closes the stream under it; the finally block closes istream
            // again for the case where an exception skipped this line.
            bfReader.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Read file fail:");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Read file fail:");
            e.printStackTrace();
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return whiteList;
    }

    private void clearDownloadedApps(final Context context) {
        Log.i(TAG, "unInstallDownloadApp");

        SharedPreferences sharedPref = getSharedPreferences(
                "app_uninstall_setting", Context.MODE_PRIVATE);
        // The stored set is copied because the set returned by getStringSet must not be modified;
        // the additions below stay local and are not saved back.
        Set<String> whiteList = new HashSet<String>(sharedPref.getStringSet(
                "white_list", new HashSet<String>()));
        String configFilePath = Environment.getExternalStorageDirectory().getPath()
                + "/Download//.demo/demo_config.xml";
        // packages listed in the demo config file
        if (fileExists(configFilePath))
        {
            // parseConfigXml returns null when the file is missing or parsing fails, and then the
            // config file adds nothing.
            DataHandler.ParseResult parseResult = parseConfigXml(configFilePath);
            if (parseResult != null)
            {
                Log.v(TAG, "scanInstalledApp parseResult.totalPackages = "
                        + parseResult.totalPackages);
                // The loop runs to totalPackages, so it assumes packageNames holds at least that
                // many entries.
                for (int i = 0; i < parseResult.totalPackages; i++)
                {
                    Log.v(TAG, "scanInstalledApp parseResult.packageNames = "
                            + parseResult.packageNames.get(i));
                    whiteList.add(parseResult.packageNames.get(i));
                }
            }
        }
        // These two packages are added every time, whatever the stored list and files contain.
        whiteList.add("com.htc.demoflo");
        whiteList.add("com.htc.demoflopackageinstaller");

        File whiteListFile = new File(Environment.getExternalStorageDirectory().getPath()
                + "/Download/demoflo_uninstall_white_list.txt");
        if (whiteListFile.exists() == true) {
            Log.v(TAG, "white list file exist, read and add");
            Set<String> customizedWhiteList = readWhiteListFile(whiteListFile);
            whiteList.addAll(customizedWhiteList);
        }
        ApkInstallHelper.uninstallAllDownloaded(this, whiteList);
    }

    /**
     * Returns false for an empty path without touching the file system; otherwise reports whether
     * the path exists.
     */
    private boolean fileExists(String file) {
        Log.v(TAG, "DummyMusic isZipFileExist() = " + file);
        if (file.length() > 0) {
            File f = new File(file);
            return f.exists();
        }
        return false;
    }

    /**
     * Parses the file with a namespace-aware SAX reader that feeds a DataHandler, and returns the
     * handler's result. Returns null if the file is missing or any parse step throws.
     */
    private DataHandler.ParseResult parseConfigXml(String filepath) {
        File f = new File(filepath);
        DataHandler.ParseResult result = null;
        Log.v(TAG, "readXml filepath = " + filepath + " f = " + f);
        if (f.exists())
        {
            Log.v(TAG, "readXml filepath exists");
            InputStream istream = null;
            try
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                DataHandler myDataHandler = new DataHandler();
                xr.setContentHandler(myDataHandler);
                istream = new FileInputStream(f);
                xr.parse(new InputSource(istream));
                result = myDataHandler.getResult();
                Log.v(TAG, "readXml filepath exists data = " + result);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");

        // The extras check guards the getExtras().getString call below.
        if ((TextUtils.equals(intent.getAction(), "com.htc.demorecovery.install_game_finish")) &&
                intent.getExtras() != null) {
            SharedPreferences folioSharedPref = getSharedPreferences(
                    "app_uninstall_setting", Context.MODE_PRIVATE);
            // The stored set is copied into a fresh set before adding, because the instance
            // returned by getStringSet must not be changed in place.
            Set<String> folioWhite = new HashSet<String>();
            folioWhite.addAll(folioSharedPref
                    .getStringSet("white_list",
                            new HashSet<String>()));
            Editor folioEditor = folioSharedPref.edit();
            String pkgName = intent.getExtras().getString(
                    "app_name");
            // Without an app_name extra the stored list is left unchanged.
            if (pkgName != null) {
                Log.v(TAG, "+" + pkgName + " to white list.");
                folioWhite.add(pkgName);
                folioEditor.putStringSet("white_list", folioWhite);
                folioEditor.apply();
            }
            stopSelf();
        } else if (TextUtils.equals(intent.getAction(), "com.htc.demoflo.clear_download_app")) {
            clearDownloadedApps(this);
        } else if (TextUtils.equals(intent.getAction(), "com.htc.demoflo.clear_app_process")) {
            // kill all AP process.
            Set<String> set = new HashSet<String>(RunningAppUtil.getUserPackages(this));
            // Copying the package list into a HashSet drops duplicates, so each package is
            // force-stopped once.
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String packageName = it.next();
                RunningAppUtil.forceStopApp(this, packageName);
                Log.w(TAG, "Kill " + packageName);
            }
        }
    }

}
