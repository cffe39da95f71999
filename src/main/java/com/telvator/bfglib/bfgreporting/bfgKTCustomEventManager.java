package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * BFG Kontagent Custom Event Manager
 *
 * This class manages persisting and sending kontagent custom events.
 */

public class bfgKTCustomEventManager extends IntentService {

    // ##########################################
    // CONSTANTS
    // ##########################################

    public static final String TAG = "bfgKTCustomEventManager";
    public static final Object LOCK = new Object();

    // ##########################################
    // MEMBERS
    // ##########################################

    private static volatile boolean sQueueRunning = false;
    private static bfgKontagentDatabaseHelper sDbHelper;
    private static final long MAX_NUMBER_OF_EVENTS = 1000;

    // #####################################################
    // CONSTRUCTOR
    // #####################################################

    public bfgKTCustomEventManager() {
        super(bfgKTCustomEventManager.TAG);
    }

    // ##########################################
    // INTENT
    // ##########################################

    public static void startService(@NonNull Context context) {
        bfgLog.debug(TAG, "STARTUP: startService called");

        Intent i = new Intent(context, bfgKTCustomEventManager.class);
        IntentUtils.startService(context, i);
        bfgLog.debug(TAG, "STARTUP: startServices completed");
    }

    // #####################################################
    // INTERACTION WITH DATABASE
    // #####################################################

    public static void writeKontagentEventToDatabase(String url) {

        // This runs when an event is written before the service has created the helper in
        // onCreate.
        if (sDbHelper == null) {
            bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
            Context context = bfgManager.getParentViewController();
            if(context == null) {
                bfgLog.e(TAG, "Unable to initialize database helper. Base Context cannot be null");
                return;
            }

            context = context.getApplicationContext();
            if (context == null) {
                bfgLog.e(TAG, "Unable to initialize database helper. Application Context cannot be null");
                return;
            }

            sDbHelper = bfgKontagentDatabaseHelper.getInstance(context);
        }

        try {
            long count = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");
            // The table is capped at MAX_NUMBER_OF_EVENTS rows. At the cap, one row is removed
            // before inserting, so the count stays at 1000 rather than growing.
            if (count >= MAX_NUMBER_OF_EVENTS) {
                deleteRowAndInsertNewRow(url);
            } else {
                // A return of -1 is logged and reported as a generic error; the event is not kept
                // anywhere else.
                if (insertRow(url) == -1) {
                    bfgLog.e(TAG, "There was an error writing to the database.");
                    bfgReporting.sharedInstance().logGenericError("ktCustomEventError", new Hashtable<String, Object>() {{
                        put("error", "could not write to database");
                    }});
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
        }
    }

    /**
     * Returns the new row id, or -1 if the insert failed or threw.
     */
    private static long insertRow(String url) {
        long newRowID = -1;

        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            // create a new map of values
            ContentValues cv = new ContentValues();
            Date date = new Date(); // create a record with the current date
            cv.put("url", url);
            // The date is stored as milliseconds since the epoch.
            cv.put("date", date.getTime());

            UUID uuid = UUID.randomUUID();
            // A random UUID identifies the row for deletion after it has been sent, independent of
            // the row id.
            cv.put("uuid", uuid.toString());

            // insert the new row, returning the primary key value of the new row
            newRowID = db.insert("bfgKontagent", null, cv);
        } catch (Exception e) {
            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
        }


        return newRowID;
    }

    private static void deleteRowAndInsertNewRow(String url) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            // Only the first row of this ordering is deleted, which frees room for exactly one
            // insert.
            String query = "SELECT * FROM bfgKontagent ORDER BY datetime(date, 'unixepoch') DESC;";
            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                // Define 'where' part of query.
                String selection = "uuid = ?";
                // Specify arguments in placeholder order.
                String[] selectionArgs = {uuid};
                // Issue SQL statement.
                db.delete("bfgKontagent", selection, selectionArgs);
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + url + "] hit exception : " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The insert runs even when the delete found no row or threw, since that exception is
        // caught above.
        insertRow(url);
    }

