/*
 * Boots the scene pack on top of the MidaLor SDK and runs a cross-app login (CAL) permission flow.
 * Initialization first sets XML scene modes, registers custom view builders and connect plugins,
 * starts a background asset pre-cache and installs a token import policy, and then starts MidaLor.
 * Only after MidaLor reports success are a disconnect policy and a current-user observer
 * installed, and the caller's listener runs last in both cases. checkCrossAppLogin reads the SDK's
 * CAL state and leads the user through up to two permission prompts or a periodic reminder. Each
 * choice is reported to the static list of registered CAL event listeners through fireCALEvent.
 * Three custom settings are registered by a static initializer when the class loads, so they exist
 * before any method here reads them.
 */
package co.midalor.bigfishscenepack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.bigfishscenepack.widget.MessagesBadgeWidgetBuilder;
import co.midalor.bigfishscenepack.widget.ModalWindowWidgetBuilder;
import co.midalor.bigfishscenepack.widget.SwitchWidgetBuilder;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The main entry point for initializing the BigFish XML Scene Pack
 */
public class BigFishScenePack
{
    /**
     * Log tag used by every log call in this class, including the anonymous listeners and
     * PreCacheResourcesTask.
     */
    private static final String TAG = BigFishScenePack.class.getSimpleName();

    /**
     * Asset name opened by initializeScenePackWithConfig when the caller passes no config stream.
     * Both initializeScenePack overloads always take that path because they pass null.
     */
    private static final String DEFAULT_CONFIG_NAME = "config.json";

    /**
     * Keys for the custom settings registered in the static block below. checkCrossAppLogin reads
     * the reminder-days key as an integer.
     */
    public static final String CONSTANT_SETTINGS_NEWSLETTER_NAME = "BigFishSettings.General.NewsletterName";
    public static final String CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED = "BigFishSettings.Android.GoogleLoginEnabled";
    public static final String CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS = "BigFishSettings.Android.PermissionReminderDays";
    /**
     * Key in the default shared preferences that holds the epoch milliseconds when the opted-out
     * reminder (prompt 3) was last shown. An absent value reads as 0, so with the default interval
     * the first check after opting out finds the interval already expired.
     */
    public static final String BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE = "TelvaTor_Prompt3LastShownDate";

    /**
     * Keys fired by the first prompt: its Okay button, its Not right now button, and dismissal
     * through cancel.
     */
    public static final String BF_CAL_EVENT_PROMPT_1_OKAY = "Prompt1_Okay";
    public static final String BF_CAL_EVENT_PROMPT_1_NOTNOW = "Prompt1_NotNow";
    public static final String BF_CAL_EVENT_PROMPT_1_CANCEL = "Prompt1_Cancel";

    /**
     * Fired after the SDK check that prompt 1 Okay starts. Deny is fired when the CAL state is
     * still STATE_NO_PERMISSION afterwards, and Grant is fired for any other state.
     */
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT = "Request1_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY = "Request1_Deny";

    /**
     * Keys fired by the second prompt, which is shown only after the first permission request
     * counts as denied.
     */
    public static final String BF_CAL_EVENT_PROMPT_2_OKAY = "Prompt2_Okay";
    public static final String BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN = "Prompt2_DontShowAgain";
    public static final String BF_CAL_EVENT_PROMPT_2_CANCEL = "Prompt2_Cancel";

    /**
     * Fired after the SDK check that prompt 2 Okay starts. Deny is paired with a call to
     * setCALOptOut(true).
     */
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT = "Request2_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY = "Request2_Deny";

    /**
     * Keys fired by the reminder dialog shown in the opted-out state. Explain matches the Learn
     * more button.
     */
    public static final String BF_CAL_EVENT_PROMPT_3_OKAY = "Prompt3_Okay";
    public static final String BF_CAL_EVENT_PROMPT_3_EXPLAIN = "Prompt3_Explain";
    public static final String BF_CAL_EVENT_PROMPT_3_CANCEL = "Prompt3_Cancel";

    static {
        // Add some additional custom settings needed for the scene pack
        RaveSettings.addSetting(CONSTANT_SETTINGS_NEWSLETTER_NAME,
                null,
                new RaveSettings.RaveSetting(RaveSettings.SettingType.STRING, false, "FREE TO PLAY NEWSLETTER"));
        // The default is given as the string "30" and typed INTEGER. checkCrossAppLogin reads it
        // with getAsInteger and multiplies it by a day in milliseconds.
        RaveSettings.addSetting(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS,
                null,
                new RaveSettings.RaveSetting(RaveSettings.SettingType.INTEGER, false, "30"));
        // Registered like the two settings above, as a BOOLEAN setting with a default of false.
        RaveSettings.addSetting(CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED,
                null,
                new RaveSettings.RaveSetting(RaveSettings.SettingType.BOOLEAN, false, "false"));
    }

