package com.telvator.bfglib.bfgutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared helpers: threads, resources, files, app and device details, URL keywords and the device
 * and advertising ids.
 */
public class bfgUtils {
    private static final String TAG = bfgUtils.class.getSimpleName();
    private static final String NO_UDID = "0000000000000000000000000000000000000000";
    private static final String PASTEBOARD_FILE_PREFIX = "bfg_pasteboard_";

    private static bfgUtils sSharedInstance;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool();
    private static final ExecutorService sSequentialExecutor = Executors.newSingleThreadExecutor();

    /**
     * The context of the SDK's root activity; null before bfgManager is initialized.
     */
    @Nullable
    private static Context context() {
        return bfgManager.getBaseContext();
    }

    // region Setup and threads

    /**
     * Creates the shared instance and starts fetching the advertising ids. Once they are stored,
     * BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE is posted, whether or not an id was found.
     */
    public static void initialize() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgUtils();
        }
        final Context context = context();
        runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    bfgSettings.set(bfgSettings.BFG_SETTING_GAID, info.getId());
                    bfgSettings.set(bfgSettings.BFG_SETTING_GAID_ENABLED, !info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    bfgLog.w(TAG, "Google advertising id is not available", e);
                }

                // Amazon devices keep their advertising id in the secure settings.
                ContentResolver resolver = context.getContentResolver();
                String amazonId = Settings.Secure.getString(resolver, "advertising_id");
                if (amazonId != null) {
                    bfgSettings.set(bfgSettings.BFG_SETTING_AAID, amazonId);
                    bfgSettings.set(bfgSettings.BFG_SETTING_AAID_ENABLED, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 0);
                }

                String deviceId = googleAid() != null ? googleAid() : (amazonAid() != null ? amazonAid() : getUniqueIdentifier());
                try {
                    if (deviceId != null) {
                        bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, sha1StringAsHex(deviceId));
                    }
                } catch (NoSuchAlgorithmException e) {
                    bfgLog.e(TAG, "SHA-1 is not available for the BFGUDID", e);
                }

                NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null), 0);
            }
        });
    }

    public static bfgUtils sharedInstance() {
        return sSharedInstance;
    }

    /**
     * The screen density bucket, 0 (lowest) to 3 (highest).
     */
    public int getScreenResolutionType() {
        int density = context().getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return 0;
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return 1;
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return 2;
        }
        return 3;
    }

    /**
     * Runs the runnable at once when called on the main thread, else posts it to the main looper.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        if (onUiThread()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runTaskOnBackgroundThread(@NonNull Runnable runnable) {
        sBackgroundExecutor.execute(runnable);
    }

    /**
     * Tasks given here run one at a time, in the order given, on one background thread.
     */
    public static void runTaskSequentiallyOnBackgroundThread(@NonNull Runnable runnable) {
        sSequentialExecutor.execute(runnable);
    }

    // endregion

    // region Resources and files

    /**
     * The string resource with this name; never null.
     */
    @NonNull
    public static String getStringFromRes(@NonNull String name) {
        Context context = context();
        int id = context == null ? 0 : getResourceId(context, "string", name);
        return id == 0 ? "" : context.getString(id);
    }

    public static int getColorFromRes(@NonNull String name) {
        Context context = context();
        int id = context == null ? 0 : getResourceId(context, "color", name);
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    /**
     * 0 when the resource does not exist.
     */
    public static int getResourceId(@NonNull Context context, @NonNull String type, @NonNull String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The JSON object in res/raw/name, or null when there is none.
     */
    @Nullable
    public static Hashtable<String, Object> getJSONObjectFromRes(@NonNull String name) {
        Context context = context();
        int id = (context == null || name == null) ? 0 : getResourceId(context, "raw", name);
        if (id == 0) {
            return null;
        }
        try (InputStream stream = context.getResources().openRawResource(id)) {
            return bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(stream), null);
        } catch (IOException e) {
            bfgLog.e(TAG, "Unable to read raw resource " + name, e);
            return null;
        }
    }

    /**
     * The JSON object stored in the app's private file, or the given table when the file cannot
     * be read.
     */
    public static Hashtable<String, Object> readFromDisk(@NonNull Context context, @NonNull String fileName, Hashtable<String, Object> defaultTable) {
        try (InputStream stream = context.openFileInput(fileName)) {
            return bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(stream), defaultTable);
        } catch (IOException e) {
            bfgLog.debug(TAG, "No readable file " + fileName);
            return defaultTable;
        }
    }

    /**
     * Writes the table as JSON to a temporary file and renames it over the old file, so a reader
     * never sees half a file. A null context means the SDK's own.
     */
    public static void writeToFile(@Nullable Context context, @NonNull String fileName, @NonNull Hashtable<String, Object> table) {
        if (context == null) {
            context = context();
        }
        if (context == null) {
            bfgLog.e(TAG, "Unable to write " + fileName + ": no context");
            return;
        }
        File file = context.getFileStreamPath(fileName);
        File temporaryFile = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporaryFile)) {
            stream.write(bfgSettings.writeToJSON(table).getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        } catch (IOException e) {
            bfgLog.e(TAG, "Unable to write " + fileName, e);
            return;
        }
        if (!temporaryFile.renameTo(file)) {
            bfgLog.e(TAG, "Unable to replace " + fileName);
        }
    }

    /**
     * A named table kept across launches; an empty table when none was stored.
     */
    @NonNull
    public static Hashtable<String, Object> getPasteboardItem(@NonNull String name) {
        Context context = context();
        Hashtable<String, Object> item = new Hashtable<>();
        return context == null ? item : readFromDisk(context, PASTEBOARD_FILE_PREFIX + name, item);
    }

    public static void setPasteboardItem(@NonNull String name, @NonNull Hashtable<String, Object> item) {
        writeToFile(null, PASTEBOARD_FILE_PREFIX + name, item);
    }

    // endregion

    // region App, locale and URLs

    @Nullable
    public static String getAppVersionCode() {
        Context context = context();
        try {
            return context == null ? null : Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppIdentifier() {
        Context context = context();
        return context == null ? null : context.getPackageName();
    }

    public static String getAppDisplayName() {
        Context context = context();
        return bfgSettings.getString(bfgSettings.BFG_OVERRIDE_APP_NAME, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    public static String userPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Fills the keywords of a URL template: VAR_SERVER from the setting serverKey (or
     * defaultServer), VAR_LANGUAGE, VAR_BUNDLE_ID, VAR_APP_VERSION and VAR_APP_STORE (the
     * app_store setting that the purchase layer is started with).
     */
    public static String standardizeGetURL(@NonNull String serverKey, @NonNull String defaultServer, @NonNull String urlTemplate) {
        String url = replaceString(urlTemplate, "VAR_SERVER", bfgSettings.getString(serverKey, defaultServer));
        url = replaceString(url, "VAR_LANGUAGE", userPreferredLanguage());
        url = replaceString(url, "VAR_BUNDLE_ID", String.valueOf(getAppIdentifier()));
        url = replaceString(url, "VAR_APP_VERSION", String.valueOf(getAppVersionCode()));
        return replaceString(url, "VAR_APP_STORE", bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, "google"));
    }

    public static String replaceString(@NonNull String text, @NonNull String find, @NonNull String replacement) {
        return text.replace(find, replacement);
    }

    /**
     * Fills VAR_UI_TYPE with the UI type the link is opened from ("no", "fs", "pm" or "web").
     */
    public static String replace_U1LINK_Keywords(@NonNull String url, @Nullable String uiType) {
        return replaceString(url, "VAR_UI_TYPE", uiType == null ? "" : uiType);
    }

    /**
     * Fills VAR_UDID and VAR_GAME_ID in the URL, then each extra keyword with its value. A null
     * udid or gameId means the device's own BFGUDID and the app's own package name.
     */
    public static String replaceURLKeywords(@Nullable String udid, @Nullable String gameId, @NonNull String url, @Nullable Hashtable<String, String> extraKeywords) {
        url = replaceString(url, "VAR_UDID", udid == null ? bfgUDID() : udid);
        url = replaceString(url, "VAR_GAME_ID", gameId == null ? String.valueOf(getAppIdentifier()) : gameId);
        if (extraKeywords != null) {
            for (Map.Entry<String, String> keyword : extraKeywords.entrySet()) {
                url = replaceString(url, keyword.getKey(), keyword.getValue());
            }
        }
        return url;
    }

    public static boolean isIntentFromDeepLink(@Nullable Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    @Nullable
    public static String getDeepLinkUrl(@Nullable Intent intent) {
        return isIntentFromDeepLink(intent) ? intent.getDataString() : null;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String getDeviceCarrier() {
        TelephonyManager manager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * The screen size such as "1080x1920", the shorter side first when portrait.
     */
    public static String getResolution(boolean portrait) {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        return portrait ? (shorter + "x" + longer) : (longer + "x" + shorter);
    }

    public static boolean isTablet() {
        int size = context().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // endregion

    // region Device ids and keys

    /**
     * 40 hexadecimal characters; all zeros while the id is unknown.
     */
    @NonNull
    public static String bfgUDID() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, NO_UDID);
    }

    @Nullable
    public static String googleAid() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAID, null);
    }

    @Nullable
    public static String amazonAid() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_AAID, null);
    }

    public static boolean googleOptedOutOfAds() {
        return !bfgSettings.getBoolean(bfgSettings.BFG_SETTING_GAID_ENABLED, true);
    }

    public static boolean amazonOptedOutOfAds() {
        return !bfgSettings.getBoolean(bfgSettings.BFG_SETTING_AAID_ENABLED, true);
    }

    @Nullable
    public static String getUniqueIdentifier() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String sha1StringAsHex(@NonNull String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * Hands on the configured android_store_key: posts NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED with
     * it, or NOTIFICATION_IAB_KEY_DECRYPT_FAILED when none is configured.
     */
    public static void getAndroidStoreKey() {
        // No key is made here: the configured android_store_key is handed on, or its absence.
        String key = bfgSettings.getString(bfgSettings.BFG_SETTING_STORE_KEY, null);
        boolean configured = key != null && !key.isEmpty();
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName(configured
                ? bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED
                : bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED, configured ? key : null), 0);
    }

    // endregion
}
