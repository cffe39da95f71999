package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.PerfMon;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * This class manages the "magic cookie" that is the bfgAndroidFramework. This class.
 * Must be initialized successfully before any of the other bfgFramework methods or classes
 * can be utilized. In most cases it should have the life cycle methods called on it.
 * This class is responsible for globally storing the android lifecycle information.
 *
 */
public abstract class bfgManager 
{
	private static final String TAG = bfgManager.class.getSimpleName();
	private static final String INSTANCE_NOT_INITIALIZED = "bfgManager was not initialized when it was expected to be";
	private static final String ONETIME_BRANDING = "oneTimeBranding";

	/**
	 * Listeners see the string value. For the cold start and warm start constants, that value
	 * differs from the constant name.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

	/** initWithActivity android/context lifecycle state constant **/
	public final static int BFG_ACTIVITY_STATE_UNKNOWN = 0;
	/** Tracks bfgManager invoking the initWithController phase of the lifecycle **/
	public final static int BFG_ACTIVITY_STATE_CREATE = 1;
	/** Tracks the bfgManager onStart phase of the lifecycle. **/
	public final static int BFG_ACTIVITY_STATE_START = 2;
	/** Tracks the bfgManager onResume phase of the lifecycle. **/
	public final static int BFG_ACTIVITY_STATE_RESUME = 3;
	/** Tracks the bfgManager onPause phase of the lifecycle. **/
	public final static int BFG_ACTIVITY_STATE_PAUSE = 4;
	/** Tracks the bfgManager onStop phase of the lifecycle. **/
	public final static int BFG_ACTIVITY_STATE_STOP = 5;
	/** Tracks the bfgManager view controller shutting down. **/
	public final static int BFG_ACTIVITY_STATE_FINISHED = 6;

	/** bfgNotification that other bfg modules can hook into**/
	public static  final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
	/** PerfMon activity monitor identifier used to monitor how long it takes to setup bfgManager **/
	private final static String PERFMON_INIT = "initWithActivity";
	/** PerfMon activity monitor identifier used to monitor how long between first init call and the SessionStart event send**/
	protected final static String PERFMON_LAUNCH = "InitialLaunch";
	/** PerfMon activity monitor identifier used to monitor setup of bfgManager **/
	protected  static final String PERFMON_SETUP = "Setup";

	/** Tracks the rootViewController that is used as a starting point for displaying view controller **/
	protected Activity mRootController;
	/** Tracks the reference to the shared bfgManager instance **/
	protected static bfgManager sSharedInstance;
	protected static boolean mPerfMonForInitialLaunchFinished = false;
	protected final ArrayList<Activity> mActivityStack = new ArrayList<Activity>();
	/** Tracks the state of each of the activities inside this app **/
	protected ConcurrentHashMap<Activity, Integer> mActivityStates = new ConcurrentHashMap<Activity, Integer>();
	protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable = new ConcurrentHashMap<Integer, Boolean>();

	/**
	 * Delegates are notified in the order they were registered.
	 */
	private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates = new ArrayList<bfgManagerPauseResumeDelegate>();

	/** Variable used to keep track of how many apps are requesting a pause of the system. **/
	private int mPauseRequests = 0;

    
    public abstract boolean navigateToURL(@NonNull String url);
    public abstract void	hideCcsButton(@NonNull Activity viewControllerToHideButtonFrom);
    public abstract boolean checkForInternetConnection(boolean showStore);
    public abstract boolean isColdStart(@NonNull String key);
    public abstract void	sendMoreGamesClosedMessage();
	public abstract boolean isWindowed();
	public abstract void setWindowed(boolean inWindowed);
	public abstract void setParentViewController(Activity parameterController);
	public abstract long userID();
	public abstract void setUserID(long toUserID);
	public abstract void setSessionEndEvent(@NonNull String sessionEndEventName);
	public abstract long currentPlaytime();
    public abstract void showView(@NonNull Class<?> controllerClass);
    public abstract void showView(@NonNull Class<?> controllerClass, @Nullable Bundle viewData);
	public abstract void showAlert(boolean showStore);
	public abstract void showMoreGames();
    public abstract void showSupport();
    public abstract void showWebBrowser( @NonNull String webURL );
    public abstract void showPrivacy();
    public abstract void showTerms();

