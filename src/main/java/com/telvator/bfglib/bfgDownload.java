/*
 * Provides static helpers a game uses to start, stop and query downloads and to check local
 * storage. Each download call builds a full URL from the data_url setting, a package name and the
 * caller's relative path. It then passes that URL to the manager's internal download code or its
 * download database. Stop, filename, status and size lookups rebuild the URL the same way, so they
 * match what beginDownload registered. One status-change Runnable is kept statically and posted
 * through bfgManager whenever downloadStatusChanged runs.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgDownload {
    private static final String TAG = "bfgDownload";

    /**
     * Status codes returned by getDownloadStatus; UNLISTED is also the fallback when there is no
     * download database or no data_url.
     */
    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
    public static final int DOWNLOAD_STATUS_UNLISTED = -1;

    /**
     * Only one callback is held: a later call to setDownloadStatusChangeCallback replaces the
     * earlier one, and null turns notifications off.
     */
    private static Runnable sDownloadStatusChangeRunnable = null;

    /**
     * Starts from the internal files directory and switches to the external app files directory
     * only when media is mounted. Any exception in the external lookup is logged and yields null,
     * not the internal path.
     */
    public static String getLocalStoragePath () {
        String sStoragePath = null;
        Context context = bfgManager.sharedInstance().getSafeParentViewController();
        String sExternalStorageState;
        sStoragePath = context.getFilesDir().getAbsolutePath();

        try {
            sExternalStorageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sExternalStorageState)) {
                sStoragePath = context.getExternalFilesDir(null).getAbsolutePath();
            }
        }
        catch ( Exception e ) {
            bfgLog.e(TAG, "Unable to fetch local storage path. " + e.getMessage() );
            sStoragePath = null;
        }

        return sStoragePath;
    }

    public static int getLocalStorageFreeMegabytes () {
        String sStoragePath = getLocalStoragePath();
        // Without a storage path there is no space to report.
        if (sStoragePath == null) {
            return 0;
        }
        StatFs storageStats = new StatFs(sStoragePath);

        // Both factors are widened to long before multiplying so the product cannot overflow int.
        // For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which divided by
        // 1,048,576 gives 3906 MB.
        long bytesAvailable = (long) storageStats.getAvailableBlocks() * (long) storageStats.getBlockSize();
        return (int) (bytesAvailable / (1024 * 1024));
    }

    public static void setDownloadStatusChangeCallback(Runnable downloadStatusChangeRunnable)
    {
        sDownloadStatusChangeRunnable = downloadStatusChangeRunnable;
    }

    /**
     * With data_url "base" and package "pkg", the path "level1.zip" becomes "base/pkg/level1.zip".
     * Returns false without calling the manager when data_url is missing or empty; otherwise it
     * returns the manager's result for a download tagged "game".
     */
    public static boolean beginDownload (String sUrl, String sFilename, boolean bResume) {
        String sDataUrl = bfgSettings.getString("data_url", null);
        if (sDataUrl == null || sDataUrl.isEmpty())
        {
            bfgLog.v(TAG, "error, data_url not set in bfgconfig.json; download not started");
            return false;
        }

        // Adding the slash only when absent makes "base" and "base/" produce the same full URL.
        if (sDataUrl.endsWith("/") == false) {
            sDataUrl += "/";
        }
        String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

        bfgLog.v(TAG, "game requests download of " + sFullUrl);
        return ((bfgManagerInternal) bfgManager.sharedInstance()).beginDownload(sFullUrl, sFilename, bResume, "game");
    }

    /**
     * Stopping only records a stop request (flag 1) in the database for the full URL. Nothing
     * happens when data_url or the database is missing.
     */
    public static void stopDownload (String sUrl) {
        String sDataUrl = bfgSettings.getString("data_url", null);
        if (sDataUrl == null || sDataUrl.isEmpty())
        {
            return;
        }

        bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();

        if (sDataUrl.endsWith("/") == false) {
            sDataUrl += "/";
        }
        String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

        if (db != null) {
            bfgLog.v(TAG, "request stop of " + sFullUrl);
            db.setDownloadStopRequest(sFullUrl, 1);
        }
    }

    /**
     * Returns an empty string when the database or data_url is missing; otherwise returns whatever
     * the database holds for the rebuilt URL.
     */
    public static String getDownloadFilename (String sUrl) {
        String sFilename = "";

        bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();

        if (db == null) {
            return sFilename;
        }

        String sDataUrl = bfgSettings.getString("data_url", null);
        if (sDataUrl == null || sDataUrl.isEmpty())
        {
            return sFilename;
        }

        if (sDataUrl.endsWith("/") == false) {
            sDataUrl += "/";
        }
        String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

        sFilename = db.getDownloadFilename(sFullUrl);
        return sFilename;
    }

    /**
     * Falls back to DOWNLOAD_STATUS_UNLISTED when the database or data_url is missing, before any
     * lookup.
     */
    public static int getDownloadStatus (String sUrl) {
        int nStatus = DOWNLOAD_STATUS_UNLISTED;

        bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();

        if (db == null) {
            return nStatus;
        }

        String sDataUrl = bfgSettings.getString("data_url", null);
        if (sDataUrl == null || sDataUrl.isEmpty())
        {
            return nStatus;
        }

        if (sDataUrl.endsWith("/") == false) {
            sDataUrl += "/";
        }
        String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

        nStatus = db.getDownloadStatus(sFullUrl);

        return nStatus;
    }

    /**
     * Falls back to 0 when the database or data_url is missing.
     */
    public static int getDownloadSize (String sUrl) {
        int nSize = 0;

        bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();

        if (db == null) {
            return nSize;
        }

        String sDataUrl = bfgSettings.getString("data_url", null);
        if (sDataUrl == null || sDataUrl.isEmpty())
        {
            return nSize;
        }

        if (sDataUrl.endsWith("/") == false) {
            sDataUrl += "/";
        }
        String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

        nSize = db.getDownloadSize(sFullUrl);
        return nSize;
    }

    /**
     * Package-private and called by download code; the callback is posted through bfgManager
     * rather than run on the calling thread.
     */
    static void downloadStatusChanged() {
        if (sDownloadStatusChangeRunnable != null) {
            bfgManager.postRunnable(sDownloadStatusChangeRunnable);
        }
    }

    /**
     * The data_url_package setting overrides the package name; a missing or empty value falls back
     * to the application's own package name.
     */
    private static String getGamePackageName() {
        String packageName = bfgSettings.getString("data_url_package", null);
        if (packageName == null || packageName.isEmpty()) {
            packageName = bfgManager.sharedInstance().getSafeParentViewController().getPackageName();
        }
        return packageName;
    }
}
