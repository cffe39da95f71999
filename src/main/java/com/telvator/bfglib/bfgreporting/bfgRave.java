package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.sdk.ui.RaveToastDisplay;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The <code>bfgRave</code> class provides an interface to Rave functionality
 * for developers to implement it easily into their games.  This class enables
 * you to display and show all events that occur with the sign in, profile,
 * news letter UI scenes, retrieve information about the current Rave user,
 * and provides functionality to update and gather information about Google
 * login.
 */
public class bfgRave implements RaveLoginStatusListener, RaveAppDataKeysManager.RaveAppDataKeysStateObserver {

    protected bfgRave() {
    }

    /**
     * Delay between RaveReady retries. With the starting retry count of 10, the wait for an ID is
     * capped at about 10 s.
     */
    private static final long RAVE_READY_RETRY_DELAY_MS = 1000;

    private static final long RETRY_UPDATE_STATE_CHANGE_DELAY_MS = 1000;
    static final String RAVE_PREFS = "RAVEPREFS";
    static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";
    private static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    private static final String ACCOUNT_INFO_XML_FILE_NAME = "AccountInfoScene.xml";
    static final short MAX_CACHED_IDS = 10;

    private static int sRaveReadyRetryCount = 10;
    private static boolean sEnableGoogleLogin = false;
    private static boolean sHasSetGoogleLoginState = false;

    /**
     * Index i here pairs with index i in DEFAULT_VALUES.
     */
    private static final String[] DEFAULT_KEYS = new String[]{
            "RaveSettings.General.ServerURL",
            "RaveSettings.General.ConfigUpdateInterval",
            "RaveSettings.General.PhoneContactsUpdateInterval",
            "RaveSettings.Facebook.ContactsUpdateInterval",
            "RaveSettings.GooglePlus.ContactsUpdateInterval",
            "RaveSettings.General.AllowForceDisconnect",
            "RaveSettings.Facebook.ReadPermissions",
            "RaveSettings.General.AutoCrossAppLogin",
            "RaveSettings.General.AutoGuestLogin",
            "RaveSettings.General.ThirdPartySource",
            "RaveSettings.General.AutoInstallConfigUpdates",
            "RaveSettings.General.LogLevel",
            "BigFishSettings.General.NewsletterName",
            "RaveSettings.Facebook.AlwaysUseLiveContacts",
    };
    private static final Object[] DEFAULT_VALUES = new Object[]{
            "https://client.rave-api.com",
            "3600",
            "21600", //6 hours
            "21600", //6 hours
            "21600", //6 hours
            false,
            "public_profile,email,user_friends",
            true,
            true,
            "telvator",
            false,
            "Error",
            "FREE TO PLAY NEWSLETTER",
            true,
    };

    private bfgAuthFlowReporting mAuthFlowReporting;

    /**
     * LoginDetails class provides details for the most recent login of the current user.
     */
    public static class LoginDetails {
        public String previousRaveId;
        public boolean loginViaCAL = false;
    }

    /**
     * This delegate provide Rave component integrations with the user info.
     */
    public interface bfgRaveDelegate {

        /**
         * bfgRaveUserDidLogin callback is executed if Rave user successfully
         * logs in.  On login of a user, data is returned, such as the
         * <code>previousRaveId</code> and <code>loginViaCAL</code>.
         */
        void bfgRaveUserDidLogin(LoginDetails details);

        /**
         * bfgRaveUserDidLogout callback is executed if Rave user successfully
         * logs out.
         */
        void bfgRaveUserDidLogout();

        /**
         * bfgRaveUserLoginError callback is executed if Rave user logging in
         * fails.
         */
        void bfgRaveUserLoginError(Exception error);

        /**
         * bfgRaveProfileSucceeded callback is executed if Rave user is
         * successfully saved.
         */
        void bfgRaveProfileSucceeded();

        /**
         * bfgRaveProfileFailedWithError callback is executed if Rave user
         * fails to save.
         */
        void bfgRaveProfileFailedWithError(Exception error);

        /**
         * bfgRaveProfileCanceled callback is executed if user saving of
         * profile is canceled.
         */
        void bfgRaveProfileCanceled();

        /**
         * bfgRaveSignInSucceeded callback is executed if Rave sign in process
         * is successful.
         */
        void bfgRaveSignInSucceeded();

        /**
         * bfgRaveSignInCOPPAResult callback is executed if Rave sign in COPPA
         * process passed or failed.
         */
        void bfgRaveSignInCOPPAResult(boolean passedCOPPAcheck);

        /**
         * bfgRaveSignInFailedWithError callback is executed if Rave sign in
         * process fails.
         */
        void bfgRaveSignInFailedWithError(Exception error);

        /**
         * bfgRaveSignInCancelled callback is executed if Rave sign in process
         * is canceled.
         */
        void bfgRaveSignInCancelled();

        /**
         * bfgRaveChangeDisplayNameDidSucceed callback is executed if Rave
         * display name change succeeds.
         */
        void bfgRaveChangeDisplayNameDidSucceed();

        /**
         * bfgRaveChangeDisplayNameDidFailWithError callback is executed if
         * Rave display name change fails.
         */
        void bfgRaveChangeDisplayNameDidFailWithError(Exception error);
    }

    /**
     * Called once Rave initialization has been requested, not when it completes.
     */
    public interface RaveStartedListener {
        void onComplete();
    }

    /**
     * Receives the current or volatile Rave ID, or null if none appeared before the retries ran
     * out.
     */
    public interface RaveReadyListener {
        // Callback for listenForRaveReady event
        void onComplete(String raveId);
    }

    /**
     * Eagerly created singleton. The static methods all work on this one instance.
     */
    private static final bfgRave sSharedInstance = new bfgRave();

    /**
     * sharedInstance is a method used to retrieve the shared instance of this
     * bfgRave class.
     *
     * @return The shared instance of the bfgRave class.
     */
    @NonNull
    public static synchronized bfgRave sharedInstance() {
        return sSharedInstance;
    }