    /**
     * Listeners that fireCALEvent notifies, in registration order. ArrayList keeps duplicates, so
     * a listener registered twice receives each event twice.
     */
    private static ArrayList<BFCALEventListener> sCalEventListeners = new ArrayList<>();

    /**
     *
     * Perform initialization on the scene pack.  This should be called to initialize the scene pack.
     * After initialization completes <tt>MidaLor</tt> should be ready to accept incoming
     * authentication requests and be able to display authentication scenes.
     *
     * If the config stream is <tt>null</tt> then <tt>BigFishScenePack</tt> will attempt to use the
     * default <tt>config.json</tt> from the user's assets folder.
     *
     * @param context: The activity context
     * @param configStream: An stream to the config.json, can be <tt>null</tt>, in which case the user's
     *                    included config.json will be used.
     * @param completionListener: A completion listener for tracking completion of initializing configuration.
     */
    public static void initializeScenePackWithConfig(final Context context,
                                                     InputStream configStream,
                                                     final RaveCompletionListener completionListener)
    {

        // If no boot strap stream was passed in, attempt to get the default config
        if (configStream == null) {
            // A missing config.json is not an error here. configStream stays null and is passed on
            // to MidaLor as is.
            try {
                // ACCESS_BUFFER asks AssetManager to open the asset in a mode suited to reading it
                // fully into memory.
                configStream = context.getAssets().open(DEFAULT_CONFIG_NAME, AssetManager.ACCESS_BUFFER);
            } catch (IOException ignored) {
                // No config.json was included in the project
            }
        }

        // Register some custom actions and custom elements for the XML scene pack
        XMLSceneUtils.textViewMode = XMLSceneUtils.TextViewMode.NOPADDING;
        // These are static fields on XMLSceneUtils, so both values are shared process-wide by
        // every user of that class, not just by this scene pack.
        XMLSceneUtils.scaleMode = XMLSceneUtils.ScaleMode.FIXED;
        // The XML view builders and connect plugins are registered before
        // MidaLor.initializeRaveWithConfig is called below.
        registerCustomXMLTags(context);

        // Register any additional connect plugins
        registerConnectPlugins(context);

        // Set up with the caller's context before the pre-cache task and MidaLor initialization
        // start.
        BigFishProgressDialog.initializeProgressDialog(context);

        // Pre-cache the XML resources used by the scene pack
        final PreCacheResourcesTask preCacheResourcesTask = new PreCacheResourcesTask(context);
        // AsyncTask runs doInBackground off the calling thread, so pre-caching overlaps with
        // MidaLor initialization instead of delaying it. Nothing waits for it, and the caller's
        // completion listener may run before pre-caching ends.
        preCacheResourcesTask.execute();

        // Once the user is authenticated, every plugin other than this one that holds an access token
        // but is not ready gets connected manually.
        final String BigFishPluginKeyName = "BigFish";

        // Set before initializeRaveWithConfig is called. The disconnect policy and the user
        // observer, by contrast, are added only after initialization succeeds.
        MidaLor.authenticationManager.setDefaultTokenImportPolicy(new RaveAuthenticationManager.RaveTokenImportPolicy() {
            /**
             * All imported tokens are accepted
             */
            @Override
            public boolean shouldImportToken(String providerKeyName) {
                // Every provider's token is accepted; there is no filtering by key name.
                return true;
            }

            /**
             * After a token is imported, connect to its plugin when authenticated, otherwise
             * start a friend sync if the plugin is set to auto sync friends.
             */
            @Override
            public void performPostImportAction(String providerKeyName, RaveCompletionListener completionListener) {
                // An authenticated user gets the provider connected with the imported token.
                // Otherwise a friend sync starts only for providers listed in the AutoSyncFriends
                // setting, and for any other provider nothing is started.
                if (MidaLor.isAuthenticated()) {
                    RaveAuthentication.connectTo(providerKeyName, null, completionListener);
                }
                else if (RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends).contains(providerKeyName)) {
                    MidaLor.contactsManager.startFriendSyncFor(providerKeyName, completionListener);
                }
            }
        });

