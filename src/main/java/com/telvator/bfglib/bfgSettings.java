/*
 * Holds the library's key/value settings in one process-wide instance with two tables: a main
 * table that is loaded from and written back to storage, and an override table, loaded from a
 * resource or a test JSON string, that wins on every read. initialize builds the instance, loads
 * the stored values, opens a gateway and registers for app pause and stop notifications, which
 * save the main table. Every static accessor waits on that gateway, so callers block until
 * initialize has run. loadSettingsFromFile then merges resource defaults and replaces the
 * overrides, set edits the main table and posts a change notification, and the typed getters
 * coerce stored values. The JSON helpers convert between org.json trees and nested Hashtable and
 * Vector values in both directions.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgReadWriteLock;
import com.telvator.bfglib.bfgutils.bfgUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings {

    private static final String TAG          = "bfgSettings";
    /**
     * Storage name under which loadFromDisk reads and saveToFile writes the main table.
     */
    private static final String BFGLIB_PREFERENCES = "bfglib_settings";
    private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";
    /**
     * Set true at the end of initialize and never reset to false.
     */
    private static boolean sIsInitialized = false;
    /**
     * Static context used only by loadFromDisk; it is set by initializeWithContext or filled
     * lazily from the manager's working context.
     */
    private static Context mContext;

    /**
     * Name of the notification that set posts; its dictionary carries "key", plus "value" unless
     * the key was removed.
     */
    public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";
    /**
     * Setting keys; the string values are the names used inside the stored JSON and the settings
     * resource files.
     */
    public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
    public static final String BFG_SETTING_UID = "UID";
    public static final String BFG_SETTING_BFGUDID = "BFGUDID";
    public static final String BFG_SETTING_HASOFFERS = "hasoffers";
    public static final String BFG_SETTING_RAVE = "rave";
    public static final String BFG_SETTING_GDN = "bfg_gdn";
    public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";
    public static final String BFG_SETTING_KONTAGENT = "kontagent";
    public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
    public static final String BFG_SETTING_RATING_URL = "rating_url";
    public static final String BFG_SETTING_RATING_USED = "rating_happened";
    public static final String BFG_SETTING_VMODE = "vmode";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN = "game_service_token";
    public static final String BFG_SETTING_GAME_SERVICE_IDENTIFIER = "game_service_identifier";
    public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
    public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
    public static final String BFG_SETTING_SESSION_ENDTIME = "session_endtime";
    public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
    public static final String BFG_SETTING_SESSION_ID = "session_id";
    private static final String BFG_SETTING_OVERRIDE_SETTINGS_PATH = "override_settings_path";
    public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
    public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
    public static final String BFG_SETTING_GDPR_URL_DOMAIN_DBG = "gdpr_serverdomain";
    public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mts_serverdomain";
    public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION = "session_duration";
    public static final String BFG_SETTING_APP_ID = "app_store_id";
    public static final String BFG_SETTING_APP_STORE = "app_store";
    public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
    public static final String BFG_SETTING_STORE_KEY = "android_store_key";
    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";
    public static final String BFG_TOAST_ENABLED = "bfg_toast_enabled";
    public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";
    public static final String BFG_SETTING_GAID = "GoogleAdvertisingID";
    public static final String BFG_SETTING_GAID_ENABLED = "googleAdvertisingEnabled";
    public static final String BFG_SETTING_AAID = "AmazonAdvertisingID";
    public static final String BFG_SETTING_AAID_ENABLED = "amazonAdvertisingEnabled";
    public static final String BFG_OVERRIDE_APP_NAME = "bfg_override_app_name";
    public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";
    public static final String BFG_SETTING_REVIEW_URL = "review_url";
    public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "notification";
    public static final String BFG_UA_TEST_DATABASE_PATH = "ua_test_database_path";
    public static final String BFG_UA_TEST_SCRIPT_PATH = "ua_test_script_path";
    public static final String BFG_SETTING_REPORTING_PERCENTAGE = "reportingPercentage";
    public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";
    public static final String BFG_SETTING_AUTHFLOW_REPORTING_PERCENTAGE = "authFlowReportingSamplePercentage";
    public static final String BFG_SETTING_MOCK_VOLLEY_PATH = "mock_volley_path";
    public static final String BFG_SETTING_MOCK_VOLLEY_SLEEP = "mock_volley_sleep";
    public static final String BFG_SETTING_ENABLE_PERFMON = "enablePerfMon";
    public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE = "placementDebugMode";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT = "game_service_token_environment";
    public static final String BFG_SETTING_MESSAGE_ENV = "message_env";
    public static final String BFG_SETTING_CRASH_ANALYTICS = "crashanalytics";
    public static final String BFG_SETTING_SUSPEND_CLASS_LIST = "gateway_suspend_class_list";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
    public static final String BFG_SETTING_RANDOM_SLOWDOWN_MIN_MS = "random_slowdown_min_ms";
    public static final String BFG_SETTING_RANDOM_SLOWDOWN_MAX_MS = "random_slowdown_max_ms";


    /**
     * Keys read by the promo dashboard code.
     */
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
    public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
    public static final String BFGPROMODASHBOARD_SETTING_LAST_SHOWN_DTM = "dashboard_last_shown_dtm";

    /**
     * Created once, inside the synchronized initialize.
     */
    private static bfgSettings sSharedInstance = null;
    /**
     * Guards both tables: readers take the read lock, and set, the loaders and the background save
     * coordinate through it.
     */
    private final bfgReadWriteLock mReadWriteLock = new bfgReadWriteLock();
    /**
     * Opened at the end of initialize; getSharedInstance waits on it, so accessors cannot see a
     * half-loaded instance.
     */
    private static final Gateway sGateway = new Gateway(TAG, false);

    /**
     * Main table; it is the only table that saveToFile persists and the only one that set
     * modifies.
     */
    private Hashtable<String, Object> mSettings;
    /**
     * Override table; it is never persisted, and any key present here shadows the same key in
     * mSettings on get.
     */
    private Hashtable<String, Object> mOverrideSettings;

    /**
     * Synchronized, so concurrent first calls create only one instance; later calls keep that
     * instance but still reopen the gateway and add the pause and stop observers again.
     */
    public static synchronized void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");

        if (sSharedInstance == null) {
            sSharedInstance = new bfgSettings();
            // Both tables exist before loading: readFromDisk receives mSettings as its input
            // table, and loadOverrideSettings may call clear on mOverrideSettings.
            sSharedInstance.mSettings = new Hashtable<>();
            sSharedInstance.mOverrideSettings = new Hashtable<>();
            sSharedInstance.loadFromDisk();
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }

        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opened only after loadFromDisk has finished, so threads waiting in getSharedInstance
        // wake up to loaded values.
        sGateway.open();

        sIsInitialized = true;

        // The observer method is given by name as a string, so it must stay in step with
        // notificationResignation; pause and stop both trigger a background save.
        NSNotificationCenter.AddObserver(sSharedInstance, "notificationResignation", "bfg_app_pause",    null);
        NSNotificationCenter.AddObserver(sSharedInstance, "notificationResignation", "bfg_app_stop",     null);
    }

    @NonNull
    private static bfgSettings getSharedInstance() {
        // Blocks callers until initialize has opened the gateway, including calls made on other
        // threads before startup.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    public static boolean isInitialized() {
        return sIsInitialized;
    }

    public static void initializeWithContext(@NonNull Context context) {
        // With a null context the assert reports the problem and nothing is initialized.
        if (bfgAssert.isNotNull(context, "Context param cannot be null in initializeWithContext")) {
            mContext = context;
            initialize();
        }
    }

    /**
     * Defaults must load before overrides. A null or unknown name makes loadDefaults fall back to
     * the bfg_default_settings resource.
     */
    public static void loadSettingsFromFile(@Nullable String name) {
        bfgSettings s = getSharedInstance();
        s.loadDefaults(name);
        s.loadOverrideSettings();

        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
    }

    /**
     * Only queues the save on a background thread, so the data may not be on disk yet when this
     * returns.
     */
    public static void write() {
        bfgSettings s = getSharedInstance();
        s.saveToFile();
    }

    /**
     * A null value removes the key. Only the main table changes, so an override for the same key
     * still wins in get.
     */
    public static void set(@NonNull String key, @Nullable Object value) {
        if (bfgAssert.isNotNull(key, "key param cannot be null in set")) {
            bfgSettings s = getSharedInstance();
            try {
                s.mReadWriteLock.lockWrite();
                if (value != null) {
                    s.mSettings.put(key, value);
                } else {
                    s.mSettings.remove(key);
                }
            } finally {
                s.mReadWriteLock.unlockWrite();
            }

            // Hashtable rejects null values, so "value" is left out when the key is being removed.
            Hashtable<String, Object> dictionary = new Hashtable<>();

            dictionary.put("key", key);
            if (value != null) {
                dictionary.put("value", value);
            }

            // Posted after the write lock is released, so observers that call get do not block on
            // this thread's lock.
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, dictionary), 0L);
        }
    }

    @Nullable
    public static Object get(@NonNull String key) {
        Object o;
        // A null key yields null once the assert has reported it.
        if (!bfgAssert.isNotNull(key, "key param cannot be null in get")) {
            o = null;
        } else {
            bfgSettings s = getSharedInstance();
            try {
                s.mReadWriteLock.lockRead();
                // Override first: with override {"vmode":1} and settings {"vmode":0}, get("vmode")
                // returns 1. Neither Hashtable holds nulls, so a null here means the key is
                // absent.
                o = (s.mOverrideSettings.get(key) == null ? s.mSettings.get(key) : s.mOverrideSettings.get(key));
            } finally {
                s.mReadWriteLock.unlockRead();
            }
        }

        return o;
    }

    @Nullable
    public static Object get(@NonNull String key, @Nullable Object withDefault) {
        // The default is used only when the key is absent from both tables.
        Object result = get(key);
        return result != null ? result : withDefault;
    }

    /**
     * Strings are parsed and Numbers are truncated: "42" gives 42, 3.9 gives 3, while "4.5",
     * "abc", a Boolean or a missing key give withDefault.
     */
    public static int getInteger(@NonNull String key, int withDefault) {
        int iResult = withDefault;
        Object settingValue = get(key);
        if (settingValue instanceof String) {
            try {
                // Integer.valueOf throws NumberFormatException on non-integer text or on values
                // outside the int range, which lands on the default below.
                iResult = Integer.valueOf((String)settingValue).intValue();
            } catch (NumberFormatException e) {
                bfgLog.w(TAG, String.format(Locale.US, "Invalid Integer value of '%s'. Using default value of %d instead",
                                                        settingValue, withDefault));
                iResult = withDefault;
            }
        } else if (settingValue instanceof Number) {
            iResult = ((Number)settingValue).intValue();
        }
        return iResult;
    }

    /**
     * Same rules as getInteger, with the long range; for example "9000000000" parses here although
     * it would fall back to the default in getInteger.
     */
    public static long getLong(@NonNull String key, long withDefault) {
        long lResult = withDefault;
        Object settingValue = get(key);
        if (settingValue instanceof String) {
            try {
                lResult = Long.valueOf((String)settingValue).longValue();
            } catch (NumberFormatException e) {
                bfgLog.w(TAG, String.format(Locale.US, "Invalid Long value of '%s'. Using default value of %d instead",
                                                        settingValue, withDefault));
                lResult = withDefault;
            }
        } else if (settingValue instanceof Number) {
            lResult = ((Number)settingValue).longValue();
        }
        return lResult;
    }

    /**
     * Only String values count: a stored Integer 5 returns withDefault, not "5".
     */
    @Nullable
    public static String getString(@NonNull String key, @Nullable String withDefault){
        String strResult = withDefault;
        Object settingValue = get(key);
        if (settingValue instanceof String && settingValue != null) {
            strResult = settingValue.toString();
        }
        return strResult;
    }

    /**
     * Accepts Boolean or Integer only: Integer 2 gives true and 0 gives false, while a Long 1 or
     * the string "true" gives withDefault.
     */
    public static boolean getBoolean(@NonNull String key, @Nullable boolean withDefault){
        boolean bolResult = withDefault;
        Object settingValue = get(key);
        if (settingValue instanceof Boolean) {
            bolResult = ((Boolean) settingValue).booleanValue();
        } else if (settingValue instanceof Integer) {
            if (((Integer) settingValue).intValue() != 0) {
                bolResult = true;
            } else {
                bolResult = false;
            }
        }
        return bolResult;
    }

    /**
     * Strings are parsed and Numbers are widened: "1.5" gives 1.5 and Integer 2 gives 2.0;
     * unparsable text gives withDefault.
     */
    public static double getDouble(@NonNull String key, double withDefault) {
        double dResult = withDefault;
        Object settingValue = get(key);
        if (settingValue instanceof String) {
            try {
                dResult = Double.valueOf((String)settingValue);
            } catch (NumberFormatException e) {
                bfgLog.w(TAG, String.format(Locale.US, "Invalid Double value of '%s'. Using default value of %f instead",
                                                        settingValue, withDefault));
                dResult = withDefault;
            }
        } else if (settingValue instanceof Number) {
            dResult = ((Number)settingValue).doubleValue();
        }
        return dResult;
    }

    /**
     * Any Vector is returned as-is without checking its element types. The warning is logged
     * whenever the value is not a Vector, including when the key is absent.
     */
    @Nullable
    public static Vector<String> getStringVector(@NonNull String key, @Nullable Vector<String> withDefault) {
        Vector<String> result = withDefault;
        Object settingValue = get(key);
        if (settingValue instanceof Vector) {
            result = (Vector<String>) settingValue;
        } else {
            bfgLog.w(TAG, String.format(Locale.US, "Invalid Vector<String> value of '%s'. Using default value instead",
                                                    settingValue, withDefault));
        }
        return result;
    }

    @Nullable
    public static Vector<Hashtable<String, Object>> getDictionaryArray(@NonNull String key, @Nullable Vector<Hashtable<String, Object>> withDefault) {
        Vector<Hashtable<String, Object>> result = withDefault;

        Object settingValue = get(key);
        if (settingValue instanceof Vector) {
            Vector vctObjects = (Vector) settingValue;
            if (vctObjects.size() > 0) {
                Object pTable = vctObjects.elementAt(0);
                if (pTable instanceof Hashtable) {
                    result = (Vector<Hashtable<String, Object>>) settingValue;
                }
            }
        }

        return result;
    }

    @NonNull
    private static Hashtable<String, Object> parseJSONObject(@NonNull JSONObject jsonRoot, @Nullable Hashtable<String, Object> inTable) {
        Hashtable<String, Object> retVal = inTable;
        if (retVal == null) {
            retVal = new Hashtable<>();
        }

        if (bfgAssert.isNotNull(jsonRoot, "jsonRoot param cannot be null in parseJSONObject")) {
            try {
                Iterator iterator = jsonRoot.keys();
                while (iterator.hasNext()) {
                    Object objValue = iterator.next();

                    if (objValue instanceof String) {

                        String strKey = (String) objValue;
                        objValue = jsonRoot.get(strKey);

                        if (objValue instanceof JSONArray) {
                            //  The value is an array
                            JSONArray jsonArray = (JSONArray) objValue;
                            // The first element decides how the whole array is read.
                            int iCount = jsonArray.length();
                            Vector<Object> arrayObjects = new Vector<>();

                            // An empty array, or one whose first element is neither a String nor
                            // an object (for example [1,2]), is stored as an empty Vector.
                            if (iCount > 0) {
                                //  Array of objects
                                Object objUnknown = jsonArray.get(0);

                                if (objUnknown instanceof String) {
                                    //  String array - read in all strings
                                    for (int i = 0; i < iCount; i++) {
                                        // toString is applied to every element, so ["a", 5]
                                        // becomes the strings "a" and "5".
                                        arrayObjects.add(jsonArray.get(i).toString());
                                    }
                                } else if (objUnknown instanceof JSONObject) {
                                    //  Object array - read in all objects
                                    for (int i = 0; i < iCount; i++) {
                                        objValue = jsonArray.get(i);
                                        // A later element that is not a JSONObject throws
                                        // ClassCastException. The catch below then stops the loop,
                                        // keeping the keys already stored and dropping the rest.
                                        objValue = parseJSONObject((JSONObject) objValue, null);
                                        arrayObjects.add(objValue);
                                    }
                                }
                            }

                            retVal.put(strKey, arrayObjects);
                        } else if (objValue instanceof JSONObject) {
                            //  The value is an inner object
                            objValue = parseJSONObject((JSONObject) objValue, null);
                            if (objValue != null && objValue instanceof Hashtable) {
                                retVal.put(strKey, objValue);
                            }
                        } else {
                            //  Regular value
                            retVal.put(strKey, objValue);
                        }
                    }
                }

            } catch (Exception e) {
                // A parse failure is only logged at debug level; the caller receives whatever was
                // stored before it.
                bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
            }
        }

        return retVal;
    }

    @Nullable
    public static Hashtable<String, Object> readFromJSON(@Nullable String strJson, @Nullable Hashtable<String, Object> inTable) {
        Hashtable<String, Object> retVal = inTable;
        JSONObject jsonRoot = null;
        if (strJson != null) {
            try {
                jsonRoot = new JSONObject(strJson);
                retVal = parseJSONObject(jsonRoot, retVal);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array");
            }

            // jsonRoot is assigned only once the JSONObject constructor succeeds, so the array
            // attempt runs only when the text is not an object.
            if (jsonRoot == null) {
                try {
                    JSONArray jsonArray = new JSONArray(strJson);
                    jsonRoot = new JSONObject();
                    jsonRoot.put("unnamed-array", jsonArray);
                    retVal = parseJSONObject(jsonRoot, retVal);
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Failed to read JSON string as array", e);
                }
            }
        }

        return retVal;
    }

    @NonNull
    private static JSONObject writeJSONObject(@NonNull Hashtable<String, Object> table) {
        JSONObject jsonRoot = new JSONObject();

        if (bfgAssert.isNotNull(table, "table param cannot be null in writeJSONObject")) {
            try {
                Set<String> keySet = table.keySet();
                Iterator iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    String strKey = (String) iterator.next();
                    Object objValue = table.get(strKey);
                    JSONObject objJsonObject;
                    JSONArray jsonArray = new JSONArray();

                    if (objValue instanceof Hashtable) {
                        //  It's an inner object
                        Hashtable<String, Object> objTable = (Hashtable<String, Object>) objValue;
                        objJsonObject = writeJSONObject(objTable);
                        jsonRoot.put(strKey, objJsonObject);
                    } else if (objValue instanceof Vector) {
                        //  It's an array
                        Vector<Object> arrayUnknown = (Vector<Object>) objValue;
                        // An empty Vector is written as [], while a non-empty Vector whose first
                        // element is neither a String nor a Hashtable leaves the key out of the
                        // output.
                        if (arrayUnknown.size() > 0) {
                            //  Array of objects
                            Object objUnknown = arrayUnknown.elementAt(0);

                            if (objUnknown instanceof String) {
                                //  String array - read in all strings
                                Vector<String> arrayStrings = (Vector<String>) objValue;
                                for (int i = 0; i < arrayStrings.size(); i++) {
                                    objValue = arrayStrings.elementAt(i);
                                    jsonArray.put(objValue);
                                }
                                jsonRoot.put(strKey, jsonArray);
                            } else if (objUnknown instanceof Hashtable) {
                                //  Object array - read in all objects
                                Vector<Hashtable<String, Object>> arrayTables = (Vector<Hashtable<String, Object>>) objValue;
                                for (int i = 0; i < arrayTables.size(); i++) {
                                    objValue = arrayTables.elementAt(i);
                                    objValue = writeJSONObject((Hashtable<String, Object>) objValue);
                                    jsonArray.put(objValue);
                                }
                                jsonRoot.put(strKey, jsonArray);
                            }
                        } else {
                            jsonRoot.put(strKey, jsonArray);
                        }
                    } else if (objValue instanceof List) {
                        //  A list of Gson objects, such as the startup notifications
                        jsonRoot.put(strKey, new JSONArray(new Gson().toJson(objValue)));
                    } else {
                        //  Regular value
                        jsonRoot.put(strKey, objValue);
                    }
                }
            } catch (Exception e) {
                // A failure stops the loop, and the object built so far is returned.
                bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
            }
        }

        return jsonRoot;
    }

    @NonNull
    public static String writeToJSON(@NonNull Hashtable<String, Object> table) {
        String retVal = null;
        JSONObject jsonRoot = writeJSONObject(table);
        try {
            retVal = jsonRoot.toString();
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
        return retVal;
    }

    /**
     * Observer callback registered in initialize for app pause and stop; it queues a save of the
     * main table.
     */
    public void notificationResignation(@Nullable NSNotification notification) {
        write();
    }

    /**
     * When non-null, loadOverrideSettings parses this JSON instead of reading the
     * bfg_override_settings resource, so it must be set before loadSettingsFromFile runs.
     */
    private static String sTestOverrideSettings = null;

    public static void setTestOverrideSettings(@Nullable String overrideSettings) {
        sTestOverrideSettings = overrideSettings;
    }

    private String getTestOverrideSettings() {
        return sTestOverrideSettings;
    }

    /**
     * Chooses the defaults resource and records "app_version". With no stored version it stores
     * the current code and picks first-launch. With stored "12" and current "13" it stores "13"
     * and picks bfg_upgrade_settings. Equal versions keep the first-launch name.
     */
    private String getSettingsFilename() {
        String settingsFileToOpen = "bfg_first_launch_settings";
        if (get("app_version", null) == null) {
            if (bfgUtils.getAppVersionCode() != null){
                set("app_version", bfgUtils.getAppVersionCode());
            }
        } else {
            // Requires the stored value to be a String holding an integer, and the current version
            // code to be numeric too; parseInt throws otherwise.
            if (bfgUtils.getAppVersionCode() != null && Integer.parseInt((String)get("app_version")) < Integer.parseInt(bfgUtils.getAppVersionCode())) {
                set("app_version", bfgUtils.getAppVersionCode());
                settingsFileToOpen = "bfg_upgrade_settings";
                bfgLog.debug(TAG, String.format(Locale.US, "This is an app update, loading from %s.", settingsFileToOpen));
            }
        }
        return settingsFileToOpen;
    }

    /**
     * Loads the named settings resource, falling back to bfg_default_settings. Keys already set
     * are kept, except that the bfg_upgrade_settings file (matched case-insensitively) overwrites
     * every key it lists.
     */
    public void loadDefaults(@Nullable String name) {
        try {
            mReadWriteLock.lockWrite();

            Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(name);

            if (defaults == null) {
                defaults = bfgUtils.getJSONObjectFromRes("bfg_default_settings");
                if (defaults != null) {
                    bfgLog.e(TAG, String.format(Locale.US, "WARNING: Using deprecated %s file.", "bfg_default_settings"));
                } else {
                    bfgLog.e(TAG, "WARNING: No first launch settings!");
                }
            } else {
                bfgLog.debug(TAG, String.format(Locale.US, "Creating first launch values in settings with: %s", defaults));
            }

            if (defaults != null) {
                // When there is no main table yet, the defaults table itself becomes the main
                // table.
                if (mSettings == null) {
                    mSettings = defaults;
                } else {
                    Iterator iterator = defaults.keySet().iterator();
                    while (iterator.hasNext()) {
                        String strKey = (String) iterator.next();
                        Object objValue = defaults.get(strKey);

                        // Example: stored vmode 1 and default vmode 0 keep 1 after a normal load,
                        // but become 0 when name is bfg_upgrade_settings.
                        if (mSettings.get(strKey) == null || "bfg_upgrade_settings".equalsIgnoreCase(name)) {
                            mSettings.put(strKey, objValue);
                        }
                    }
                }
            }
        } finally {
            mReadWriteLock.unlockWrite();
        }
    }

    /**
     * Replaces the whole override table instead of merging, so keys from an earlier load do not
     * linger.
     */
    private void loadOverrideSettings(){

        try {
            mReadWriteLock.lockWrite();
            Hashtable<String, Object> overrideJson;

            String testOverrideSettingsJson = getTestOverrideSettings();
            if (testOverrideSettingsJson == null) {
                overrideJson = bfgUtils.getJSONObjectFromRes("bfg_override_settings");
            } else {
                // With a null inTable, readFromJSON returns null when the text parses as neither
                // object nor array, which leads to the clear below.
                overrideJson = readFromJSON(testOverrideSettingsJson, null);
            }

            if (overrideJson != null) {
                mOverrideSettings = overrideJson;
            } else {
                // Clears the table in place because mOverrideSettings must stay non-null for get.
                mOverrideSettings.clear();
            }
        } finally {
            mReadWriteLock.unlockWrite();
        }
    }

    /**
     * Falls back to the manager's working context when none was given. Without any context it
     * returns early and leaves the table empty.
     */
    private void loadFromDisk() {
        if (mContext == null) {
            mContext = bfgManager.getWorkingContext();

            if (mContext == null) {
                bfgLog.e(TAG, "Unable to read settings from disk: working context is null");
                return;
            }
        }

        try {
            mReadWriteLock.lockWrite();
            // The table returned by readFromDisk replaces mSettings.
            mSettings = bfgUtils.readFromDisk(mContext, BFGLIB_PREFERENCES, mSettings);
            // The startup notifications were written as a JSON array; their reader takes the list.
            Object notifications = mSettings.get(BFG_SETTING_NOTIFICATION_PROMPTS);
            // After the JSON round trip the prompts come back as a Vector of Hashtables. Gson
            // rebuilds them as a typed ArrayList, which writeJSONObject later serializes through
            // its List branch.
            if (notifications instanceof Vector) {
                Gson gson = new Gson();
                mSettings.put(BFG_SETTING_NOTIFICATION_PROMPTS, gson.fromJson(gson.toJsonTree(notifications), new TypeToken<ArrayList<bfgStartupNotificationParams>>(){}.getType()));
            }
        } finally {
            mReadWriteLock.unlockWrite();
        }
    }

    /**
     * Queues the write on a sequential background thread, so saves happen in the order they were
     * requested.
     */
    public void saveToFile() {
        final Context context = bfgManager.getWorkingContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save settings to file: working context is null");
        }

        bfgUtils.runTaskSequentiallyOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The read lock is held for the whole write, so set, which needs the write
                    // lock, waits until the file has been written.
                    mReadWriteLock.lockRead();
                    bfgUtils.writeToFile(context, BFGLIB_PREFERENCES, mSettings);
                } finally {
                    mReadWriteLock.unlockRead();
                }
            }
        });
    }
}