    private static void deleteRow(String uuid) {
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            // Define 'where' part of query.
            String selection = "uuid = ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs = {uuid};
            // Issue SQL statement.
            db.delete("bfgKontagent", selection, selectionArgs);

            Context context = bfgManager.getBaseContext();
            if (bfgAssert.isNotNull(context, "NullPointerException: Unable to start bfgKTCustomEventManager. Context cannot be null.")) {
                // Restarting the service after each delete is what drains the queue: every intent
                // sends at most one event, and a successful send schedules the next.
                bfgKTCustomEventManager.startService(context);
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
    }

    /**
     * Returns an empty map when the table is empty or the query fails. A key is present only when
     * its column is non-empty, so callers must check both keys.
     */
    private static HashMap<String, String> getEventFromDatabase() {
        Cursor cursor = null;
        HashMap<String, String> queryResults = new HashMap<>();

        try {
            SQLiteDatabase db = sDbHelper.getReadableDatabase();
            // Uses the same ordering as deleteRowAndInsertNewRow, so the row sent next is the same
            // row that would be dropped at the cap.
            String query = "SELECT * FROM bfgKontagent ORDER BY datetime(date, 'unixepoch') DESC;";
            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                if (!TextUtils.isEmpty(url)) {
                    queryResults.put("url", url);
                }

                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                if (!TextUtils.isEmpty(uuid)) {
                    queryResults.put("uuid", uuid);
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return queryResults;
    }

    // #####################################################
    // HTTP REQUESTS
    // #####################################################

    public static void sendKontagentRequest() {
        // This flag is read by onHandleIntent to avoid starting a second send. It is cleared on
        // every way out of the locked block.
        sQueueRunning = true;

        HashMap<String, String> queryResults = getEventFromDatabase();
        String url = queryResults.get("url");
        String uuid = queryResults.get("uuid");

        // LOCK serializes the validity checks, the HTTP request and the row delete across
        // concurrent callers.
        synchronized (LOCK) {
            // url must be non-empty and valid to continue processing; a stored row without one
            // can never be sent, so it is removed to let the next row go
            if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
                if (!TextUtils.isEmpty(uuid)) {
                    deleteRow(uuid);
                }
                sQueueRunning = false; return;
            }

            // If there is no reference to the UUID then it is invalid for deletion
            if (TextUtils.isEmpty(uuid)) {
                sQueueRunning = false; return;
            }

            // check connection status
            if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                // A reachability value of 0 means no connection, and the event stays queued.
                sQueueRunning = false; return; // no Internet connection, NSNotification will re-start the queue.
            }

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse httpResponse = httpclient.execute(request);

                // A 400 also removes the row, so a request the server rejects is not sent again;
                // any other status, or an exception, leaves the row in place to be retried on the
                // next start.
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
                        httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                    deleteRow(uuid); // request was answered so we can remove it
                }
                // The client serves this one request; shutting it down releases its connection.
                httpclient.getConnectionManager().shutdown();

            } catch (Exception e) {
                // Don't do anything here, we assume the failure was due to the lack of a reliable internet connection.
                // Once the device's connection establishes the queue will start again using the NSNotification observer start mechanism

                bfgLog.e(TAG, "Exception creating or executing http request: " + e);

            }

            sQueueRunning = false;
        }


    }


    // ##########################################################
    // NSNotification observers
    // ##########################################################

    public static void notification_application_resumed(NSNotification notification) {
        bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
    }

    public static void notification_network_changed(NSNotification notification) {
        // Starting only when reachable avoids starting the service on a change to a disconnected
        // state.
        if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) { // only proceed if the network is reachable
            bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
        }
    }

    // ##########################################
    // INTENTSERVICE LIFECYLE EVENTS
    // ##########################################

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification observers are registered for as long as the service exists and are
        // removed in onDestroy.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The helper is assigned again here so that this intent uses a helper from the current
        // application context.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());

        try {
            // Certain initial events are sent before a network connection is initialized
            // In order to avoid calling sendKontagentRequest unnecessarily we first check the connection state
            if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) { // only proceed if we are connected, as determined by bfgReachability


                // A send is started only when at least one row is queued and no send is already
                // marked running.
                long count = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");
                if (count > 0 && !sQueueRunning) { // check the latch, preventing the queue repetitively re-starting itself, after entering lifecycle events
                    sendKontagentRequest(); // send kontagent request with the first queued event
                }
            }
        } catch(Exception e) {
            bfgLog.e(TAG, "onHandleIntent() hit exception: "+e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sDbHelper.close();
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }
}