    public abstract void showCcsButton(@NonNull Activity viewControllerToShowButtonIn, @NonNull bfgRect buttonBounds, @Nullable String screenName );
    public abstract void showCcsButton(@NonNull Activity viewControllerToShowButtonIn, @NonNull bfgRect buttonBounds );
    public abstract boolean isShowingCcsButton();
    @NonNull
    public abstract bfgRect createCcsButtonBounds(@NonNull Activity parentActivity, float widthPercent, @NonNull bfgAnchorLocation xAnchorLocation, @NonNull bfgAnchorLocation yAnchorLocation);

	public abstract boolean startBranding();

	public abstract @Nullable Activity getTopMostViewController();


    /**
     * @return the singleton for use by external callers.  This bfgManager is a sort of "magic cookie" that
     * is used by many different bfg services and modules in the framework.  It is a global singleton
     * that must be initialized at the very earliest stage of the game launch process.
     */
	@NonNull
    public static bfgManager sharedInstance()
    {
        // bfgAssert.isNotNull returns false for a missing instance, and that becomes an
        // IllegalStateException here. Callers that may run before initializeWithActivity should
        // check isInitialized first.
        if( !bfgAssert.isNotNull(sSharedInstance, "IllegalStateException: initializeWithActivity must be called first") )
		{
			throw new IllegalStateException("initializeWithActivity must be called first");
		}

        return sSharedInstance;
    }

    /**
     * Gets whether or not this class has had its singleton instance created
     *
     * @return true if the singleton has been instantiated, false otherwise
     */
    private static boolean instanceIsInstantiated()
    {
        return sSharedInstance != null;
    }


    /**
     * Utility method which can be called to check if the singleton has been instantiated & log a warning if not using the passed in message
     *
     * @param notInstantiatedWarning the message to log if the singleton has not been instantiated. If null or empty then a default message will be output.
     * @return true if the singleton has been instantiated, false otherwise
     */
    private static boolean instanceIsInstantiated(String notInstantiatedWarning)
    {
        boolean result = instanceIsInstantiated();

        //if not instantiated log a warning to let us know about it
        if( !result )
        {
			if(!TextUtils.isEmpty(notInstantiatedWarning))
			{
				bfgLog.w(TAG, notInstantiatedWarning);
			}
			else
			{
				bfgLog.w(TAG, "Attempted to access bfgManager instance when not instantiated yet");
			}
        }

        return result;
    }

    /**
     * @return the singleton instance; throws a NullPointerException if it has not been instantiated yet
     */
    private static bfgManager instance()
    {
    	//ensure instantiated
    	if( !instanceIsInstantiated() )
		{
			// Throws instead of returning null, so callers reached before initializeWithActivity
			// see a NullPointerException.
			throw new NullPointerException("bfgManager is not instantiated yet");
		}

    	//return the instance
    	return sSharedInstance;
    }

	/**
	 * @return the singleton instance as bfgManagerInternal; throws a NullPointerException if it has not been instantiated yet
	 */
	private static bfgManagerInternal internalInstance()
	{
		//ensure instantiated
		if( !instanceIsInstantiated() )
		{
			// The cast holds for an instance made by initializeWithActivity, which only ever
			// creates a bfgManagerInternal.
			throw new NullPointerException("bfgManager is not instantiated yet");
		}

		//return the instance
		return (bfgManagerInternal)sSharedInstance;
	}



    /**
     * Gets whether or not this class has had its singleton instance created & further initialized
     *
     * @return true if the singleton has been instantiated & initialized, false otherwise
     */
    private static boolean instanceIsInitialized()
    {
        boolean result = instanceIsInstantiated();
        if( result )
		{
			// Being instantiated is not enough: mInitialized on the internal instance must also be
			// set before the lifecycle forwarders below do anything.
			result = internalInstance().mInitialized;
		}

        return result;
    }