    /**
     * Initialization starts only from the UI thread. Off the UI thread this logs and returns
     * without initializing, and callers go on as if Rave were not ready.
     */
    private void initializeIfNotAlreadyInitialized() {
        if (!getBackgroundInitGateway().isOpen()) {
            if (!bfgUtils.onUiThread()) {
                bfgLog.e(TAG, "Attempt to call initializeIfNotAlreadyInitialized from non-UI thread");
                return;
            }
            // mRaveHasBeenInitialized keeps initialize() from running twice while the gateway is
            // still closed, that is, before Rave's completion callback has fired.
            if (!mRaveHasBeenInitialized) {
                synchronized (mRaveHasBeenInitialized) {
                    if (!mRaveHasBeenInitialized) {
                        bfgLog.debug(TAG, "Initializing bfgRave");
                        initialize();
                        mRaveHasBeenInitialized = true;
                    }
                }
            }
        }
    }

    public synchronized boolean isBackgroundInitFinished() {
        return getBackgroundInitGateway().isOpen();
    }

    /**
     * Adds each default only where the key is absent, so values from settings always win.
     * DEFAULT_KEYS and DEFAULT_VALUES are parallel arrays and must keep the same length and order.
     */
    private static void addRaveDefaultsToConfig(Hashtable<String, Object> config) {
        for (int i = 0; i < DEFAULT_KEYS.length; i += 1) {
            if (!config.containsKey(DEFAULT_KEYS[i])) {
                config.put(DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
            }
        }
    }

    public static void waitForRaveReady() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
    }

