package com.telvator.bfglib;

import android.app.IntentService;
import android.content.Intent;

/**
 * Downloads one file per intent (extras "url", "filename", "component" and "resume" = "yes"/"no"),
 * records its progress in bfgDownloadDb and broadcasts every status change as
 * com.telvator.bfglib.bfgDownloadService.NOTIFY.
 */
public class bfgDownloadService extends IntentService {

    public static final String TAG = "bfgDownloadService";

    public bfgDownloadService() {
        super(bfgDownloadService.TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("not written yet");
    }
}