        // Start our full SDK initialize
        MidaLor.initializeRaveWithConfig(context, configStream,new RaveCompletionListener() {
            /**
             * Called when initialization of MidaLor completes
             * @param exception If initialization was successful, this will be <tt>null</tt>, otherwise
             *                  it will contain details about the failed attempt
             */
            public void onComplete(RaveException exception) {
                // On success the disconnect policy and the user observer are installed. On failure
                // only a warning is logged.
                if (exception == null) {
                    // Decides how a provider disconnect ends, based on which providers the current
                    // user still has ids for. Example: with connected ["Facebook"] and Facebook
                    // being disconnected, it is the last link. A user without an email sees an
                    // error and the handling finishes with false, while a user with an email is
                    // logged out. With ["Facebook", "Google+"] the handling finishes with true,
                    // and with an empty list it finishes with false.
                    MidaLor.authenticationManager.setDefaultDisconnectPolicy(new RaveAuthenticationManager.RaveDisconnectPolicy() {
                                                                                    @Override
                                                                                    public void onDisconnect(String providerKeyName, RaveAuthenticationManager.RaveDisconnectResolutionCallback callback) {
                                                                                        // Built from the ids stored on the current user, not
                                                                                        // from plugin readiness; see getConnectedTypes.
                                                                                        List<String> connectedTypes = getConnectedTypes();
                                                                                        // Both conditions must hold: exactly one entry, and
                                                                                        // it is the provider being removed, so the list
                                                                                        // would be left empty.
                                                                                        if (connectedTypes.size() == 1 && connectedTypes.contains(providerKeyName)) {
                                                                                            // No email on the user: an error message is shown
                                                                                            // and the handling finishes with false. With an
                                                                                            // email the user is logged out instead.
                                                                                            if (MidaLor.getCurrentUser().getEmail() == null) {
                                                                                                // The error is shown inside the topmost non-dialog
                                                                                                // scene when that scene is a ModalWindowScene. The
                                                                                                // early return keeps the fallback AlertDialog from
                                                                                                // appearing as well.
                                                                                                SceneContextView topView = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
                                                                                                if (topView != null) {
                                                                                                    RaveSceneContext sceneContext = topView.getSceneContext();
                                                                                                    if (sceneContext instanceof ModalWindowScene) {
                                                                                                        ((ModalWindowScene) sceneContext).showErrorAlertDialog("RSDisconnectNoEmail");
                                                                                                        callback.finishDisconnectHandling(false, null);
                                                                                                        return;
                                                                                                    }
                                                                                                }
                                                                                                // Fallback when the top view is missing or of
                                                                                                // another kind: a plain AlertDialog on the context
                                                                                                // captured from initializeScenePackWithConfig. Its
                                                                                                // one button only dismisses it, and an AlertDialog
                                                                                                // needs an Activity context that is still alive to
                                                                                                // show.
                                                                                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                                                                                alert.setMessage(RaveAssetsContext.getInstance().getString(context, "RSDisconnectNoEmail"));
                                                                                                alert.setPositiveButton(RaveAssetsContext.getInstance().getString(context, "Ok"), new DialogInterface.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                        dialog.dismiss();
                                                                                                    }
                                                                                                });
                                                                                                alert.create().show();
                                                                                                // Reported right after show() returns, without
                                                                                                // waiting for the user to press Ok.
                                                                                                callback.finishDisconnectHandling(false, null);
                                                                                            } else {
                                                                                                // Logout is requested first, and only then is the
                                                                                                // handling reported as finished with false.
                                                                                                MidaLor.logOut();
                                                                                                callback.finishDisconnectHandling(false, null);
                                                                                            }
                                                                                        } else {
                                                                                            // Not the last link: true when at least one linked
                                                                                            // provider remains in the list, false when the list
                                                                                            // is empty.
                                                                                            callback.finishDisconnectHandling(connectedTypes.size() > 0, null);
                                                                                        }
                                                                                    }
                                                                                }
                    );


                    // Registered only after a successful initialization. It acts only when the
                    // changed properties include accountState and the new state is AUTHENTICATED.
                    MidaLor.usersManager.addCurrentUserObserver(new RaveUsersManager.RaveCurrentUserObserver() {
                        /**
                         * Called whenever properties of the current user change
                         */
                        @Override
                        public void userChanged(Collection<String> changedProperties) {
                            // changedProperties may be null, and the null check avoids calling
                            // contains on it.
                            if (changedProperties != null && changedProperties.contains("accountState")) {
                                if (MidaLor.getCurrentUser().getAccountState() == RaveUser.RaveUserState.AUTHENTICATED) {
                                    Collection<RaveConnectPlugin> connectPlugins = MidaLor.authenticationManager.getConnectPlugins();
                                    for (final RaveConnectPlugin plugin : connectPlugins) {
                                        // Reconnects every other plugin that already holds an
                                        // access token but last reported not ready. The BigFish
                                        // plugin and plugins without an access token are skipped.
                                        // Each connect runs on its own, and its result is only
                                        // logged.
                                        if (!plugin.getKeyName().equals(BigFishPluginKeyName)
                                                && plugin.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS) != null
                                                && !plugin.getLastKnownReadiness()) {
                                            MidaLor.authenticationManager.connectTo(plugin.getKeyName(), null,
                                                    new RaveCompletionListener() {
                                                        /**
                                                         *
                                                         * Called when the connect attempt has been completed
                                                         *
                                                         * @param raveException Null if successful, otherwise contains the reason for the failure
                                                         */
                                                        public void onComplete(RaveException raveException) {
                                                            // Logged at error level for both outcomes. On
                                                            // success raveException is null and the message ends
                                                            // with "ex: null".
                                                            RaveLog.e(TAG, "Done attempting to connect " + plugin.getDisplayName()
                                                                    + " ex: " + raveException);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Nothing more is set up here, so neither the disconnect policy nor the user
                    // observer is installed.
                    RaveLog.w(TAG, "Rave Social is not initialized.  Can not complete BigFishConnect initialization");
                }

                // The caller's listener runs on both success and failure, with the exception from
                // MidaLor passed through unchanged.
                if (completionListener != null) {
                    // The caller learns about success or failure only through this call; nothing
                    // in this class records the outcome.
                    completionListener.onComplete(exception);
                }
            }
        });
    }

    /**
     * Initialize the scene pack using the config.json found as an asset in the user's project
     * @param context: Context used to find the config.json in the user's project
     * @param completionListener: A completion callback to be called when initialization is complete.
     *                          If initialization was a success, the <tt>RaveException</tt> in the
     *                          completion callback will be <tt>null</tt>
     */
    public static void initializeScenePack(Context context, RaveCompletionListener completionListener) {
        // Passing null makes initializeScenePackWithConfig try config.json from the assets.
        initializeScenePackWithConfig(context, null, completionListener);
    }

    /**
     *
     * Initialize the scene pack using the <tt>config.json</tt> found as an asset in the user's
     * project, without a completion callback.
     *
     * @param context: Context used to find the <tt>config.json</tt> in the user's project
     */
    public static void initializeScenePack(final Context context) {
        // Same as the overload above with no listener. initializeScenePackWithConfig skips the
        // callback when the listener is null.
        initializeScenePackWithConfig(context, null, null);
    }

    /**
     * Returns true if Rave has already been initialized
     */
    public static boolean isScenePackInitialized() {
        // The answer comes from bfgRave; this class keeps no initialization flag of its own.
        return bfgRave.sharedInstance().isRaveInitialized();
    }

    /**
     * Registers the custom XML tags defined by the scene pack with the parser
     */
    protected static void registerCustomXMLTags(Context context) {
        // Each XML tag name maps to the builder class that creates the view for that tag.
        MidaLor.addCustomViewBuilder("modal-window-widget", ModalWindowWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("messages-badge-widget", MessagesBadgeWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("progress-widget", BigFishProgressDialog.Builder.class);
        // The switch tag gets a builder here only on API 14 (ICE_CREAM_SANDWICH) and above. On
        // older devices this method registers no builder for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MidaLor.addCustomViewBuilder("switch", SwitchWidgetBuilder.class);
        }
    }

    /**
     * Phonebook and the BFID plugin are always registered. Facebook and Google+ are registered
     * only when their library classes can be loaded.
     */
    private static void registerConnectPlugins(Context context) {
        MidaLor.authenticationManager.registerConnectPlugin("Phonebook");
        MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin());
        // Register the Facebook connect plugin if the Facebook SDK is present
        try {
            // Class.forName either loads the class or throws. ClassNotFoundException and
            // NoClassDefFoundError are both caught, so an absent or incomplete library only skips
            // the registration.
            Class.forName("com.facebook.FacebookSdk");

            // If control gets here, then the Facebook SDK library is probably included in this project
            MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        } catch (NoClassDefFoundError | ClassNotFoundException e) {
            // If the class cannot be found then the Facebook library is probably not included in this project
        }
        // Register the Google+ connect plugin if the Google Play services library is present
        try {
            // Same probe as above, using a Google Play services class to decide whether to
            // register Google+.
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");

            // If control gets here, then the Google Play services library is probably included in this project
            MidaLor.authenticationManager.registerConnectPlugin("Google+");
        } catch (NoClassDefFoundError | ClassNotFoundException e) {
            // If the class cannot be found then the Google Play services library is probably not included in this project
        }
    }

    /**
     * Get a displayname from an email adress, ensuring its length is the maximum allowed
     */
    public static String getDisplayNameFromEmail(String emailAddress)
    {
        // Returns the text before the first "@", cut to 16 characters, or null when split yields
        // only one piece. Examples: "averyveryverylongname@x" gives "averyveryverylon", and
        // "a@b@c" gives "a". "@x" gives an empty string. "abc@" and "abc" give null, because split
        // drops trailing empty strings and leaves one element. A null argument throws
        // NullPointerException.
        String displayName = null;
        String[] splits = emailAddress.split("@");
        if(splits.length > 1)
        {
            displayName = splits[0];
            if(displayName.length() > 16)
            {
                displayName = displayName.substring(0, 16);
            }
        }
        return displayName;
    }

    /**
     * Launches an email intent to report a user for inappropriate profile picture
     */
    public static void reportUserPicture(Activity context, String username) {
        // ACTION_SENDTO with a mailto Uri limits the offered apps to those that handle that
        // scheme. The subject and body text are looked up through RaveAssetsContext, with the
        // username placed between the two body phrases.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        RaveAssetsContext assetsContext = RaveAssetsContext.getInstance();
        email.putExtra(Intent.EXTRA_SUBJECT, assetsContext.getString(context, "Inappropriate profile picture"));
        email.putExtra(Intent.EXTRA_TEXT,
                assetsContext.getString(context, "Hello, I'd like to report the user") + " "
                        + username + " " +
                        assetsContext.getString(context, "for having an inappropriate profile picture."));
        // createChooser makes the user pick an app each time instead of using a saved default. The
        // given Activity starts it.
        context.startActivity(Intent.createChooser(email, assetsContext.getString(context, "Report abuse...")));
    }

    /**
     * Calls the RaveAssetsContext getters for the scene pack's XML scenes, stylesheets and images
     * only for their side effects. Every return value is discarded.
     */
    private static class PreCacheResourcesTask extends AsyncTask<Void, Void, Void> {
        /**
         * The lint warning is silenced because the task holds the context it was given until
         * doInBackground finishes.
         */
        @SuppressLint("StaticFieldLeak")
        private final Context mActivityContext;
        private final RaveAssetsContext mRaveContext;

        PreCacheResourcesTask(Context context) {
            mActivityContext = context;
            // RaveAssetsContext is fetched on the thread that creates the task, not in the
            // background.
            mRaveContext = RaveAssetsContext.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each null case only logs and returns without loading anything.
            if (mActivityContext == null) {
                bfgLog.e(TAG, "Unable to pre-cache resources. Activity context cannot be null");
            }
            else if (mRaveContext == null) {
                bfgLog.e(TAG, "Unable to pre-cache resources. Rave context cannot be null");
            }
            else {
                // Assets are grouped per scene: the scene's XML, its CSS, then its images. Some
                // names carry an extension and some do not, and each is passed exactly as written.
                mRaveContext.getXmlScene(mActivityContext, "ModalWindowWidget.xml");
                mRaveContext.getCss(mActivityContext, "ModalWindowWidget.css");
                mRaveContext.getImage(mActivityContext, "Images/portrait-input-error");
                mRaveContext.getImage(mActivityContext, "Images/portrait-input-focus");
                mRaveContext.getImage(mActivityContext, "Images/portrait-input-empty");
                mRaveContext.getImage(mActivityContext, "Images/landscape-input-error");
                mRaveContext.getImage(mActivityContext, "Images/landscape-input-focus");
                mRaveContext.getImage(mActivityContext, "Images/landscape-input-empty");
                mRaveContext.getImage(mActivityContext, "Images/universal-auth-errormsg-1line");
                mRaveContext.getImage(mActivityContext, "Images/universal-auth-errormsg-2line");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-form-clear-input.png");
                // account info scene
                mRaveContext.getXmlScene(mActivityContext, "AccountInfoScene.xml");
                mRaveContext.getCss(mActivityContext, "AccountScene.css");
                mRaveContext.getImage(mActivityContext, "Images/universal-avatar-default");
                mRaveContext.getImage(mActivityContext, "Images/universal-bg-upload");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-green.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-red-compact.png");
                // auth home scene
                mRaveContext.getXmlScene(mActivityContext, "AuthHomeScene.xml");
                mRaveContext.getCss(mActivityContext, "AuthHomeScene.css");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-authhome@3x.webp");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close-white");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-facebook.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-google.png");
                mRaveContext.getImage(mActivityContext, "Images/divider_line");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-register.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-green.png");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-authhome@3x.webp");
                // forgot password scene
                mRaveContext.getXmlScene(mActivityContext, "ForgotPasswordScene.xml");
                mRaveContext.getCss(mActivityContext,"ForgotPasswordScene.css");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-back");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-blue-big@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-emailsent@3x.webp");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-emailsent@3x.webp");
                // login scene cache
                mRaveContext.getXmlScene(mActivityContext, "LoginScene.xml");
                mRaveContext.getCss(mActivityContext,"LoginScene.css");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-green-big@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-blue-big@2x.png");
                // newsletter completion scene
                mRaveContext.getXmlScene(mActivityContext, "NewsletterCompletionScene.xml");
                mRaveContext.getCss(mActivityContext, "NewsletterCompletionScene.css");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-universal-newsletter-subscribed@3x.webp");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-blue");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close-newsletter");
                mRaveContext.getImage(mActivityContext, "Images/universal-bg-newsletter-medium@2x.webp");
                mRaveContext.getImage(mActivityContext, "Images/universal-bg-newsletter-medium@3x.webp");
                // newsletter scene
                mRaveContext.getXmlScene(mActivityContext, "NewsletterScene.xml");
                mRaveContext.getCss(mActivityContext, "NewsletterScene.css");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-newsletter-signup@3x.webp");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-green-big");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-input-caret@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/universal-checkbox-empty@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/universal-checkbox-checked@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-newsletter-signup@3x.webp");
                // progress widget png's
                mRaveContext.getXmlScene(mActivityContext, "ProgressWidget.xml");
                mRaveContext.getCss(mActivityContext, "ProgressWidget.css");
                mRaveContext.getImage(mActivityContext, "Images/background.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_1.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_2.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_3.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_4.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_5.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_6.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_7.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_8.png");
                mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_9.png");
                mRaveContext.getImage(mActivityContext, "clear.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/ok_button.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/ok_button_pressed.png");
                // sign out scene
                mRaveContext.getXmlScene(mActivityContext, "SignOutScene.xml");
                mRaveContext.getCss(mActivityContext, "SignOutScene.css");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-grey-big.png");
                // sign up email scene
                mRaveContext.getXmlScene(mActivityContext, "SignUpEmailScene.xml");
                mRaveContext.getCss(mActivityContext, "SignUpEmailScene.css");
                // newsletter scene
                mRaveContext.getXmlScene(mActivityContext, "NewsletterScene.xml");
                mRaveContext.getCss(mActivityContext, "NewsletterScene.css");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-blue-big@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait@3x.webp");
                mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape@3x.webp");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-facebook@2x.png");
                mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-compact.png");
                // year picker scene
                mRaveContext.getXmlScene(mActivityContext, "YearPickerScene.xml");
            }
            // AsyncTask<Void, Void, Void> requires a return value, and null is the only Void
            // value.
            return null;
        }
    }

