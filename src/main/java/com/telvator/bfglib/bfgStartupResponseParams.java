package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * bfgStartupResponseParams encapsulates the response data received from a
 * bfgEndPoint#kBFG_STARTUP request to the bfg server API.
 * The data is used to define settings for and control the behavior of subsystems
 * in the bfglib.
 * <p>
 * The response data includes the following parameters:
 * <p>
 * <ul>
 *     <li>"bundleId" - a package name string that should match the actual package name
 *     of the app.</li>
 *     <li>"appStore" - the app store name, which should match the actual app store name.</li>
 *     <li>"appStoreId" - the id of the specific app in the app store.</li>
 *     <li>"rating_url" - the URL to open the app's rating page in the app store.</li>
 *     <li>"reviewUrl" - the URL to open the review page for the app in the app store.</li>
 *     <li>"crashAnalytics" - flag whether to enable crash reporting.</li>
 *     <li>"reportingPercentage" - percentage of events to send reporting (0 to 100).</li>
 *     <li>"ratingsPrompt" - integer value controlling whether ratings prompts should be
 *     displayed.</li>
 *     <li>"vModeOverride" - a user ID string used to override the server environment.</li>
 *     <li>"tracking" - a list of zero or more vendors and their settings. See {@link bfgStartupTrackingParams bfgStartupTrackingParams}
 *     for details.</li>
 *     <li>"notification" - a list of zero or more notifications.
 *     See {@link bfgStartupNotificationParams bfgStartupNotificationParams}
 *     for details.</li>
 *     <li>"gdnEnabled" - flag whether to enable the GDN service integration.</li>
 * </ul>
 *
 */
public class bfgStartupResponseParams implements JsonValidator {
    private static final String TAG = bfgStartupResponseParams.class.getSimpleName();

    @SerializedName("appStoreId")
    @Expose
    private String    appStoreId;       // App store ID

    /**
     * Null means the server left the field out. jsonIsValid accepts null but rejects values
     * outside 0..100.
     */
    @SerializedName("reportingPercentage")
    @Expose
    private Integer   reportingPercentage; // Integer 0..100. Percentage of events to send reporting.

    @SerializedName("rating_url")
    @Expose
    private String    ratingUrl;        // URL of the app's rating page

    @SerializedName("reviewUrl")
    @Expose
    private String    reviewUrl;        // URL of the app's review page

    /**
     * Controls whether or not to report crashes.
     */
    @SerializedName("crashAnalytics")
    @Expose
    private Integer   crashAnalytics;

    @SerializedName("ratingsPrompt")
    @Expose
    private Integer   ratingsPrompt;   // Controls whether ratings prompts are displayed

    @SerializedName("vModeOverride")
    @Expose
    private String    vModeOverride;   // User ID used to override the server environment

    @SerializedName("appStore")
    @Expose
    private String    appStore;        // Name of the app store

    /**
     * Checked against the installed package name in jsonIsValid. Any difference other than letter
     * case fails validation.
     */
    @SerializedName("bundleId")
    private String    bundleId;         // Name of the product's package

    /**
     * list of the vendors provided by the JSON background. Can be empty.
     */
    @SerializedName("tracking")
    @Expose
    private List<bfgStartupTrackingParams> vendors = new ArrayList<>();

    /**
     * list of notifications. Can be empty
     */
   @SerializedName("notification")
   @Expose
   private List<bfgStartupNotificationParams> notifications = new ArrayList<>();

    /**
     * Flag to indicate whether GDNService integration should be enabled
     */
    @SerializedName("gdnEnabled")
    @Expose
    private Integer gdnEnabled;

    /**
     * Constructor
     */
    public bfgStartupResponseParams() {
        super();
    }

    //region Getters/setters

    public String getAppStoreId() {
        return appStoreId;
    }

    public void setAppStoreId(String appStoreId) {
        this.appStoreId = appStoreId;
    }

    /**
     * Returns null when the field was absent, so unboxing without a check throws
     * NullPointerException.
     */
    public Integer getReportingPercentage() {
        return reportingPercentage;
    }

    public void setReportingPercentage(Integer reportingPercentage) {
        this.reportingPercentage = reportingPercentage;
    }

    public String getRatingUrl() {
        return ratingUrl;
    }

    public void setRatingUrl(String ratingUrl) {
        this.ratingUrl = ratingUrl;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }

    public Integer getCrashAnalytics() {
        return crashAnalytics;
    }

