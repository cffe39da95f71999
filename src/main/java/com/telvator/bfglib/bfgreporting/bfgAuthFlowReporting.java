package com.telvator.bfglib.bfgreporting;

import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.telvator.bfglib.bfgTimeManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Records shown and clicked events for auth flow scenes and sends them together as one custom
 * event. A stack of scene names gives the current scene, which taps without a scene name are
 * logged against.
 */
public class bfgAuthFlowReporting {
    private static final String TAG = bfgAuthFlowReporting.class.getSimpleName();

    private static final int EVENT_TYPE_SHOWN   = 0;
    private static final int EVENT_TYPE_CLICKED = 1;

    private String mVersion = "1.0";
    private String mCurrentSceneName;
    public static final String EVENT_NAME = "raveAuthFlow";

    private Stack<String> mSceneNameStack = new Stack<>();
    private ArrayList<bfgAuthFlowEventData> mEvents = new ArrayList<bfgAuthFlowEventData>();
    @Nullable private String mOrigin = null;

    //region Primary Auth scenes & hotspots
    public static final String SCENE_LOGIN            = "signInBFG Main";
    public static final String SCENE_LOGIN_INV_PWD    = "signInBFG Main invalid password";
    public static final String SCENE_LOGIN_INV_EMAIL  = "signInBFG Main invalid email";
    public static final String SCENE_LOGOUT           = "sign out";
    public static final String SCENE_SIGNUP           = "joinBFG Main";
    public static final String SCENE_SIGNUP_UNDERAGE  = "joinBFG underage";
    public static final String SCENE_SIGNUP_INV_PWD   = "joinBFG Main invalid password";
    public static final String SCENE_SIGNUP_INV_EMAIL = "joinBFG Main invalid email";
    public static final String SCENE_SIGNUP_DUP_EMAIL = "joinBFG Main email exists";
    public static final String SCENE_FORGOT           = "signInBFG forgot password";
    public static final String SCENE_FORGOT_PWD_SENT  = "signInBFG forgot password email sent";
    public static final String SCENE_FORGOT_INV_EMAIL = "signInBFG forgot password invalid email";
    public static final String SCENE_PROFILE          = "profile";

    public static final String SCENE_WELCOME        = "joinBFG welcome";
    public static final String SCENE_WELCOME_FB     = "FB welcome";
    public static final String SCENE_WELCOME_GOOGLE = "Google welcome";

    // well known hotspots within the primary auth (sign in / register ) scenes
    public static final String HOTSPOT_CONNECT_FB          = "connect to FB";
    public static final String HOTSPOT_SIGNIN_FB           = "sign in FB";
    public static final String HOTSPOT_SIGNIN_GOOGLE       = "sign in with Google";
    public static final String HOTSPOT_SIGNIN              = "sign in";
    public static final String HOTSPOT_REGISTER            = "register";
    public static final String HOTSPOT_TOS                 = "tos";
    public static final String HOTSPOT_PRIVACY             = "privacy policy";
    public static final String HOTSPOT_LOGIN_EMAIL         = "log in with email";
    public static final String HOTSPOT_REGISTER_EMAIL      = "register with email";
    public static final String HOTSPOT_LOGOUT              = "sign out";
    public static final String HOTSPOT_CANCEL_LOGOUT       = "don't sign out";
    public static final String HOTSPOT_SIGNUP              = "sign up";
    public static final String HOTSPOT_FORGOT              = "forgot";
    public static final String HOTSPOT_SEND_EMAIL          = "send email";
    public static final String HOTSPOT_BACK                = "back";
    public static final String HOTSPOT_DONE                = "done";
    public static final String HOTSPOT_SAVE                = "save";
    public static final String HOTSPOT_NEED_HELP           = "need help";
    public static final String HOTSPOT_CLOSE               = "close";
    public static final String HOTSPOT_X_CLOSE             = "X close";
    public static final String HOTSPOT_NOT_NOW             = "not now";
    //endregion

    //region Email Signup scenes
    public static final String SCENE_NWLTR             = "newsletter signup";
    public static final String SCENE_NWLTR_UNDERAGE    = "newsletter underage";
    public static final String SCENE_NWLTR_INV_EMAIL   = "newsletter signup invalid email";
    public static final String SCENE_NWLTR_DUP_EMAIL   = "newsletter signup email exists";
    public static final String SCENE_NWLTR_SUBSCRIBED  = "newsletter subscribed";

    public static final String SCENE_NWLTR_CASL        = "newsletter CASL";
    //endregion

    //region Auth home scene
    public static final String SCENE_AUTH_HOME = "authStart";
    //endregion

    //maximum number of events to log
    private static final int MAX_EVENTS_TO_LOG = 12;

    //establish a lower threshold to conditionally check JSON payload size that must be sent to the server
    private static final int MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE = MAX_EVENTS_TO_LOG + 8;

    //Max payload size
    private static final int MAX_MTS_PAYLOAD_SIZE = 3000;

    /**
     * Clears only the pending events. The scene stack, the current scene and any pending origin
     * are kept.
     */
    public void init() {
        mEvents.clear();
    }

    /**
     * The shown scene becomes the current scene. It is also pushed so selectPriorScene can return
     * to the scene below it.
     */
    public void logSceneShown(String pSceneName) {
        mCurrentSceneName = pSceneName;
        mSceneNameStack.push(mCurrentSceneName);
        logEvent(pSceneName, EVENT_TYPE_SHOWN, null);
    }

