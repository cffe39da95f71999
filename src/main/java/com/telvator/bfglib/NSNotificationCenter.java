/*
 * Routes named notifications to observers registered by reflection. A caller registers an object
 * and the name of a public method taking one NSNotification under a notification name, and each
 * name maps to its own bfgObserverList. postNotification queues the notification on a main-looper
 * Handler after a delay in seconds, and the handler calls handleNotification; dispatchNotification
 * calls handleNotification at once. handleNotification finds the list by name, and notifyObservers
 * hands a Runnable to bfgUtils.runOnUiThread that invokes each registered method in registration
 * order. One default instance, built when the class loads, holds the handler and the map.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NSNotificationCenter {
	public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE 	= "bfg_activity_pause";
	public static final String BFG_NOTIFICATION_APP_PAUSE 		= "bfg_app_pause";
	public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
	public static final String BFG_NOTIFICATION_APP_RESUME 		= "bfg_app_resume";
	public static final String BFG_NOTIFICATION_APP_STOP 		= "bfg_app_stop";
	public static final String BFG_NOTIFICATION_NEW_PLAY_SESSION 		= "bfg_new_play_session";
	public static final String BFG_NOTIFICATION_SESSION_START 			 = "bfg_session_start";
	public static final String BFG_NOTIFICATION_SESSION_AFTER_STARTUP 	 = "bfg_session_after_startup";

	private static final String TAG = "NSNotificationCenter";

	/**
	 * Static but assigned in the private constructor; only sDefaultCenter is ever constructed, so
	 * it is set once, during class initialization.
	 */
	private static Handler sHandler;
	private static NSNotificationCenter sDefaultCenter = new NSNotificationCenter();
	/**
	 * Keys are exact, case-sensitive names. After the three-argument removeObserver, a name can
	 * still map to an empty list.
	 */
	private ConcurrentHashMap<String, bfgObserverList> mEventObservers = new ConcurrentHashMap<String, NSNotificationCenter.bfgObserverList>();

	private NSNotificationCenter() {
		// The handler is bound to the main looper, so queued notifications are taken off the queue
		// on the main thread, whatever thread posted them.
		sHandler = new Handler(Looper.getMainLooper()) {
	            @Override
	            public void handleMessage(Message msg) {
	                if (msg.obj instanceof NSNotification) {
						NSNotification notification = (NSNotification)msg.obj;
						defaultCenter().handleNotification(notification);
					}
	            }
	        };
	}
	
	public static NSNotificationCenter defaultCenter() {
		return(sDefaultCenter);
	}
	
	/**
	 * The empty body is enough: calling any static method forces class initialization, which
	 * builds sDefaultCenter and sHandler.
	 */
	public static void initialize() {
		// real stuff happens in constructor     	
	}
	
	/**
	 * Empties every list and then the map; later posts and dispatches reach no one until observers
	 * are added again.
	 */
	@Deprecated public static synchronized void destroy() {
		if (sDefaultCenter != null) {
			sDefaultCenter.clearAllObservers();
		}
	}
	
	/**
	 * Skips the handler queue and any delay; the name lookup runs on the caller's thread, and the
	 * observers are then invoked through notifyObservers.
	 */
	public static void dispatchNotification(@NonNull NSNotification notification) {
		if (bfgAssert.isNotNull(notification, "notification param cannot be null in dispatchNotification")) {
			if (sDefaultCenter != null) {
				sDefaultCenter.handleNotification(notification);
			}
		}
	}
	
	@Deprecated private void clearAllObservers() {
		for (Map.Entry<String, bfgObserverList> notificationObserverList : mEventObservers.entrySet()) {
			bfgObserverList observerList = notificationObserverList.getValue();
			if (bfgAssert.isNotNull(observerList, "NullPointerException: Discarding clear observer list request.")) {
				observerList.removeAllObservers();
			}
		}
		mEventObservers.clear();
	}


	/**
	 * A null name matches nothing. Lookup is an exact map get, so "Foo" and "foo" reach different
	 * lists, even though NSNotification.equalsIgnoreMessage ignores case.
	 */
	public void handleNotification(@NonNull NSNotification notification) {
		String strName = notification.getName();
		if (strName != null) {
			bfgObserverList observerList = mEventObservers.get(strName);
			if (observerList != null) {
				observerList.notifyObservers(notification);
			}
		}
	}
	
	/**
	 * Put a notification in the message queue to be dispatched to our internal observers after delay seconds.
	 */
	public static void PostNotification(@NonNull NSNotification notification, long delay) {
        defaultCenter().postNotification(notification, delay);
    }
	
	/**
	 * If the notification is null, nothing is queued. Handler treats a negative delay as zero, so
	 * the notification is delivered as soon as possible.
	 */
	public void postNotification(@NonNull NSNotification notification, long delay) {
		if (bfgAssert.isNotNull(notification, "notification param cannot be null in postNotification")) {
			// delay is in seconds, e.g. 3 becomes 3000 ms. Each post takes a message of its own, so
			// the same notification can be posted again while queued or after its delivery.
			sHandler.sendMessageDelayed(sHandler.obtainMessage(0, notification), delay * DateUtils.SECOND_IN_MILLIS);
		}
	}
	
	/**
	 * Add a receiver or observer to the notification queue
	 */
    public static void AddObserver(@NonNull Object notificationObserver, @NonNull String notificationSelector, @NonNull String notificationName, @Nullable Object notificationSender) {
        defaultCenter().addObserver(notificationObserver, notificationSelector, notificationName, notificationSender);
    }
    
    public void addObserver(@NonNull Object notificationObserver, @NonNull String notificationSelector, @NonNull String notificationName, @Nullable Object notificationSender) {
		if (bfgAssert.isNotNull(notificationObserver, "notificationObserver param cannot be null in addObserver")
				&& bfgAssert.isNotNull(notificationSelector, "notificationSelector param cannot be null in addObserver")
				&& bfgAssert.isNotNull(notificationName, "notificationName param cannot be null in addObserver")) {
			Class<?>[] classParams = { NSNotification.class };
			// The lock makes get-or-create-then-put atomic with respect to other addObserver calls
			// and to the empty-list removal in removeObserver. Without it, two callers could each
			// create a list for the same name, and one registration would be lost.
			synchronized(mEventObservers) {
				try {
					// getMethod finds only public methods, inherited ones included; if none
					// matches, nothing is registered and the error is logged.
					Method callback = notificationObserver.getClass().getMethod(notificationSelector, classParams);
					if (callback != null) {
						bfgObserverList observerList = mEventObservers.get(notificationName);
						if (observerList == null) {
							observerList = new bfgObserverList();

						}
						// Duplicates are judged by observer identity alone. For example,
						// AddObserver(a, "onX", "N", null) followed by AddObserver(a, "onY", "N",
						// null) keeps one record with onX, so onY is never called for "N".
						observerList.addObserver(notificationObserver, callback, notificationSender);
						// Runs even when the list already existed; putting the same list back
						// under its key changes nothing.
						mEventObservers.put(notificationName, observerList);
					}
				} catch (Exception e) {
					bfgLog.e(TAG, "Unable to add observer for " + notificationName + ": no public method " + notificationSelector + "(NSNotification)", e);
				}
			}
		}
    }
    
    public static void RemoveObserver(@NonNull Object notificationObserver) {
        defaultCenter().removeObserver(notificationObserver);
    }
    
    public void removeObserver(@NonNull Object notificationObserver) {
		if (bfgAssert.isNotNull(notificationObserver, "notificationObserver param cannot be null in removeObserver")) {
			// The ConcurrentHashMap iterator is weakly consistent, so removing entries during the
			// loop does not throw.
			for (Map.Entry<String, bfgObserverList> notificationObserverList : mEventObservers.entrySet()) {
				bfgObserverList observerList = notificationObserverList.getValue();
				// Passing a null sender matches any stored sender, so the observer leaves every
				// list it is in.
				observerList.removeObserver(notificationObserver, null);
				// drop the list once it has no observers left; under the lock addObserver holds, so
				// an observer it adds meanwhile is not dropped with the list
				synchronized(mEventObservers) {
					if (observerList.mListeners.size() == 0) {
						mEventObservers.remove(notificationObserverList.getKey());
					}
				}
			}
		}
	}
	
	public static void RemoveObserver(@NonNull Object notificationObserver, @NonNull String notificationName, @Nullable Object notificationSender) {
		defaultCenter().removeObserver(notificationObserver, notificationName, notificationSender);
	}
	
	public void removeObserver(@NonNull Object notificationObserver, @NonNull String notificationName, @Nullable Object notificationSender) {
		if (bfgAssert.isNotNull(notificationObserver, "notificationObserver param cannot be null")
				&& bfgAssert.isNotNull(notificationName, "notificationName param cannot be null in removeObserver")) {
			// Touches only the list for this name and leaves it in the map even if it becomes
			// empty.
			bfgObserverList observerList = mEventObservers.get(notificationName);
			if (observerList != null) {
                // A non-null sender must be the same object as the stored one. For example, a
                // record stored with sender S stays after removeObserver(a, "N", T) when T is not
                // S.
                observerList.removeObserver(notificationObserver, notificationSender);
			}
		}
	}

	/**
	 * Holds the observers for one notification name, at most one record per observer object.
	 */
	private static class bfgObserverList {
		private class bfgObserverRec {
			public Object Observer = null;
			public Method Method = null;
            @Deprecated
			public Object Sender = null;

			/**
			 * The sender is only stored and used for matching in removeObserver; a non-null sender
			 * also logs a warning.
			 */
			public bfgObserverRec(Object observer, Method method, Object sender) {
				Observer = observer;
				Method = method;
				Sender = sender;
                if (sender != null) {
                    bfgLog.w(TAG, String.format("BUG: Used non-null value for deprecated sender parameter for observer='%s', method='%s'", observer.getClass().getSimpleName(), method.getName()));
                }
			}
		}
	
		/**
		 * Insertion-ordered and safe for concurrent adds and removes while notifyObservers is
		 * iterating; delivery order follows registration order.
		 */
		private ConcurrentLinkedQueue<bfgObserverRec> mListeners = new ConcurrentLinkedQueue<bfgObserverRec>();
		
		public bfgObserverList() {
		}
		
		public void addObserver(@NonNull Object observer, @NonNull Method method, @Nullable Object sender) {
			if (bfgAssert.isNotNull(observer, "'observer' param cannot be null in addObserver")
					&& bfgAssert.isNotNull(method, "'method' param cannot be null in addObserver")) {
				// A second add of the same object is ignored, even when it brings a different
				// method or sender.
				bfgObserverRec observerRec = findObserver(observer);
				if (observerRec == null) {
					mListeners.add(new bfgObserverRec(observer, method, sender));
				}
			}
		}
		
		public void removeObserver(@NonNull Object observer, @Nullable Object sender) {
			if (bfgAssert.isNotNull(observer, "observer param cannot be null in removeObserver")) {
				bfgObserverRec observerRec = findObserver(observer);
                if (observerRec != null) {
                    // Both branches require the observer to be found first; a missing observer is
                    // a no-op.
                    if (sender == null || observerRec.Sender == sender) {
                        mListeners.remove(observerRec);
                    }
                }
			}
		}
		
		@Deprecated public void removeAllObservers() {
			mListeners.clear();
		}
		
		/**
		 * Compares with == rather than equals. The reset to null after each miss means that a full
		 * scan with no match returns null.
		 */
		@Nullable private bfgObserverRec findObserver(@Nullable Object observer) {
			bfgObserverRec observerRec = null;
			for (Iterator<bfgObserverRec> it = mListeners.iterator(); it.hasNext();) {
				observerRec = it.next();
				if (observerRec.Observer == observer) {
					break;
				}
				observerRec = null;
			}
			return(observerRec);
		}

		public void notifyObservers(@NonNull final NSNotification notification) {
			if (bfgAssert.isNotNull(notification, "Unable to Notify Observers. Notification instance cannot be null.")) {
				// mListeners is read when the Runnable runs, not when it is posted, so observers
				// removed before then are skipped and observers added before then are called.
				bfgUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (bfgObserverRec observerRec : mListeners) {
							if (observerRec != null) {
								// Each invocation is caught on its own, so one failing observer
								// does not stop the rest. InvocationTargetException wraps whatever
								// the callback itself threw.
								try {
									observerRec.Method.invoke(observerRec.Observer, notification);
								} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
									bfgLog.e(TAG, "Observer failed to handle " + notification.getName(), e);
								}
							}
						}
					}
				});
			}
		}
	}	
}
