package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Shared helpers: threads, resources, files, app and device details, URL keywords and the device
 * and advertising ids.
 */
public class bfgUtils {
    private static final String TAG = bfgUtils.class.getSimpleName();

    // region Setup and threads

    /**
     * Creates the shared instance and starts fetching the advertising ids.
     */
    public static void initialize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static bfgUtils sharedInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The screen density bucket, 0 (lowest) to 3 (highest).
     */
    public int getScreenResolutionType() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Runs the runnable at once when called on the main thread, else posts it to the main looper.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean onUiThread() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void runTaskOnBackgroundThread(@NonNull Runnable runnable) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Tasks given here run one at a time, in the order given, on one background thread.
     */
    public static void runTaskSequentiallyOnBackgroundThread(@NonNull Runnable runnable) {
        throw new UnsupportedOperationException("not written yet");
    }

    // endregion

    // region Resources and files

    /**
     * The string resource with this name; never null.
     */
    @NonNull
    public static String getStringFromRes(@NonNull String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getColorFromRes(@NonNull String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * 0 when the resource does not exist.
     */
    public static int getResourceId(@NonNull Context context, @NonNull String type, @NonNull String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The JSON object in res/raw/name, or null when there is none.
     */
    @Nullable
    public static Hashtable<String, Object> getJSONObjectFromRes(@NonNull String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The JSON object stored in the app's private file, or the given table when the file cannot
     * be read.
     */
    public static Hashtable<String, Object> readFromDisk(@NonNull Context context, @NonNull String fileName, Hashtable<String, Object> defaultTable) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void writeToFile(@Nullable Context context, @NonNull String fileName, @NonNull Hashtable<String, Object> table) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * A named table kept across launches; an empty table when none was stored.
     */
    @NonNull
    public static Hashtable<String, Object> getPasteboardItem(@NonNull String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setPasteboardItem(@NonNull String name, @NonNull Hashtable<String, Object> item) {
        throw new UnsupportedOperationException("not written yet");
    }

    // endregion

    // region App, locale and URLs

    @Nullable
    public static String getAppVersionCode() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getAppIdentifier() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getAppDisplayName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String userPreferredLanguage() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Fills the keywords of a URL template: VAR_SERVER from the setting serverKey (or
     * defaultServer), VAR_LANGUAGE, VAR_BUNDLE_ID, VAR_APP_VERSION and VAR_APP_STORE.
     */
    public static String standardizeGetURL(@NonNull String serverKey, @NonNull String defaultServer, @NonNull String urlTemplate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String replaceString(@NonNull String text, @NonNull String find, @NonNull String replacement) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String replace_U1LINK_Keywords(@NonNull String url, @Nullable String uiType) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Fills VAR_UDID and VAR_GAME_ID in the URL. A null udid or gameId means the device's own.
     */
    public static String replaceURLKeywords(@Nullable String udid, @Nullable String gameId, @NonNull String url, @Nullable Hashtable<String, String> extraKeywords) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isIntentFromDeepLink(@Nullable Intent intent) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Nullable
    public static String getDeepLinkUrl(@Nullable Intent intent) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getCurrentYear() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getDeviceCarrier() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The screen size such as "1080x1920".
     */
    public static String getResolution(boolean portrait) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isTablet() {
        throw new UnsupportedOperationException("not written yet");
    }

    // endregion

    // region Device ids and keys

    /**
     * 40 hexadecimal characters; all zeros while the id is unknown.
     */
    @NonNull
    public static String bfgUDID() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Nullable
    public static String googleAid() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Nullable
    public static String amazonAid() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean googleOptedOutOfAds() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean amazonOptedOutOfAds() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Nullable
    public static String getUniqueIdentifier() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String sha1StringAsHex(@NonNull String text) throws NoSuchAlgorithmException {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Fetches the store licence key in the background, then posts NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED
     * or NOTIFICATION_IAB_KEY_DECRYPT_FAILED.
     */
    public static void getAndroidStoreKey() {
        // No key is made here: the configured android_store_key is handed on, or its absence.
        String key = com.telvator.bfglib.bfgSettings.getString(com.telvator.bfglib.bfgSettings.BFG_SETTING_STORE_KEY, null);
        boolean configured = key != null && !key.isEmpty();
        com.telvator.bfglib.NSNotificationCenter.PostNotification(com.telvator.bfglib.NSNotification.notificationWithName(configured
                ? com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED
                : com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED, configured ? key : null), 0);
    }

    // endregion
}