    /**
     * Utility method which can be called to check if the singleton has been initialized & log a warning if not using the passed in message
     *
     * @param notInitializedWarning the message to log if the singleton has not been initialized. If null or empty then a default message will be output.
     * @return true if the singleton has been instantiated & initialized, false otherwise
     */
    private static boolean instanceIsInitialized(String notInitializedWarning)
    {
        boolean result = instanceIsInitialized();

        //if not initialized log a warning to let us know about it
        if( !result )
        {
			if(!TextUtils.isEmpty(notInitializedWarning))
			{
				bfgLog.w(TAG, notInitializedWarning);
			}
			else
			{
				bfgLog.w(TAG, "Attempted to access bfgManager instance when not initialized yet");
			}
        }

        return result;
    }

	/**
	 * @return the context that this instance is using, null if it is not instantiated. Throws an
	 * IllegalStateException (via getSafeParentViewController) if the current mRootController is null.
	 */
	@Nullable
	public static Context getBaseContext() {
		// The Context returned is the root controller Activity itself.
		return instanceIsInstantiated("Unable to get base context because bfgManager has not been initialized") ? internalInstance().getSafeParentViewController() : null;
	}


	
	/**
	 * @return {@code true} if the currently active activity is in a resumed state, {@code false} otherwise
	 */
	public static boolean activitiesStateResumed() {
		// Logs a warning and returns false before initialization, whatever the activity state.
		return instanceIsInitialized(INSTANCE_NOT_INITIALIZED) && internalInstance().mActivityStateResumed;
	}

    /**
     * Invokes initWithController passing in the base class's starting controller.
     *
     * @param baseController the starting controller to present any native game UI
     * @param savedInstance bundle containing information about the state of the game prior to it terminating
     */
    public static synchronized void initializeWithActivity( @NonNull Activity baseController, @Nullable Bundle savedInstance )
    {
        // Synchronized so that concurrent first calls cannot both create an instance. bfgAssert
        // reports a null controller, and the call then does nothing.
        if(bfgAssert.isNotNull(baseController, "Controller parameter cannot be null in initializedWithActivity"))
		{
			//If this is a new Launch of the game we'll want to start tracking the "time 2 play"
			if(!mPerfMonForInitialLaunchFinished)
			{
				// The launch timer starts only while mPerfMonForInitialLaunchFinished is false.
				// The flag is static, so it covers every call in the process.
				PerfMon.start(PERFMON_LAUNCH);
			}

			PerfMon.start(PERFMON_INIT);

			// Cleared because, once the instance exists, getWorkingContext returns the root
			// controller, so the context kept from before instantiation is no longer read.
			sWorkingContext = null;

			//initialize the shared instance if needed
			if( sSharedInstance == null )
			{
				// Only the first call creates the instance and runs setup. Later calls just
				// replace the root controller, and their savedInstance bundle is ignored.
				sSharedInstance = new bfgManagerInternal();
				sSharedInstance.mRootController = baseController; //set the base controller as the current root controller
				// mRootController is set before setup runs, so setup can already reach it through
				// getBaseContext or getSafeParentViewController. The base controller is registered
				// with the unknown state before setup.
				internalInstance().updateActivityStatus(baseController, BFG_ACTIVITY_STATE_UNKNOWN);

				//perform internal setup
				internalInstance().setup(savedInstance);
			}
			else
			{
				//set the base controller as the current root controller for the base classes
				sSharedInstance.mRootController = baseController;
			}

			// Stopped on both paths, so PERFMON_INIT times either the full setup or just the root
			// controller swap.
			PerfMon.stop(PERFMON_INIT);
		}

    }