    /**
     *
     * subscene shown client event send.
     * Note: this should only be used where a subscene is in the same scene (e.g. part of
     * a profile scene)
     *
     */
    public void logSubsceneShown(String pSubsceneName) {
        // Pushes onto the same stack as full scenes, so selectPriorScene goes from a subscene back
        // to its containing scene.
        mCurrentSceneName = pSubsceneName;

        mSceneNameStack.push(mCurrentSceneName);
        logEvent(pSubsceneName, EVENT_TYPE_SHOWN, null);
    }


    /**
     *
     * user tap on hotspot client event send
     *
     * @param pSceneName scene that originates the event / user tapping
     * @param pHotspot hot spot that user taps
     */
    public void logUserTap(String pSceneName, String pHotspot) {
        // A tap never changes the current scene or the stack.
        logEvent(pSceneName, EVENT_TYPE_CLICKED, pHotspot);
    }

    /**
     * Never pops the last entry. With zero or one scenes on the stack, this does nothing and the
     * current scene is unchanged.
     */
    public void selectPriorScene() {
        if (mSceneNameStack.size() > 1) {
            mSceneNameStack.pop();  // toss current scene
            mCurrentSceneName = mSceneNameStack.peek();
        }
    }

    /**
     *
     * user tap on hotspot client event sent based on current scene name
     *
     * @param pHotspot hot spot that user taps
     */
    public void logUserTap(String pHotspot) {
        // use current scene name
        logUserTap(null, pHotspot);
    }

    public void setVersion(String pVersion) {
        mVersion = pVersion;
    }

    protected String getVersion() {
        return mVersion;
    }

    public String getCurrentSceneName() {
        return mCurrentSceneName;
    }

    protected String getEventName() {
        return EVENT_NAME;
    }

    public void setOrigin(@Nullable String pOrigin) {
        mOrigin = pOrigin;
    }

    /**
     * Log the auth flow event data held in mEvents as a custom event, then start a new event list.
     * <p>
     * The number of events included in the request is limited to MAX_EVENTS_TO_LOG.
     * </p>
     * When the limit is exceeded, events are removed from the head of the list.
     * This operation keeps the initial event, rolling the oldest after it off the 'stack'
     */
    protected void sendCustomEvent() {
        // With no events, nothing is sent and the current list is kept.
        if (mEvents.size() > 0) {
            Hashtable<String, Object> eventData = new Hashtable<>();
            eventData.put("version", mVersion);
            // The map holds mEvents itself rather than a copy, so events trimmed below also leave
            // the payload and change its measured size.
            eventData.put("flow", mEvents);

            discardEventsIfMessageTooLarge(eventData);

            bfgReporting.sharedInstance().logBfgCustomEvent(EVENT_NAME, eventData);

            // A new list is assigned instead of clearing, so the list handed over in eventData
            // stays unchanged.
            mEvents = new ArrayList<>();
        }
    }

    /**
     * Trims the events to MAX_EVENTS_TO_LOG. If at least MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE events
     * remain, the oldest events (not the first) are removed until the custom event size is at most
     * MAX_MTS_PAYLOAD_SIZE.
     *
     * @param pEventData custom event data that holds mEvents
     */
    private void discardEventsIfMessageTooLarge(Hashtable<String, Object> pEventData) {
        bfgReporting mts = bfgReporting.sharedInstance();

        // cap the number of events
        while (mEvents.size() > MAX_EVENTS_TO_LOG) {
            removeOldestEvent();
        }

        if (mEvents.size() >= MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE) {
            // remove the oldest (not the first) event data if the payload will be too large for server to accept
             while (mts.getCustomEventSize(EVENT_NAME, pEventData) > MAX_MTS_PAYLOAD_SIZE) {
                  removeOldestEvent();
             }
        }
    }

    /**
     * Index 0 is never removed, so the first event of the flow always stays. A list of zero or one
     * events is left as is.
     */
    private void removeOldestEvent() {
        if ( mEvents.size() > 1) {
            mEvents.remove(1);
        }
    }

    private void logEvent(@Nullable String pSceneName, int pEventType, @Nullable String pHotSpot) {
        bfgAuthFlowEventData eventData = new bfgAuthFlowEventData();
        // adjusted current time, converted to seconds
        eventData.timeStampMs = bfgTimeManager.adjustedNowMs()/DateUtils.SECOND_IN_MILLIS;
        // With no scene name, the current scene is used. That is null if no scene has been shown
        // yet.
        eventData.uiName = (pSceneName == null) ? getCurrentSceneName() : pSceneName;

        switch (pEventType) {
            case EVENT_TYPE_SHOWN:
                eventData.shown = 1;
                break;
            case EVENT_TYPE_CLICKED:
                eventData.clicked = 1;
                break;
            default:
                // Callers pass only the two constants above, so this is reached only if a type is
                // added without a case.
                throw new InvalidParameterException("Unsupported event type found: " + pEventType);
        }

        eventData.hotSpot = pHotSpot;

        // The origin goes on the next shown event only and is then cleared, so each setOrigin tags
        // at most one event.
        if ( (pEventType == EVENT_TYPE_SHOWN) && (mOrigin != null) ) {
            eventData.origin = mOrigin;
            mOrigin = null;
        }

        mEvents.add(eventData);
    }
}