    /**
     * Starts Rave asynchronously. Ready state is reached only in the completion listener, not when
     * this method returns.
     */
    private void initialize() {
        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");

        // Suppress Rave's toasts with a no-op implementation
        RaveToast.setImplementation(new RaveToastDisplay() {
            @Override
            public void showToast(Context context, String message) {
            }


            @Override
            public void showWelcomeUserToast(Context context, String displayName) {
            }
        });

        RaveCompletionListener initializationCompletionListener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // On an initialization error the gateway is never opened and
                // processRaveReadyListeners is not called, so queued RaveReady listeners stay
                // queued.
                if (e != null) {
                    bfgLog.e(TAG, "Error initializing Rave", e);
                    return;
                }

                // Runs once. Setting mIsInitialized under mInitLock pairs with
                // setRaveAppDataKeyDelegate, so a delegate registered at the same moment is either
                // applied directly there or left pending and applied at the end of this block.
                final bfgRave instance = bfgRave.sharedInstance();
                synchronized (instance.mInitLock) {
                    //borrowing surrogate object's synchronization token
                    bfgLog.d(TAG, "BFG SDK - Rave initialized.");
                    instance.mIsInitialized = true;
                    // A successful initialization is reported to the delegate as a login, with
                    // the same LoginDetails shape and CAL flag reset as the LOGGED_IN branch
                    // of onLoginStatusChanged.
                    if (instance.isDelegateSet()) {
                        LoginDetails details = new LoginDetails();
                        details.loginViaCAL = instance.mCalRequested;
                        details.previousRaveId = CachedRaveIds.getInstance().getPriorRaveId();
                        instance.mDelegate.bfgRaveUserDidLogin(details);
                        instance.mCalRequested = false;
                    }

                    bfgRaveInternal bfgInternal = bfgRaveInternal.sharedInstance();
                    String volatileRaveId = bfgInternal.getVolatileRaveId();
                    // The volatile ID taken at startup is dropped once the real Rave ID turns
                    // out to be the same value.
                    if (volatileRaveId != null && volatileRaveId.equals(bfgInternal.raveId())) {
                        bfgInternal.clearVolatileId();
                    }

                    // Google login is enabled here only if the setting is on and a client ID
                    // is configured. setGoogleLoginEnabled throws if the state was already
                    // fixed, which is logged and ignored.
                    if (RaveSettings.getAsBoolean(BigFishScenePack.CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED)) {
                        if (RaveSettings.get(RaveSettings.GooglePlus.ClientID) != null) {
                            try {
                                bfgRave.sharedInstance().setGoogleLoginEnabled(true);
                            } catch (RaveException ex) {
                                bfgLog.e(TAG, "Exception trying to set Google Login Enabled");
                                ex.printStackTrace();
                            }
                        } else {
                            bfgLog.e(TAG, "Missing valid ClientID value for Google Authentication.");
                        }
                    }

                    // A delegate registered before initialization finished is applied now.
                    // Only the last one registered is kept.
                    if (bfgRave.this.mPendingAppDataKeyDelegate != null) {
                        setRaveAppDataKeyDelegate(bfgRave.this.mPendingAppDataKeyDelegate);
                        bfgRave.this.mPendingAppDataKeyDelegate = null;
                    }
                }
                // The gateway opens only after mInitLock is released. From then on
                // initializeIfNotAlreadyInitialized does nothing and the ADK retry timer can fetch
                // state.
                bfgRave.this.getBackgroundInitGateway().open();
                // Ready listeners run after the gateway opens. If no Rave ID is known yet, this
                // starts the one-second retry cycle instead of firing them.
                bfgRave.this.processRaveReadyListeners();
                bfgLog.d(TAG, "Rave is started, but not yet fully ready");
            }
        };

        // Set before Rave is initialized, so the setting is in place when initialization reads its
        // configuration.
        RaveSettings.set(RaveSettings.General.AutoInstallConfigUpdates, false);
        Hashtable<String, Object> configs = (Hashtable<String, Object>) bfgSettings.get("rave");
        // A "rave" table from bfgSettings is filled with defaults, a Facebook app ID and the
        // permission-check flag, then passed to Rave as a JSON stream. Without that table Rave
        // starts with no configuration at all.
        if (configs != null && configs.size() > 0) {
            addRaveDefaultsToConfig(configs);
            Context context = bfgManager.getBaseContext();
            if (configs.get("RaveSettings.Facebook.ApplicationId") == null) {
                int resourceId = bfgUtils.getResourceId(context, "string", "facebook_app_id");
                String id = "";
                if (resourceId != 0) {
                    id = context.getResources().getString(resourceId);
                }

                if (!TextUtils.isEmpty(id)) {
                    configs.put("RaveSettings.Facebook.ApplicationId", id);
                } else {
                    bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");
                    // Without facebook_app_id, use an invalid placeholder ID so the
                    // other sign in mechanisms keep working.
                    configs.put("RaveSettings.Facebook.ApplicationId", "000000000000");
                }
            }
            // The config value must be a Boolean, or the cast throws ClassCastException. Absent or
            // false leaves Rave's permission checks on.
            Boolean skipPermissionsChecks = (Boolean) configs.get("RaveSettings.Android.SkipPermissionChecks");
            if (skipPermissionsChecks != null && skipPermissionsChecks) {
                bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
            }
            String raveConfigJsonString = bfgSettings.writeToJSON(configs);
            ByteArrayInputStream configStream = new ByteArrayInputStream(raveConfigJsonString.getBytes(StandardCharsets.UTF_8));
            BigFishScenePack.initializeScenePackWithConfig(bfgManager.getBaseContext(), configStream, initializationCompletionListener);
        } else {
            BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(), initializationCompletionListener);
            bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
        }

        // Runs right after the init call, before its completion, so the volatile ID is whatever
        // Rave has at that point.
        bfgRaveInternal.sharedInstance().setVolatileRaveId(MidaLor.getVolatileRaveId());
        // "Started" means initialization has been requested, not that it succeeded. RaveStarted
        // listeners fire here, ahead of RaveReady.
        processRaveStartedListeners();

        // Log cross-app login events
        BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener() {
            @Override
            public void onEvent(String eventKey) {
                bfgLog.d(TAG, eventKey);
            }
        });

        MidaLor.setLoginListener(sSharedInstance);
    }

    private final ConcurrentLinkedQueue<RaveStartedListener> mRaveStartedListeners = new ConcurrentLinkedQueue<RaveStartedListener>();
    private volatile Object mRaveStartedListenersMutex = new Object();
    private boolean mRaveIsStarted = false;

    /**
     * A listener added after Rave has started is called at once, on the caller's thread. A null
     * listener is rejected by the assert and never queued.
     */
    public void listenForRaveStarted(@NonNull RaveStartedListener listener) {
        if (!bfgAssert.isNotNull(listener, "listener param cannot be null in listenForRaveStarted")) {
            return;
        }

        synchronized (mRaveStartedListenersMutex) {
            mRaveStartedListeners.add(listener);
            if (mRaveIsStarted) {
                processRaveStartedListeners();
            }
        }
    }

    /**
     * Drains every queued listener, calling each while holding the mutex, then marks Rave as
     * started. Listeners added later are drained right away by listenForRaveStarted.
     */
    private void processRaveStartedListeners() {
        synchronized (mRaveStartedListenersMutex) {
            for (RaveStartedListener listener = mRaveStartedListeners.poll(); listener != null; listener = mRaveStartedListeners.poll()) {
                bfgLog.debug(TAG, String.format(Locale.US, "Calling RaveStarted listener for %s", listener.toString()));
                listener.onComplete();
            }
            mRaveIsStarted = true;
        }
    }

    private final ConcurrentLinkedQueue<RaveReadyListener> mRaveReadyListeners = new ConcurrentLinkedQueue<RaveReadyListener>();
    private volatile Object mRaveReadyListenersMutex = new Object();

    /**
     * Before initialization completes, the listener waits for the initialization callback. After
     * it, the listener goes through the same ID check and retry logic.
     */
    public void listenForRaveReady(@NonNull RaveReadyListener listener) {
        if (!bfgAssert.isNotNull(listener, "listener param cannot be null in listenForRaveReady")) {
            return;
        }

        synchronized (mRaveReadyListenersMutex) {
            mRaveReadyListeners.add(listener);

            if (mIsInitialized) {
                processRaveReadyListeners();
            }
        }
    }

    private void processRaveReadyListeners() {
        processRaveReadyListeners(false);
    }

    /**
     * reportRaveReadyError is true only when called from the retry timer, so the missing-ID error
     * is logged only after at least one retry. While mRaveReadyTimer is non-null a retry is
     * pending, and this call does nothing.
     */
    private void processRaveReadyListeners(boolean reportRaveReadyError) {
        synchronized (mRaveReadyListenersMutex) {
            if (null == mRaveReadyTimer) {
                String possibleRaveId = sharedInstance().currentRaveId();
                if (possibleRaveId == null) {
                    possibleRaveId = MidaLor.getVolatileRaveId();
                }

                // Listeners fire once a Rave ID (current or volatile) is known, or once the retry
                // budget is spent, in which case they get null. With 10 retries and 1000 ms
                // between them, that is about 10 s after the first attempt.
                if (sRaveReadyRetryCount <= 0 || possibleRaveId != null) {
                    if (possibleRaveId == null && reportRaveReadyError) {
                        bfgLog.debug(TAG, "Attempted to report RaveReady event when Rave ID is not available");
                        Hashtable<String, Object> params = new Hashtable<String, Object>();
                        params.put("errorDescription", "Failed to acquire a rave id after Rave initialization.");
                        params.put("errorCode", ERRORCODE_FAILED_TO_ACQUIRE_RAVE_ID);
                        bfgReporting.sharedInstance().logGenericError("listenForRaveReadyError", params);
                    }

                    final String raveId = possibleRaveId;
                    // Listeners are posted to run later rather than called inline. Each is polled
                    // off the queue, so each one fires at most once.
                    bfgManager.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mRaveReadyListenersMutex) {
                                for (RaveReadyListener listener = mRaveReadyListeners.poll(); listener != null; listener = mRaveReadyListeners.poll()) {
                                    bfgLog.debug(TAG, String.format(Locale.US, "Calling RaveReady listener for %s, have raveId: %s", listener.toString(), (null == raveId) ? "NO" : "YES"));
                                    listener.onComplete(raveId);
                                }
                            }
                        }
                    });

                    if (null != mRaveReadyTimer) {
                        mRaveReadyTimer.cancel();
                        mRaveReadyTimer = null;
                    }
                } else {
                    // sRaveReadyRetryCount is static and never refilled, so retries left over from
                    // one wait are all a later wait gets.
                    sRaveReadyRetryCount--;
                    bfgLog.debug(TAG, String.format(Locale.US, "Calling RaveReady with %d retries left", sRaveReadyRetryCount));
                    retryRaveReady();
                }
            }
        }
    }

    @Nullable
    public static String currentRaveDisplayName() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Null until Rave initialization has completed, and also when there is no current user.
        if (sSharedInstance.mIsInitialized) {
            if (MidaLor.getCurrentUser() != null) {
                return MidaLor.getCurrentUser().getDisplayName();
            }
        }
        return null;
    }

    /**
     * changeRaveDisplayName is a method that is called when a request to
     * change the current Rave user's display name. After completing the
     * requested change, either <code>bfgRaveChangeDisplayNameDidSucceed</code>
     * or <code>bfgRaveChangeDisplayNameDidFailWithError</code> is called on
     * the delegate to indicate the result.
     *
     * @param displayName The name to set as the display name.
     */
    public static void changeRaveDisplayName(@NonNull String displayName) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Failures, including a null name, go only to the delegate. Nothing is thrown to the
        // caller.
        if (displayName == null) {
            bfgLog.e(TAG, "Attempt to change Rave display name failed, new display name cannot be null.");
            if (sSharedInstance.isDelegateSet()) {
                sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Null display name"));
            }
            return;
        }
        if (displayName.length() < 4 || displayName.length() > 16) {
            bfgLog.e(TAG, "Rave display name must be between 4 and 16 characters");
            if (sSharedInstance.isDelegateSet()) {
                sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Display name must be 4-16 characters."));
            }
            return;
        }

        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        // The name is trimmed before it is pushed.
        changes.displayName = displayName.trim();
        MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (e != null) {
                    bfgLog.e(TAG, "Error: Rave display name not changed.");
                    if (sSharedInstance.isDelegateSet()) {
                        sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(e);
                    }
                } else {
                    if (sSharedInstance.isDelegateSet()) {
                        bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                        sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                    }
                }
            }
        });
    }

    /**
     * Fixes the Google login state without changing it, so any later setGoogleLoginEnabled call
     * throws.
     */
    public static void finalizeGoogleLoginStatus() {
        sHasSetGoogleLoginState = true;
    }

    private boolean mIsInitialized = false;
    private boolean mCalRequested = false;
    private bfgRaveDelegate mDelegate;
    private Object mInitLock = new Object();
    private static final String TAG = bfgRave.class.getSimpleName();
    /**
     * Sent as errorCode when RaveReady listeners fire with no Rave ID.
     */
    private static final int ERRORCODE_FAILED_TO_ACQUIRE_RAVE_ID = 2;

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    public boolean isRaveInitialized() {
        return mIsInitialized;
    }

    private RaveLoginStatusListener mExternalLoginStatusListener;

    /**
     * This method is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    public void setupLoginStatusCallbackWithExternalCallback(@Nullable RaveLoginStatusListener externalCallback) {
        mExternalLoginStatusListener = externalCallback;
    }

    /**
     * setDelegate is a method used to set the delegate (a bfgRaveDelegate
     * object) to be used for the <code>bfgRaveDelegate</code> methods.
     *
     * @param raveDelegate bfgRave delegate object to associated callbacks.
     */
    public void setDelegate(bfgRaveDelegate raveDelegate) {
        mDelegate = raveDelegate;
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    public boolean isCurrentGuest() {
        // A guest is anyone neither authenticated nor personalized.
        return !isCurrentAuthenticated() && !isCurrentPersonalized();
    }

    /**
     * Returns true if the current user is using a personalized ID, false
     * otherwise.
     */
    public boolean isCurrentPersonalized() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        return MidaLor.isInitialized() && MidaLor.isPersonalized();
    }

    /**
     * isCurrentAuthenticated is a method that returns a value indicating
     * whether the current user is authenticated.
     *
     * @return A boolean indicating a status of the current user's
     * authentication.  True if the current user is authenticated and false if
     * not.
     */
    public boolean isCurrentAuthenticated() {
        // Initialization is attempted only when no current ID is cached; the answer always comes
        // from the cached IDs.
        CachedRaveIds cachedIds = CachedRaveIds.getInstance();
        if (cachedIds.getCurrentRaveId() == null) {
            sSharedInstance.initializeIfNotAlreadyInitialized();
        }

        return cachedIds.isCurrentAuthenticated();
    }
    /**
     * currentRaveId is a method that returns a String representation of the
     * current user's Rave ID number.
     *
     * @return It returns a string value of the unique identifier (ID) for the
     * user.
     */
    @Nullable
    public String currentRaveId() {
        // Does not trigger initialization; returns null until Rave is initialized and has a
        // current user.
        String raveId = null;
        if (MidaLor.isInitialized()) {
            RaveUser currentUser = MidaLor.usersManager.getCurrent();
            if (null != currentUser) {
                raveId = currentUser.getRaveId();
            }
        }
        return raveId;
    }

    @Nullable
    public RaveUser getCurrentUser() {
        initializeIfNotAlreadyInitialized();
        return MidaLor.getCurrentUser();
    }

    /**
     * lastRaveId is a method that returns a String representation of the
     * current user's last Rave ID number.
     *
     * @return It returns a string value of the last unique identifier (ID)
     * for the user.
     */
    @Nullable
    public String lastRaveId() {
        return CachedRaveIds.getInstance().getPriorRaveId();
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    public boolean isLastGuest() {
        return CachedRaveIds.getInstance().isPriorGuest();
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     *
     * @param activity
     */
    public void presentSignIn(@NonNull Activity activity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentSignIn(activity, null);
    }

    /**
     * presentSignIn is a method used to show the sign in modal UI scene.
     *
     * @param activity - Activity instance from which the scene is being presented.
     * @param origin   - The context that caused this scene to be shown
     */
    public void presentSignIn(@NonNull Activity activity, @Nullable String origin) {
        if (!bfgAssert.isNotNull(activity, "activity parameter cannot be null in presentSignIn")) {
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(new RaveException("activity parameter cannot be null"));
            }
            return;
        }

        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Returns without any delegate callback if a Rave modal is already showing.
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }

        mCalRequested = false;
        Exception ex = modalCanShow("Sign In");
        if (ex == null) {
            showSignIn(activity, origin);
        } else if (isDelegateSet()) {
            mDelegate.bfgRaveSignInFailedWithError(ex);
        }
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     *
     * @param activity
     */
    public void presentProfile(@NonNull Activity activity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentProfile(activity, null);
    }

    /**
     * presentProfile is a method used to show the profile modal UI scene.
     *
     * @param activity - Activity instance from which the scene is being presented.
     * @param origin   - The context that caused this scene to be shown
     */
    public void presentProfile(@NonNull Activity activity, @Nullable String origin) {
        if (!bfgAssert.isNotNull(activity, "activity param cannot be null in presentProfile")) {
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(new RaveException("activity parameter cannot be null"));
            }
            return;
        }

        sSharedInstance.initializeIfNotAlreadyInitialized();
        // A user who is not logged in, or is a guest, is sent to sign-in first.
        // mHasProfileRedirect makes a successful sign-in open the profile next.
        if (!bfgRaveInternal.sharedInstance().showingRaveModal() && (!MidaLor.isLoggedIn() || MidaLor.isLoggedInAsGuest())) {
            mHasProfileRedirect = true;
            presentSignIn(activity, origin);
        } else {
            mCalRequested = false;
            Exception ex = modalCanShow("Profile");
            if (ex == null) {
                showProfile(activity, origin);
            } else if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(ex);
            }
        }
    }

    /**
     * Returns null when the modal may be shown, otherwise an exception naming the reason: not
     * initialized, or another Rave modal open.
     */
    @Nullable
    private Exception modalCanShow(@Nullable String modalViewName) {
        Exception ex = null;
        if (!mIsInitialized) {
            ex = new Exception("Unable to display " + modalViewName + " modal view. Rave is not initialized.");
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            ex = new Exception("Unable to display " + modalViewName + " modal view. A Rave modal is already being displayed.");
        }
        return ex;
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    public void logoutCurrentUser() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Guests are never logged out by this call.
        if (isCurrentAuthenticated() || isCurrentPersonalized()) {
            MidaLor.logOut();
        }
    }

    /**
     * logoutCurrentUserWithScene is a method used to show the logout modal UI
     * scene with a callback.
     *
     * @param activity - Activity instance from which the scene is being presented.
     */
    public void logoutCurrentUserWithScene(@NonNull Activity activity) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        logoutCurrentUserWithScene(activity, null);
    }

    /**
     * logoutCurrentUserWithScene is a method used to show the logout modal UI
     * scene with a callback.
     *
     * @param activity - Activity instance from which the scene is being presented.
     * @param origin   - The context that caused this scene to be shown
     */
    public void logoutCurrentUserWithScene(@NonNull Activity activity, @Nullable String origin) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Unlike the other present methods, a null activity here is thrown rather than reported to
        // the delegate.
        if (activity == null) {
            throw new RaveException("NullPointerException: Activity instance cannot be null.");
        }
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }
        // A guest has nothing to sign out of, so no scene is shown and nothing is thrown.
        if (isCurrentGuest()) {
            return;
        }

        RaveSignOutScene scene = new RaveSignOutScene(activity);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData resultData, RaveException err) {
                if (isDelegateSet() && null == err) {
                    bfgLog.debug(TAG, String.format(Locale.US, "SignOut scene completed with status %s", result.toString()));
                }
                finishAuthFlowReporting();
            }
        });

        startAuthFlowReporting(scene, "sign out", origin);

        scene.show();
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     *
     * @param activity
     */
    public void presentNewsletterSignUp(@NonNull Activity activity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentNewsletterSignUp(activity, null);
    }

    /**
     * presentNewsletterSignUp is a method used to show the sign up for newsletter modal
     * UI scene.
     *
     * @param activity - Activity instance from which the scene is being presented.
     * @param origin   - The context that caused this scene to be shown
     */
    public void presentNewsletterSignUp(@NonNull Activity activity, @Nullable String origin) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (activity == null) {
            bfgLog.e(TAG, "Cannot present newsletter scene, activity instance cannot be null.");
            Exception e = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
            return;
        }
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }
        // Already authenticated users are not shown the newsletter scene, and no callback fires.
        if (MidaLor.isAuthenticated()) {
            return;
        }

        try {
            RaveSignUpEmailScene signUpScene = new RaveSignUpEmailScene(activity, "", true);
            signUpScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException err) {
                    // Called before the delegate check, so the modal flag is cleared even without
                    // a delegate.
                    finishAuthFlowReporting();
                    if (!isDelegateSet()) {
                        return;
                    }
                    switch (result) {
                        case RESULT_SUCCESSFUL:
                            // The newsletter flag is stored only on success and only when a
                            // delegate is set, since the listener returns early otherwise.
                            setNewsletterSignedUp(true);
                            mDelegate.bfgRaveSignInSucceeded();
                            break;
                        case RESULT_CANCELED:
                            mDelegate.bfgRaveSignInCancelled();
                            break;
                        case RESULT_ERROR:
                            mDelegate.bfgRaveSignInFailedWithError(err);
                            break;
                        default:
                            // Should not happen
                            break;
                    }
                }
            });

            startAuthFlowReporting(signUpScene, "newsletter signup", origin);
            signUpScene.show();
        } catch (RaveAlreadyAuthenticatedException e) {
            // Should never happen. Since we check that Rave is not authenticated, the newsletter scene will never try to authenticate
            bfgLog.w(TAG, "Ignoring RaveAlreadyAuthenticatedException exception. It should never happen, but we are logged in, so OK.");
        } catch (Exception e) {
            // The modal flag was set before show() threw
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            bfgLog.e(TAG, e.getMessage());
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
        }
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    @Deprecated
    public boolean getNewsletterSignedUp() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // True if the stored flag is set or the current user is authenticated.
        return bfgSettings.getBoolean("newsletter_subscribed", false) || isCurrentAuthenticated();
    }


    @Deprecated
    public void setNewsletterSignedUp(boolean isSignedUp) {
        bfgSettings.set("newsletter_subscribed", isSignedUp);
        bfgSettings.write();
    }

    /**
     * This interface is reserved for internal use by the SDK.  You should not implement this method yourself.
     */
    @Deprecated
    public void performCrossAppLogin(@NonNull Activity activity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Marks the next reported login as a cross-app login. Only errors come back through this
        // listener; success arrives as a LOGGED_IN status.
        mCalRequested = true;

        BigFishScenePack.checkCrossAppLogin(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception != null && isDelegateSet()) {
                    mDelegate.bfgRaveUserLoginError(exception);
                }
            }
        });
    }

    private void showSignIn(@NonNull final Activity activity, @Nullable String origin) {
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show sign in scene, activity instance cannot be null.");
            Exception e = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
            return;
        }
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }
        if (MidaLor.isAuthenticated()) {
            return;
        }

        RaveAuthHomeScene scene = new RaveAuthHomeScene(activity);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException err) {
                // Ends this flow first, so that a profile redirect can show its own scene
                finishAuthFlowReporting();
                if (isDelegateSet()) {
                    switch (result) {
                        case RESULT_SUCCESSFUL:
                            mDelegate.bfgRaveSignInSucceeded();
                            bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");
                            if (data != null) {
                                mDelegate.bfgRaveSignInCOPPAResult(data.passedCoppaCheck);
                            }
                            // Sign in was requested on the way to the profile scene
                            if (mHasProfileRedirect) {
                                presentProfile(activity);
                                mHasProfileRedirect = false;
                            }
                            break;
                        case RESULT_CANCELED:
                            bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");
                            // Cancel and error both drop a pending profile redirect.
                            mHasProfileRedirect = false;
                            mDelegate.bfgRaveSignInCancelled();
                            break;
                        case RESULT_ERROR:
                            bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");
                            mHasProfileRedirect = false;
                            mDelegate.bfgRaveSignInFailedWithError(err);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        try {
            startAuthFlowReporting(scene, "authStart", origin);
            scene.show();
        } catch (Exception e) {
            // startAuthFlowReporting already set the modal flag; a failed show must clear it or
            // later sign-in attempts return silently.
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            bfgLog.e(TAG, "Failed to show Rave SignIn view", e);
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
        }
    }

    private void showProfile(@NonNull Activity activity, @Nullable String origin) {
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show profile scene, activity instance cannot be null.");
            Exception e = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(e);
            }
            return;
        }
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }

        RaveAccountInfoScene scene = new RaveAccountInfoScene(activity);
        scene.setXmlFilename(ACCOUNT_INFO_XML_FILE_NAME);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(@NonNull RaveCallbackResult result, @Nullable BigFishSignUpData data, @Nullable RaveException err) {
                if (!bfgAssert.isNotNull(result, "result parameter cannot be null in onSceneComplete")) {
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveProfileFailedWithError(err);
                    }
                } else if (isDelegateSet()) {
                    switch (result) {
                        case RESULT_SUCCESSFUL:
                            mDelegate.bfgRaveProfileSucceeded();
                            // Report a display name change made in the profile scene
                            if (MidaLor.getCurrentUser() != null) {
                                String newDisplayName = MidaLor.getCurrentUser().getDisplayName();
                                // Only a non-empty name different from the one captured before
                                // showing counts as a change.
                                if (!TextUtils.isEmpty(newDisplayName) && !newDisplayName.equals(mCurrentDisplayName)) {
                                    mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                                }
                            }
                            break;
                        case RESULT_CANCELED:
                            mDelegate.bfgRaveProfileCanceled();
                            break;
                        case RESULT_ERROR:
                            mDelegate.bfgRaveProfileFailedWithError(err);
                            break;
                        default:
                            break;
                    }
                }
                finishAuthFlowReporting();
            }
        });

        try {
            startAuthFlowReporting(scene, "profile", origin);
            if (MidaLor.getCurrentUser() != null) {
                // Display name captured before the scene opens, so a successful result can tell
                // whether the user changed it.
                mCurrentDisplayName = MidaLor.getCurrentUser().getDisplayName();
            }
            scene.show();
        } catch (Exception e) {
            // Same reset as for sign-in: the flag was set before show() threw.
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            bfgLog.e(TAG, "Failed to show Rave Profile view", e);
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(e);
            }
        }
    }

    @Override
    public void onLoginStatusChanged(@NonNull RaveLoginStatusListener.RaveLoginStatus raveLoginStatus, @Nullable RaveException e) {
        if (!bfgAssert.isNotNull(raveLoginStatus, "raveLoginStatus parameter cannot be null in onLoginStatusChanged")) {
            return;
        }

        initializeIfNotAlreadyInitialized();

        RaveUser user = MidaLor.getCurrentUser();
        // The ID cache and the RaveIdChanged notification are updated only when the Rave ID
        // differs from the cached current one, so repeated status events for the same user post
        // nothing. This runs before the switch, so previousRaveId in LoginDetails is the ID before
        // this login.
        boolean isDuplicateLogin = user != null && user.getRaveId().equals(CachedRaveIds.getInstance().getCurrentRaveId());
        if (user != null && !isDuplicateLogin) {
            CachedRaveIds.getInstance().setNewRaveId(user);
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName(BFG_RAVE_ID_CHANGED, null), 0L);
        }

        switch (raveLoginStatus) {
            case ERROR:
                bfgLog.d(TAG, "BFG SDK - Rave error when login status changed.");
                if (isDelegateSet()) {
                    mDelegate.bfgRaveUserLoginError(e);
                }
                break;
            case LOGGED_IN:
                bfgLog.d(TAG, "BFG SDK - Rave user logged in.");
                if (isDelegateSet()) {
                    LoginDetails details = new LoginDetails();
                    // loginViaCAL is true only if performCrossAppLogin ran since the last reported
                    // login; the flag is cleared once reported.
                    details.loginViaCAL = mCalRequested;
                    details.previousRaveId = CachedRaveIds.getInstance().getPriorRaveId();
                    mDelegate.bfgRaveUserDidLogin(details);
                    mCalRequested = false;
                }
                break;
            case LOGGED_OUT:
                bfgLog.d(TAG, "BFG SDK - Rave user logged out.");
                if (isDelegateSet()) {
                    mDelegate.bfgRaveUserDidLogout();
                }
                break;
            default:
                break;
        }

        // The external listener gets every status, after the delegate and whether or not a
        // delegate is set.
        if (mExternalLoginStatusListener != null) {
            mExternalLoginStatusListener.onLoginStatusChanged(raveLoginStatus, e);
        }
    }

    /**
     * Logs an error every time the delegate is missing; callers then skip the callback.
     */
    private boolean isDelegateSet() {
        if (mDelegate == null) {
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
            return false;
        }
        return true;
    }

    public boolean getGoogleLoginEnabled() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        return sEnableGoogleLogin;
    }

    /**
     * Enables or disables Google login.  The state can only be set once.
     *
     * @param enableGoogleLogin Whether Google login is enabled
     * @throws RaveException if the Google login state has already been set
     */
    public void setGoogleLoginEnabled(boolean enableGoogleLogin) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // The Google login state can be fixed once per process: these flags are static, and the
        // initialization callback may already have set them.
        if (sHasSetGoogleLoginState) {
            throw new RaveException("Rave already initialized with Google Login "
                    + (sEnableGoogleLogin ? "Enabled. " : "Disabled. ")
                    + "Cannot reset Google support after initialization.");
        }
        sEnableGoogleLogin = enableGoogleLogin;
        finalizeGoogleLoginStatus();
    }

    private bfgRaveAppDataKeyDelegate mAppDataKeyDelegate = null;

    // These represent the latest known ADK
    private String mCurrentAppDataKey;
    private String mCurrentDisplayName;

    /**
     * Sets the delegate for App Data Key callbacks.
     *
     * @param delegate App Data Key delegate to set
     */
    public static void setRaveAppDataKeyDelegate(@Nullable final bfgRaveAppDataKeyDelegate delegate) {
        // mInitLock orders this against the initialization callback. Before init the delegate is
        // parked in mPendingAppDataKeyDelegate; after init it is installed, this object becomes
        // the state observer, and polling for the first state starts.
        synchronized (sSharedInstance.mInitLock) {
            if (sSharedInstance.mIsInitialized) {
                sSharedInstance.mAppDataKeyDelegate = delegate;
                RaveAppDataKeys.setStateObserver(sSharedInstance);
                sSharedInstance.retryUpdateADKStateLater();
            } else {
                bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Deferring until Rave is initialized.");

                sSharedInstance.mPendingAppDataKeyDelegate = delegate;
            }
        }
    }

    /**
     * A request to select a new App Data Key, <code>key</code>, which is deferred until
     * the current synchronization has finished. Completion, upon success, is called on the delegate
     * object with <code>bfgRaveSelectAppDataKeyDidSucceed:</code>.
     *
     * @param key Key to be set as the App Data Key
     */
    public static void selectRaveAppDataKey(@Nullable String key) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        RaveAppDataKeys.selectKey(key, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                bfgRaveAppDataKeyDelegate delegate = sSharedInstance.mAppDataKeyDelegate;
                if (null != delegate) {
                    if (null == exception) {
                        delegate.bfgRaveSelectAppDataKeyDidSucceed();
                    } else {
                        delegate.bfgRaveSelectAppDataKeyDidFailWithError(exception);
                    }
                }
            }
        });
    }

    /**
     * A request to obtain a new copy of the currently synced App Data Key from the Rave Services.
     * Completion, upon success, is called on the delegate object with <code>bfgRaveFetchCurrentAppDataKeyDidSucceed:</code>.
     */
    public static void fetchCurrentAppDataKey() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        RaveAppDataKeys.fetchSelected(new RaveAppDataKeysManager.AppDataKeyListener() {
            @Override
            public void onComplete(String appDataKey, RaveException exception) {
                bfgRaveAppDataKeyDelegate delegate = sSharedInstance.mAppDataKeyDelegate;
                if (null != delegate) {
                    if (null != appDataKey) {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidSucceed(appDataKey);
                    } else {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidFailWithError(exception);
                    }
                }
            }
        });
    }

    @Override
    public void appDataKeyStateChanged(@Nullable String selectedKey, @Nullable List<String> unresolvedKeys) {
        synchronized (mStateChangeRetryTimerLock) {
            // A usable state is a selected key with no unresolved keys. Two or more unresolved
            // keys go to the delegate. Anything else, including a null key with exactly one
            // unresolved key, is retried on the timer.
            if (selectedKey != null && (unresolvedKeys == null || unresolvedKeys.size() == 0)) {
                String previousAppDataKey = mCurrentAppDataKey;
                mCurrentAppDataKey = selectedKey;
                // The change callback fires only when the selected key differs from the last one
                // seen. The first key after startup is reported with a null previous key.
                if (mAppDataKeyDelegate != null && !selectedKey.equals(previousAppDataKey)) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidChange(selectedKey, previousAppDataKey);
                }
                noLongerWaitingForFirstADKStateChange();
            } else if (unresolvedKeys != null && unresolvedKeys.size() > 1) {
                if (mAppDataKeyDelegate != null) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidReturnUnresolvedKeys(unresolvedKeys, mCurrentAppDataKey);
                }
                noLongerWaitingForFirstADKStateChange();
            } else {
                bfgLog.d(TAG, "appDataKeyStateChanged returned null ADK and empty unresolvedKeys. Retry again later");
                if (mRetryUpdateADKStateTimer == null) {
                    retryUpdateADKStateLater();
                }
            }
        }
    }

    /**
     * Keeps fetching the ADK state on a timer until the first usable
     * <appDataKeyStateChanged> result has been received.
     */
    private boolean mWaitingForFirstAppDataKeyStateChanged = true;
    private Timer mRetryUpdateADKStateTimer = null;
    private Object mStateChangeRetryTimerLock = new Object();

    /**
     * Fixed-rate timer, first tick after 1000 ms and then every 1000 ms. Each tick waits for the
     * background gateway; once it is open, the tick cancels the timer and fetches ADK state once.
     */
    private void retryUpdateADKStateLater() {
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
        }
        mRetryUpdateADKStateTimer = new Timer();
        mRetryUpdateADKStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (sSharedInstance.getBackgroundInitGateway().isOpen()) {
                    if (mRetryUpdateADKStateTimer != null) {
                        mRetryUpdateADKStateTimer.cancel();
                        mRetryUpdateADKStateTimer = null;
                    }

                    RaveAppDataKeys.fetchCurrentState(new RaveAppDataKeysManager.RaveAppDataKeysStateListener() {
                        @Override
                        public void onComplete(String selectedKey, List<String> sanctionedKeys,
                                               List<String> unresolvedKeys, RaveException exception) {
                            if (null == exception) {
                                synchronized (mStateChangeRetryTimerLock) {
                                    // After the first usable state, timer-driven fetches are
                                    // dropped. Later changes reach this object only through
                                    // appDataKeyStateChanged as the Rave state observer.
                                    if (mWaitingForFirstAppDataKeyStateChanged) {
                                        appDataKeyStateChanged(selectedKey, unresolvedKeys);
                                    }
                                }
                            } else {
                                bfgLog.d(TAG, "Exception while attempting to fetch ADK state", exception);
                            }
                        }
                    });
                } else {
                    bfgLog.debug(TAG, "Waiting for bfgRave to initialize before fetching current state");
                }
            }
        }, RETRY_UPDATE_STATE_CHANGE_DELAY_MS, RETRY_UPDATE_STATE_CHANGE_DELAY_MS);
    }

    /**
     * Called with mStateChangeRetryTimerLock held from appDataKeyStateChanged. Stops polling and
     * marks the first usable ADK state as received.
     */
    private void noLongerWaitingForFirstADKStateChange() {
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
            mRetryUpdateADKStateTimer = null;
        }
        mWaitingForFirstAppDataKeyStateChanged = false;
    }

    private boolean mHasProfileRedirect;
    private Gateway mBackgroundInitGateway = null;
    private Boolean mRaveHasBeenInitialized = false;
    private Timer mRaveReadyTimer;
    private bfgRaveAppDataKeyDelegate mPendingAppDataKeyDelegate = null;

    /**
     * Lazily created under this object's monitor, so every caller shares one gateway.
     */
    private synchronized Gateway getBackgroundInitGateway() {
        if (mBackgroundInitGateway == null) {
            mBackgroundInitGateway = new Gateway(TAG);
        }
        return mBackgroundInitGateway;
    }

    private void retryRaveReady() {
        mRaveReadyTimer = new Timer();
        mRaveReadyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer is ended and its field cleared before re-entering, or the null check in
                // processRaveReadyListeners would skip the retry.
                synchronized (mRaveReadyListenersMutex) {
                    mRaveReadyTimer.cancel();
                    mRaveReadyTimer = null;
                }
                processRaveReadyListeners(true);
            }
        }, RAVE_READY_RETRY_DELAY_MS);
    }

    /**
     * Marks a Rave modal as showing before anything else. Every path that ends the scene must call
     * finishAuthFlowReporting, or a catch must reset the flag, or later presents return silently.
     */
    private void startAuthFlowReporting(@NonNull ModalWindowScene scene, @Nullable String sceneName, @Nullable String origin) {
        if (!bfgAssert.isNotNull(scene, "scene parameter cannot be null in startAuthFlowReporting")) {
            return;
        }

        bfgRaveInternal.sharedInstance().setShowingRaveModal(true);

        // Replaces any earlier reporter; only the most recent scene's flow is sent by
        // finishAuthFlowReporting.
        mAuthFlowReporting = new bfgAuthFlowReporting();
        mAuthFlowReporting.init();
        mAuthFlowReporting.setOrigin(origin);
        mAuthFlowReporting.logSceneShown(sceneName);
        scene.setAuthFlowReporting(mAuthFlowReporting);

        // Starts Rave's scene view manager with the scene's activity if it is stopped, so the
        // scene can be displayed.
        if (MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
            MidaLor.onStart(scene.getActivity());
        }
    }

    /**
     * Sends the flow event at most once and always clears the showing-modal flag, even if no
     * reporter exists.
     */
    private void finishAuthFlowReporting() {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.sendCustomEvent();
            mAuthFlowReporting = null;
        }
        bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
    }

    @NonNull
    public String getCurrentAuthenticatedPlugin() {
        String authenticatedPlugin;
        if (bfgRave.sharedInstance().isCurrentAuthenticated()) {
            // Checked in a fixed order: the first plugin holding an access token wins. An
            // authenticated user with none of these tokens gets "unknown_auth".
            if (MidaLor.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                authenticatedPlugin = "big_fish";
            } else if (MidaLor.authenticationManager.getCurrentTokenFrom("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                authenticatedPlugin = "facebook";
            } else if (MidaLor.authenticationManager.getCurrentTokenFrom("Google+", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                authenticatedPlugin = "google";
            } else {
                authenticatedPlugin = "unknown_auth";
            }
        } else {
            authenticatedPlugin = "none";
        }
        return authenticatedPlugin;
    }
}