    /**
     * Returns the connect plugin keys for which the current user has an id.
     */
    private static List<String> getConnectedTypes() {
        // A provider counts as connected when the matching id on the current user is neither null
        // nor empty. The order is fixed (Facebook, Google+, Twitter, BigFish), and each key
        // appears at most once.
        List<String> results = new ArrayList<>();
        RaveUser currentUser = MidaLor.getCurrentUser();
        if (currentUser.getFacebookId() != null && !"".equals(currentUser.getFacebookId())) {
            results.add("Facebook");
        }
        if (currentUser.getGooglePlusId() != null && !"".equals(currentUser.getGooglePlusId())) {
            results.add("Google+");
        }
        if (currentUser.getTwitterId() != null && !"".equals(currentUser.getTwitterId())) {
            results.add("Twitter");
        }
        if (currentUser.getThirdPartyId() != null && !"".equals(currentUser.getThirdPartyId())) {
            // The third-party id is reported under the BigFish key.
            results.add("BigFish");
        }
        return results;
    }

    /**
     * BFSP integrators can register this handler to be notified of specific cross-app login events
     */
    public interface BFCALEventListener {
        /**
         * This will be called for all CAL events. EventKey can be BF_CAL_EVENT_*, or any subset of {Request,Prompt}{1,2,3}_{Okay | DontShowAgain | Explain | Cancel | Grant | Deny}
         */
        void onEvent(String eventKey);
    }