    /**
     * When an activity has started it will notify bfgManager that it has started
     *
     * @param activityClassName the activity that has started
     */
    public static void activityStarted( @NonNull String activityClassName )
	{
		// This call, like the other activity notifications, is ignored after a logged warning when
		// its argument is null or bfgManager is not initialized.
		if( bfgAssert.isNotNull(activityClassName, "activity parameter cannot be null in activityStarted") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED) )
		{
			internalInstance()._activityStarted(activityClassName);
		}
	}


    /**
     * When an activity has finished it will notify bfgManager that it has finished
     *
     * @param activityClassName the activity that has finished
     */
    public static void activityFinished( @NonNull String activityClassName )
	{
		if( bfgAssert.isNotNull(activityClassName, "activityClassName parameter cannot be null in activityFinished(String") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED) )
		{
			internalInstance()._activityFinished(activityClassName);
		}
	}


	/**
	 * When an activity has finished it will notify bfgManager that it has finished
	 *
	 * @param activity the activity that has finished
	 */
	public static void activityFinished( @NonNull Activity activity )
	{
		if( bfgAssert.isNotNull(activity, "activity parameter cannot be null in activityFinished(Activity)") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED) )
		{
			internalInstance()._activityFinished(activity);
		}
	}


	/**
	 * When an activity has been created it will notify bfgManager that it has been created
	 *
	 * @param activity the activity that was created
	 */
	public static void activityCreated( @NonNull Activity activity )
	{
		if( bfgAssert.isNotNull(activity, "activity parameter cannot be null in activityCreated") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED) )
		{
			internalInstance()._activityCreated(activity);
		}
	}
	
	
	/**
	 * Finishes every activity tracked in mActivityStates. Does nothing, and logs nothing, when
	 * bfgManager is not initialized. The keys are copied into an array first, so the loop walks a
	 * fixed set even if the map changes while activities finish.
	 */
	public static void closeAllActivities()
	{
		if( instanceIsInitialized() )
		{
			// copy the set to a new generic array instead of a typed array
			Object[] array = internalInstance().mActivityStates.keySet().toArray();
			// copy each activity and go through it
			for( Object o : array )
			{
				Activity activity = (Activity) o;
				// Each finish is guarded on its own, so one failing activity does not stop the
				// rest from closing.
				try
				{
					bfgAppUtils.finishActivity(activity);
				}
				catch( Exception e )
				{
					bfgLog.e(TAG, "Error while attempting to close all activities.", e);
				}
			}
		}
	}


	@Nullable
	public static Activity getParentViewController()
	{
		// Returns null with a warning before instantiation. getSafeParentViewController turns that
		// null into an IllegalStateException.
		return instanceIsInstantiated("Unable to get parent view controller. bfgManager has not be instantiated yet.") ? internalInstance().mRootController : null;
	}

	/**
	 * @return the rootViewController of this class, this is the UIViewController that is responsible for presenting any necessary view controllers managed by this class.
	 */
	@NonNull
	public Activity getSafeParentViewController()
	{
		final Activity currentActivity = getParentViewController();
		if(currentActivity == null)
		{
			throw new IllegalStateException("Attempt to use access root controller before bfgManager has been initialized. Need to invoke bfgManager.initializeWithActivity.");
		}

		return currentActivity;
	}

	/**
	 * Returns false for a null activity. Otherwise the answer comes from
	 * removeDuplicateActivityInternal.
	 */
	public static boolean removeDuplicateActivity(@NonNull Activity activity)
	{
		boolean isDuplicate = false;

		if(bfgAssert.isNotNull(activity, "activity parameter cannot be null in removeDuplicateActivity"))
		{
			//If bfgManager is instantiated then defer this call to that
			if( internalInstance() != null )
			{
				isDuplicate = internalInstance().removeDuplicateActivityInternal(activity);
			}
			else if ( isInitialized() )
			{
				isDuplicate = internalInstance().removeDuplicateActivityInternal(activity);
			}
		}		

		return isDuplicate;
	}

	public static boolean isInitialized()
	{
		return instanceIsInitialized();
	}

	public static @NonNull String transformDeepLinkToRetailLink( @NonNull Uri deepLink)
	{
		// Returned as the empty string when the URI is null.
		String returnValue = "";
		if(bfgAssert.isNotNull(deepLink, "Unable to transform DeepLink to retail link. Null URI provided."))
		{
			final String deepLinkQuery = deepLink.getEncodedQuery();
			final String scheme = deepLink.getScheme();
			// Only the exact lowercase schemes market and amzn are rewritten. Every other URI
			// comes back as its toString().
			if(scheme.equals("market"))
			{
				final String query = deepLink.getHost();
				if(query.contains("details"))
				{
					returnValue = "https://play.google.com/store/apps/details?" + deepLinkQuery;
				}
				else if(deepLink.getPath().contains("collection"))
				{
					final List<String> pathSegments = deepLink.getPathSegments();
					final int lastPathSegment = pathSegments.size() - 1;
					final String collection = pathSegments.get(lastPathSegment);
					returnValue = "https://play.google.com/store/apps/collection/" + collection;
				}
				else
				{
					//Fall through to search..
					returnValue = "https://play.google.com/store/search?" + deepLinkQuery;
				}
			}
			else if (scheme.equals("amzn"))
			{
				returnValue = "https://www.amazon.com/gp/mas/dl/android?" + deepLinkQuery;
			}
			else
			{
				//Any other scheme is returned unchanged
				returnValue = deepLink.toString();
			}
		}

		return returnValue;
	}

	/**
	 * Starts an activity for the given data uri.
	 */
	public static void startActivityWithDataUri(@NonNull Uri dataUri) throws ActivityNotFoundException {
		// The && keeps String.format from calling dataUri.toString() on a null URI.
		// ActivityNotFoundException is declared, so callers should be ready for it.
		if(bfgAssert.isNotNull(dataUri, "uri cannot be null in startActivityWithDataUri") && instanceIsInstantiated(String.format("Unable to invoke _startActivityWithData('%s') because bfgManager not yet instantiated", dataUri.toString())))
		{
			internalInstance()._startActivityWithDataUri(dataUri);
		}
	}

	/**
	 * The four lifecycle forwarders below do nothing, apart from a logged warning, until
	 * bfgManager is initialized.
	 */
	public static void pause(@NonNull Activity activityPaused)
	{
		if(bfgAssert.isNotNull(activityPaused, "activityPaused cannot be null in pause") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED))
		{
			internalInstance()._pause(activityPaused);
		}
	}	
	
	public static void stop(@NonNull Activity activityStopped)
	{
		if(bfgAssert.isNotNull(activityStopped, "activity cannot be null in stop") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED))
		{
			internalInstance()._stop(activityStopped);
		}
	}
	
	public static void resume(@NonNull Activity activityResumed)
	{
		if(bfgAssert.isNotNull(activityResumed, "activity cannot be null in resume") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED))
		{
			internalInstance()._resume(activityResumed);
		}
	}
	
	public static void start(@NonNull Activity activityStarted)
	{
		if(bfgAssert.isNotNull(activityStarted, "activity cannot be null in start") && instanceIsInitialized(INSTANCE_NOT_INITIALIZED))
		{
			internalInstance()._start(activityStarted);
		}
	}

    /**
     * Posts the runnable to be run after the given delay milliseconds on the main UI thread
     *
     * @param runnable the runnable
     * @param delayMilliseconds number of milliseconds to wait before executing the runnable
     */
	public static void postDelayed(@NonNull Runnable runnable, int delayMilliseconds){
		// The post methods need only an instantiated bfgManager, not an initialized one.
		if(bfgAssert.isNotNull(runnable, "runnable parameter cannot be null in postDelayed") && instanceIsInstantiated("Unable to invoke _postDelayed method because bfgManager not yet instantiated" )){
			internalInstance()._postDelayed(runnable, delayMilliseconds);
		}
	}

    /**
     * Posts the runnable to be run as soon as possible on the main UI thread
     *
     * @param runnable the runnable to run
     */
    public static void post(@NonNull Runnable runnable){
        if(bfgAssert.isNotNull(runnable, "runnable parameter cannot be null in post") && instanceIsInstantiated("Unable to invoke _post method because bfgManager not yet instantiated" )){
			internalInstance()._post(runnable);
        }
    }


	/**
	 * Posts the runnable to be run as soon as possible on the main UI thread
	 *
	 * @param runnable the runnable to run
	 */
	public static void postRunnable(@NonNull Runnable runnable){
		if(bfgAssert.isNotNull(runnable, "runnable parameter cannot be null in postRunnable") && instanceIsInstantiated("Unable to invoke _postRunnable method because bfgManager not yet instantiated" )){
			internalInstance()._postRunnable(runnable);
		}
	}

	/**
	 * Fallback context used only before the singleton exists. See getWorkingContext and
	 * setWorkingContext.
	 */
	protected static Context sWorkingContext = null;
	
	/**
	 * Use this method to retrieve the framework's current working Android Context reference
	 * 
	 * @return the base context if bfgManager is instantiated, otherwise the working context set through setWorkingContext
	 */
	@Nullable
	static Context getWorkingContext()
	{
		//If we're instantiated then just return the base controller if not just whatever is first set in our working context
		return instanceIsInstantiated() ? getBaseContext() : sWorkingContext;
	}
	
	/**
	 * Use this method to set bfgManager's current working Android Context reference
	 * 
	 * @param context bfgManager's current working context, Activity, Service, etc for this bfg session
	 */
	static void setWorkingContext(@NonNull Context context)
	{
		// A context passed after instantiation is dropped, because getWorkingContext then no
		// longer reads sWorkingContext.
		if( bfgAssert.isNotNull(context, "context parameter cannot be null in setWorkingContext")) {
			//If we're not instantiated yet then use this new context
			if( !instanceIsInstantiated() )
			{
				sWorkingContext = context;
			}
			//Otherwise bfgManager should have a good context and ignore this passed in one.
			else
			{
				bfgLog.debug(TAG, "Ignoring new working context - bfgManager is initialized");
			}
		}
	}
	

	/**
	 * Allows developers to add a delegate for Pause/Resume of the app.  This allows a signal to be sent
	 * to a game that it should Pause/Resume.
	 *
	 * This class keeps track of how many times pauseApp() is called to correctly support nested pause calls.
	 *
	 * @param delegate the pause/resume delegate which will receive the separate pause & resume callbacks
	 */
	public static void addPauseResumeDelegate(@NonNull bfgManagerPauseResumeDelegate delegate)
	{
		// A delegate already registered is not added again, so each delegate gets one callback per
		// pause or resume. The list is a plain ArrayList, so delegates must not add or remove
		// delegates inside their callbacks, or the loops in pauseApp and resumeApp stop with a
		// ConcurrentModificationException.
		if(bfgAssert.isNotNull(delegate, "delegate parameter cannot be nullin addPauseResumeDelegate"))
		{
			if( instance() != null && !instance().mPauseResumeDelegates.contains(delegate))
			{
				instance().mPauseResumeDelegates.add(delegate);
			}
		}		
	}
	
	/**
	 * Allows developers to remove a delegate for Pause/Resume of the app.
	 * 
	 * @param delegate the pause/resume delegate which will receive the separate pause & resume callbacks
	 */
	public static void removePauseResumeDelegate(@NonNull bfgManagerPauseResumeDelegate delegate)
	{
		if(bfgAssert.isNotNull(delegate, "delegate parameter cannot be null in removePauseResumeDelegate"))
		{
			if( instance() != null )
			{
				instance().mPauseResumeDelegates.remove(delegate);
			}
		}		
	}
	
	/**
	 * Returns true if the framework is currently paused.
	 * 
	 * @return true if the framework is currently paused, false otherwise
	 */
	public static boolean isPaused()
	{
		boolean isPaused = false;
		
		if( instance() != null )
		{
			isPaused = instance().mPauseRequests > 0;
		}
		
		return isPaused;
	}

	/**
	 * Calls pause on all registered pauseResumeDelegates.
	 * Nested calls are counted so that the app is only resumed once every pause has been matched by a resume.
	 * 
	 */
	public static void pauseApp()
	{
		// Delegates hear bfgManagerShouldPauseGame only on the first of nested pauses. Two
		// pauseApp calls then one resumeApp leave mPauseRequests at 1, still paused. The second
		// resumeApp brings it to 0 and sends the resume.
		if( instance() != null )
		{
			bfgManager self = instance();
			//If we haven't since paused the game we'll go ahead and let it know.
			if( self.mPauseRequests == 0 )
			{
				//notify all pause/resume delegates that they need to Pause!
				for (bfgManagerPauseResumeDelegate pauseResumeDelegate : self.mPauseResumeDelegates)
				{
					pauseResumeDelegate.bfgManagerShouldPauseGame();
				}
			}

			//Keep track of the number of times we've been paused/resumed so that we don't get quirky behavior
			self.mPauseRequests++;
		}
	}
	
	/**
	 * Calls resume on all registered pauseResumeDelegates once all pause requests have been matched by resumes.
	 * 
	 */
	public static void resumeApp()
	{
		if( instance() != null )
		{
			bfgManager self = instance();
			// An unmatched resumeApp at a count of 0 drops it to -1. It is clamped back to 0, and
			// delegates still receive bfgManagerShouldResumeGame.
			self.mPauseRequests--;
			if( self.mPauseRequests <= 0 )
			{
				self.mPauseRequests = 0;
				
				//notify all pause/resume delegates that they can resume now
				for (bfgManagerPauseResumeDelegate pauseResumeDelegate : self.mPauseResumeDelegates)
				{
					pauseResumeDelegate.bfgManagerShouldResumeGame();
				}
			}
		}
	}	
	
	
	/**
	 * Shows the soft keyboard for the given activity.
	 * 
	 * @param activity the activity to show the soft keyboard for.
	 */
	public static void showSoftKeyboard( @NonNull Activity activity )
	{
		// The keyboard helpers also work without a bfgManager instance.
		if( bfgAssert.isNotNull(activity, "activity parameter cannot be null in showSoftKeyboard") )
		{
			bfgKeyboardUtils.showSoftKeyboard( activity );
		}
	}
	
	/**
	 * Hides the soft keyboard for the given activity.
	 * 
	 * @param activity the activity to hide the soft keyboard for
	 */
	public static void hideSoftKeyboard( @NonNull Activity activity )
	{
		if( bfgAssert.isNotNull(activity, "activity parameter cannot be null in hideSoftKeyboard") )
		{
			bfgKeyboardUtils.hideSoftKeyboard( activity );
		}
	}

	public static class PolicyControlConstants
	{
		public static final String THIRD_PARTY_TARGETED_ADVERTISING = "THIRDPARTYTARGETEDADVERTISING";
	}

	/**
	 * The policy methods go straight to the GDPR helpers and do not need bfgManager to be
	 * instantiated.
	 */
	public static void addPolicyListener( @NonNull bfgPolicyListener toAdd )
	{
		bfgGdprManager.addPolicyListener(toAdd);
	}

	public static void removePolicyListener( @NonNull bfgPolicyListener toRemove )
	{
		bfgGdprManager.removePolicyListener(toRemove);
	}

	public static boolean didAcceptPolicyControl( @NonNull String policyControl )
	{
		return bfgGdprPolicyHelper.didAcceptPolicyControl(policyControl);
	}


	public static void useBFGBranding( boolean display )
	{
		// The warning text is formatted on every call, even when it is not logged.
		if( instanceIsInstantiated(String.format("Unable to set mDisplayBranding=%b because bfgManager not yet instantiated", display) ) )
		{
			internalInstance().mDisplayBranding = display;
		}
	}

	public static boolean usingBFGBranding()
	{
		// True only when useBFGBranding enabled branding and isColdStart reports true for the
		// oneTimeBranding key. Returns false, without a warning, before instantiation.
		return instanceIsInstantiated() && internalInstance().mDisplayBranding && internalInstance().isColdStart(ONETIME_BRANDING);
	}


}
