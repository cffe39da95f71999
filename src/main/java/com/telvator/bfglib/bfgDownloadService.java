/*
 * Each intent is handled on the IntentService worker thread, one at a time. The URL is first
 * registered in the download database and a broadcast is sent. The file is then fetched into local
 * storage, and the final status is stored and broadcast. The byte count is stored after every
 * chunk. A stop request that another component writes to the database is checked before each
 * chunk, so a running download can be halted from outside this thread.
 */
package com.telvator.bfglib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file per intent (extras "url", "filename", "component" and "resume" = "yes"/"no"),
 * records its progress in bfgDownloadDb and broadcasts every status change as
 * com.telvator.bfglib.bfgDownloadService.NOTIFY.
 */
public class bfgDownloadService extends IntentService {

    public static final String TAG = "bfgDownloadService";
    public static final String NOTIFY = "com.telvator.bfglib.bfgDownloadService.NOTIFY";

    public bfgDownloadService() {
        // Names the worker thread that runs onHandleIntent.
        super(bfgDownloadService.TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String filename = intent.getStringExtra("filename");
        bfgDownloadDb db = new bfgDownloadDb(this);
        // Each intent opens its own database handle, and the finally block closes it even when the
        // download throws.
        db.open();
        try {
            db.addOrReplaceDownload(url, filename, intent.getStringExtra("component"));
            // The first broadcast lets receivers see the freshly reset row before any bytes
            // arrive.
            notifyStatusChanged();
            // Only the exact extra "yes" resumes; a missing or different value starts from zero.
            int status = download(db, url, resolve(filename), "yes".equals(intent.getStringExtra("resume")));
            db.setDownloadStatus(url, status);
            notifyStatusChanged();
        } finally {
            db.close();
        }
    }

    // A relative filename lies in the same folder as bfgDownload.getLocalStoragePath().
    private File resolve(String filename) {
        File file = new File(filename);
        if (file.isAbsolute()) {
            return file;
        }
        // External app storage is used when it is mounted, otherwise internal app storage.
        File folder = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalFilesDir(null) : getFilesDir();
        return new File(folder, filename);
    }

    // Resuming asks for the bytes after those already in the file; a server that answers 200
    // instead of 206 sends the whole file, which then replaces the part.
    private int download(bfgDownloadDb db, String url, File file, boolean resume) {
        // Resuming over a 5000-byte part file gives written = 5000 and the header "Range:
        // bytes=5000-"; without resume, or with no file yet, written stays 0.
        long written = resume && file.exists() ? file.length() : 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With nothing on disk no Range is sent, so the server returns the whole file.
            if (written > 0) {
                connection.setRequestProperty("Range", "bytes=" + written + "-");
            }
            int code = connection.getResponseCode();
            // Any other code, 404 for example, ends the download as an error without touching the
            // file.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                bfgLog.w(TAG, "Download of " + url + " failed with HTTP status " + code);
                return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                // A 200 answer rewrites the file from the start, so the byte count restarts at 0.
                written = 0;
            }
            // The starting count is stored before the first chunk, so readers see the resumed
            // offset at once.
            db.setDownloadSize(url, (int) written);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The stop check comes before the write, so the chunk just read is dropped and
                    // the part file stays for a later resume.
                    if (db.getDownloadStopRequest(url) != 0) {
                        return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
                    }
                    out.write(buffer, 0, n);
                    written += n;
                    // Storing the count after every chunk lets other components read progress
                    // while the download runs.
                    db.setDownloadSize(url, (int) written);
                }
            } finally {
                out.close();
                in.close();
            }
            return bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS;
        } catch (IOException e) {
            bfgLog.w(TAG, "Download of " + url + " failed: " + e.getMessage());
            return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyStatusChanged() {
        // The intent carries no extras, so receivers read the current state from bfgDownloadDb;
        // setPackage keeps delivery within this app.
        sendBroadcast(new Intent(NOTIFY).setPackage(getPackageName()));
    }
}