    /**
     * Call this with BFCALEventListener instance to have onEvent() called when these CAL events are encountered.
     */
    public static void registerCALEventListener(BFCALEventListener listener) {
        // Adds to the end of the list, so this listener is called after those already registered.
        sCalEventListeners.add(listener);
    }

    /**
     * Call this to remove the passed listener so that it will no longer receive events
     */
    public static void unregisterCALEventListener(BFCALEventListener listener) {
        // ArrayList.remove drops only the first element equal to listener and does nothing when
        // the listener is absent.
        sCalEventListeners.remove(listener);
    }

    /**
     * Call this internally when specific CAL events are encountered
     */
    private static void fireCALEvent(String eventKey) {
        // Listeners run one after another on the thread that fired the event. Any Throwable from a
        // listener is swallowed, so one failing listener neither stops the later ones nor
        // interrupts the prompt flow that fired the event.
        for (BFCALEventListener listener: sCalEventListeners) {
            try {
                listener.onEvent(eventKey);
            }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Performs the CAL heuristic. Integrators are encouraged to use this methods and handle the completion listener
     * when they are ready to receive control back.
     * Integrators may optionally register handlers for CAL events using registerCALEventListener() and unregisterCALEventListener().
     * @param listener A completion listener whose onComplete() method will be called when calling code should receive control back.
     */
    public static void checkCrossAppLogin(final RaveCompletionListener listener) {

        // The current activity from the SDK supplies the strings, the shared preferences and the
        // dialogs' context, so it must be a live Activity for the dialogs to show.
        final Context context = MidaLor.getManager().getCurrentActivity();
        // Read once here, this state picks one of three paths: opted out, not asked yet or no
        // permission, or any other state, which completes at once.
        RaveAuthenticationManager.RaveCALState calState = RaveAuthentication.getCALState();
        // Shared by prompt 1, prompt 2 and the reminder.
        final CharSequence okayText = RaveAssetsContext.getInstance().getString(context, "Okay");

        if (calState == RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
            // 0 when the reminder has never been shown.
            long lastTimeShown = PreferenceManager.getDefaultSharedPreferences(context).getLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, 0);
            long minimumDaysBetweenReminders = RaveSettings.getAsInteger(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS);
            // The reminder interval is converted from days to milliseconds. With the default of 30
            // days this is 2,592,000,000 ms.
            long minimumMillisecondsBetweenReminders = minimumDaysBetweenReminders * DateUtils.DAY_IN_MILLIS;
            // Example: last shown at 1,000,000,000,000 ms with 30 days gives a next prompt time of
            // 1,002,592,000,000 ms, and any later now shows the reminder. A setting of 0 shows the
            // reminder on every call as soon as time has advanced past the saved value.
            long nextPromptTime = lastTimeShown + minimumMillisecondsBetweenReminders;
            long now = new Date().getTime();
            // Too soon: no dialog and no event, and the else branch below completes the listener
            // at once.
            if (now > nextPromptTime) {
                final CharSequence message = RaveAssetsContext.getInstance().getString(context, "BFPermissionDeniedExplanation");
                final CharSequence learnMoreText = RaveAssetsContext.getInstance().getString(context, "Learn more");
                // Reminder (prompt 3): Okay, Learn more and cancel each fire their own event and
                // complete the listener with null. None of them changes the CAL state.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(okayText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_OKAY);
                                if(listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        })
                        .setNegativeButton(learnMoreText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_EXPLAIN);
                                // Learn more opens a help page with ACTION_VIEW and then completes
                                // the listener without waiting for the browser.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://help.support.example/app/answers/detail/a_id/2369"));
                                context.startActivity(browserIntent);
                                if(listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_CANCEL);
                                if(listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        })
                        .show();
                // The timestamp is saved as soon as show() returns, not when the user answers, so
                // the next interval is counted from when the dialog appeared. apply() writes it
                // asynchronously.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, now).apply();
            }
            else if (listener != null) {
                listener.onComplete(null);
            }
        }
        else if (calState == RaveAuthenticationManager.RaveCALState.STATE_NONE || calState == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
           // First prompt: the SDK check runs only after Okay. Not right now and cancel leave the
           // CAL state unchanged.
           final CharSequence message = RaveAssetsContext.getInstance().getString(context, "BFPermissionPrompt1");
           final CharSequence notNowText = RaveAssetsContext.getInstance().getString(context, "Not right now");
           new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(okayText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_OKAY);
                               // Runs the SDK's own cross-app login check. The result is judged
                               // afterwards by reading the CAL state again, not from the
                               // exception.
                               RaveAuthentication.checkCrossAppLogin(new RaveCompletionListener() {

                                   @Override
                                   public void onComplete(RaveException e) {

                                       // A no-network error is passed to the caller unchanged and
                                       // ends the flow without firing any permission event.
                                       if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
                                           if (listener != null) {
                                               listener.onComplete(e);
                                           }
                                           return;
                                       }
                                       // should be ok to ignore failures here
                                       if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                           // A state still at STATE_NO_PERMISSION after the check
                                           // counts as a denial and leads to the second prompt.
                                           // Any other state counts as granted. Errors other than
                                           // no-network are not inspected.
                                           fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY);
                                           CharSequence message = RaveAssetsContext.getInstance().getString(context, "BFPermissionPrompt2");
                                           final CharSequence dontShowAgainText = RaveAssetsContext.getInstance().getString(context, "BFDontShowAgain");
                                           // Second prompt: Okay runs the SDK check once more,
                                           // Don't show again opts out at once, and cancel
                                           // completes without changing anything.
                                           new AlertDialog.Builder(context)
                                                   .setMessage(message)
                                                   .setPositiveButton(okayText, new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialogInterface, int i) {
                                                           fireCALEvent(BF_CAL_EVENT_PROMPT_2_OKAY);
                                                           // Handled like the first check: no-network goes to
                                                           // the caller, and a state still at
                                                           // STATE_NO_PERMISSION opts the user out through
                                                           // setCALOptOut(true).
                                                           RaveAuthentication.checkCrossAppLogin(new RaveCompletionListener() {
                                                               @Override
                                                               public void onComplete(RaveException e) {
                                                                   if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
                                                                       if (listener != null) {
                                                                           listener.onComplete(e);
                                                                       }
                                                                       return;
                                                                   }
                                                                   // should be ok to ignore failures here
                                                                   if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                                                       fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY);
                                                                       RaveAuthentication.setCALOptOut(true);
                                                                   } else {
                                                                       fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT);
                                                                   }
                                                                   if (listener != null) {
                                                                       listener.onComplete(null);
                                                                   }
                                                               }
                                                           });
                                                       }
                                                   })
                                                   .setNegativeButton(dontShowAgainText, new DialogInterface.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(DialogInterface dialogInterface, int i)
                                                       {
                                                           fireCALEvent(BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN);
                                                           // Opts out without running another SDK check.
                                                           RaveAuthentication.setCALOptOut(true);
                                                           if (listener != null) {
                                                               listener.onComplete(null);
                                                           }
                                                       }
                                                   })
                                                   .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                       @Override
                                                       public void onCancel(DialogInterface dialogInterface) {
                                                           // Cancelling the second prompt fires its event and
                                                           // completes with null, leaving the CAL state as the
                                                           // first check left it.
                                                           fireCALEvent(BF_CAL_EVENT_PROMPT_2_CANCEL);
                                                           if (listener != null) {
                                                               listener.onComplete(null);
                                                           }
                                                       }
                                                   })
                                                   .show();
                                       }
                                       else
                                       {
                                           // Granted after the first check, so the second prompt
                                           // is skipped and the listener completes with null.
                                           fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT);
                                           if (listener != null) {
                                               listener.onComplete(null);
                                           }
                                       }
                                   }
                               });
                        }
                    })
                    .setNegativeButton(notNowText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The first prompt is declined without any SDK call.
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_NOTNOW);
                            if(listener != null) {
                                listener.onComplete(null);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_CANCEL);
                            if(listener != null) {
                                listener.onComplete(null);
                            }
                        }
                    })
                    .show();
        }
        else if (listener != null) {
            // Any other CAL state needs no prompt, so the listener completes immediately with
            // null.
            listener.onComplete(null);
        }
    }

}