    public void setCrashAnalytics(Integer crashAnalytics) {
        this.crashAnalytics = crashAnalytics;
    }

    public Integer getRatingsPrompt() {
        return ratingsPrompt;
    }

    public void setRatingsPrompt(Integer ratingsPrompt) {
        this.ratingsPrompt = ratingsPrompt;
    }

    public String getVModeOverride() {
        return vModeOverride;
    }

    public void setVModeOverride(String vModeOverride) {
        this.vModeOverride = vModeOverride;
    }

    public List<bfgStartupTrackingParams> getVendors() {
        return vendors;
    }

    /**
     * Null is allowed here. jsonIsValid replaces a null list with an empty one.
     */
    public void setVendors(List<bfgStartupTrackingParams> vendors) {
        this.vendors = vendors;
    }

    public List<bfgStartupNotificationParams> getNotifications() {
        return notifications;
    }

    /**
     * Null is allowed here. jsonIsValid replaces a null list with an empty one.
     */
    public void setNotifications(List<bfgStartupNotificationParams> notifications) {
        this.notifications = notifications;
    }

    public Integer getGdnEnabled() { return gdnEnabled; }

    public void setGdnEnabled(Integer gdnEnabled) {
        this.gdnEnabled = gdnEnabled;
    }
    //endregion

    /**
     * Verifies that the JSON object returned by the server is valid. This checks the
     * package name and app store, the reporting percentage, and creates empty vendor and
     * notification lists if none were returned, so that we won't get NullPointerExceptions
     * because the JSON was blank.
     *
     * <p>
     * Since the JSON might contain multiple entries for both vendor and notification,
     * all the notifications and vendors are checked. If any one of them is invalid,
     * the whole JSON is considered invalid.
     */
    @Override
    public boolean jsonIsValid() {
        // With a null context, the package and app store checks are skipped entirely. Only the
        // percentage and the lists are validated.
        Context context = bfgManager.getBaseContext();

        // In rare unit scenarios, it is possible to have a null context. Test cases
        // that hit that should mock this call to use a valid context.
        if (context != null) {
            // A missing bundleId fails. The comparison ignores case, so "Com.Game" matches
            // "com.game".
            if ((bundleId == null) || !bundleId.equalsIgnoreCase(context.getPackageName())) {
                bfgLog.e(TAG, String.format(Locale.US,"JSON does not pass basic sanity check. Package name (%s) does not match the actual package name (%s)", bundleId, context.getPackageName()));
                return false;
            }

            // A missing appStore fails, and the match also ignores case.
            if ((appStore == null) || !appStore.equalsIgnoreCase(bfgAppUtils.getAppStoreName())) {
                bfgLog.e(TAG, String.format(Locale.US,"JSON does not pass basic sanity check. AppStore (%s) does not match actual app store name (%s)", appStore, bfgAppUtils.getAppStoreName()));
                return false;
            }
        }

        // A missing reporting percentage is allowed
        if ( (reportingPercentage != null) && ((reportingPercentage < 0) || (reportingPercentage > 100)) ) {
            // Both bounds are inclusive: 0 and 100 pass, while -1 and 101 fail.
            bfgLog.e(TAG, String.format(Locale.US,"ReportingPercentage (%d) is outside the allowed range of 0..100", reportingPercentage));
            return false;
        }

        // Create empty vendor and notification lists if they weren't provided in the JSON
        // This handles the multiple edge cases where there is a JSON array for notifications
            // but no tracking sub-JSON (and thus, tracking is null)
        if (notifications == null) {
            bfgLog.debug(TAG, "Creating empty notifications collection");
            // Validation changes this object. After it runs, getNotifications() never returns
            // null.
            notifications = new ArrayList<>();
        }

        // Stops at the first invalid notification and returns false. In that case a null vendor
        // list is left null, because the vendor check below never runs.
        for (bfgStartupNotificationParams notificationParams : notifications) {
            if (!notificationParams.jsonIsValid()) {
                return false;
            }
        }

        // Now go through the vendors and check that each one is valid.
        if (vendors == null) {
            bfgLog.debug(TAG, "Creating empty vendors collection");
            vendors = new ArrayList<>();
        }

        // An empty vendor list passes. The first invalid vendor makes the whole response invalid.
        for (bfgStartupTrackingParams trackingParams : vendors) {
            if (!trackingParams.jsonIsValid())
                return false;
        }

        // Reached with both lists non-null, possibly empty.
        return true;
    }
}
