/*
 * Picks one startup notification from the settings and shows it as an alert dialog, then records
 * it as shown so it does not appear again. A settings-updated notification calls dataUpdated. It
 * filters the localized list by date window and by the shown-records table in a pasteboard item,
 * stores the pick in mAlertData and posts displayAlert to the UI thread. displayAlert either waits
 * for branding to finish or builds the dialog and pauses the app. A tap or dismissal goes through
 * alertView, which follows any link, writes the record and clears mAlertView; onDismiss then
 * resumes the app. While mAlertView is non-null, dataUpdated makes no new selection.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class bfgNotificationUI implements DialogInterface.OnDismissListener
{
    /**
     * Set once by initialize and read through sharedInstance, which waits on sGateway first.
     */
    private static bfgNotificationUI sSharedInstance = null;
    private static final String TAG = bfgNotificationUI.class.getSimpleName();
    /**
     * Non-null only while a dialog built by displayAlert is up; alertView clears it, and
     * dataUpdated does nothing while it is set.
     */
    private AlertDialog mAlertView;
    /**
     * The notification chosen by dataUpdated and used by displayAlert and alertView; every path
     * that abandons display clears it.
     */
    private bfgStartupNotificationParams mAlertData;
    private static final Gateway sGateway = new Gateway(TAG);


    /**
     * Pasteboard item holding the shown-records table: a message id string maps to a table keyed
     * by NOTIFICATIONS_SHOW_ONCE or an app identifier, whose values are times in the notification
     * date format.
     */
    private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
    private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";
    private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
    private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
    private static final String LINK_TYPE_INTERNAL = "internal";
    /**
     * Posted just before the dialog is shown; the CLOSED name below is posted from alertView after
     * the shown-record is saved.
     */
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED =
            "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED =
            "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
    
    /**
     * initialize assigns sSharedInstance before it opens the gateway, so a caller that gets past
     * the wait sees the instance.
     */
    public static bfgNotificationUI sharedInstance()
    {
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        
        // Only the first call creates the instance and opens the gateway; later calls just log a
        // warning.
        if(null == sSharedInstance)
        {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sSharedInstance = new bfgNotificationUI();

            bfgLog.debug(TAG, "STARTUP: initialize completed");
            sGateway.open();
        }
        else
        {
            bfgLog.w(TAG, "STARTUP: XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n" + TAG + " was initialized elsewhere.");
        }
    }
    
    //==========================================================================================
    // Internal
    //==========================================================================================
    public bfgNotificationUI()
    {
        // Registers dataUpdated by its name as a string for settings updates, so this string must
        // stay in step with that method's name.
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
    }
    
    @SuppressWarnings("deprecation")
    public void dataUpdated(NSNotification notice)
    {
        // A dialog is already up, and a new pick would overwrite the mAlertData that alertView
        // still needs.
        if (mAlertView != null) {
            return;
        }

        // Cleared first so a run that finds nothing leaves no old pick behind for displayAlert.
        mAlertData = null;

        // Get the list of notifications
        List<bfgStartupNotificationParams> listFromSettings = getLocalizedNotificationsSet();

        // No notifications?
        if (listFromSettings == null) {
            // Null means the notification setting is absent; an empty list just falls through the
            // loop with no pick.
            return;
        }

        // Get the NotificationsShown pasteboard item
        Hashtable<String, Object> notificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
        bfgLog.debug(TAG, "notificationsshown.pb pasteboard = " + notificationsShown);


        // Now we walk through the notifications list and if there is one that
        // should be shown it gets stored in mAlertData for display

        Date now = new Date();
        // Parses times with a numeric zone offset such as +0000; alertView writes records with the
        // same pattern, so both must change together.
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // The list comes from a HashMap, so its order is not defined; when several notifications
        // qualify, which one shows is not fixed, and the others wait for a later update.
        for (bfgStartupNotificationParams theNotification : listFromSettings) {

            // A ParseException from the window dates or from a stored record skips only this
            // notification and moves on to the next.
            try {
                // Does it pass the date criteria?
                Date startNotificationDate = dateFormatter.parse(theNotification.getStartDateTime());
                Date endNotificationDate = dateFormatter.parse(theNotification.getEndDateTime());
                // Both ends of the window count: a notification whose start or end equals now is
                // still eligible.
                if (now.after(endNotificationDate) || now.before(startNotificationDate)) {
                    continue;
                }

                // Get the timestamp for the theNotification
                String theMsgIdKey = Integer.toString(theNotification.getMessageId());
                // Records are keyed by the message id as a decimal string, so id 42 is looked up
                // as "42".
                if (notificationsShown.containsKey(theMsgIdKey)) {
                    Hashtable<String, String> theNotificationShown = (Hashtable<String, String>)notificationsShown.get(theMsgIdKey);

                    // Show-once notifications share one record across apps, while others are
                    // recorded per app identifier; this must match getBundleKey, which chooses the
                    // key when writing.
                    String recordKey = theNotification.getShowOnce() != 0 ? NOTIFICATIONS_SHOW_ONCE : bfgUtils.getAppIdentifier();
                    String timestampStr = theNotificationShown.get(recordKey);
                    // No entry under this key counts as not shown.
                    if (timestampStr != null) {
                        Date timeStampDate = dateFormatter.parse(timestampStr);
                        // The notification is shown again only if the recorded time is earlier
                        // than its start time. alertView stores the last-modified time, or the
                        // start if that is later, so a notification re-published with a later
                        // start shows again.
                        if (timeStampDate.compareTo(startNotificationDate) >= 0) {
                            // For example, a record of T against a start of T is equal, so it is
                            // skipped; once the notification is republished with a start one day
                            // after T, the record is earlier and it shows.
                            continue;   // The timestamp is not older than the start so ignore it
                        }
                    }
                }
                // Passed
                mAlertData = theNotification;
                // The first qualifying notification wins, and the break stops any further date
                // parsing.
                break;
            } catch (ParseException e) {
                bfgLog.e(TAG, "Exception occurred parsing notification dates", e);
            }
        }

        // The dialog is built on the UI thread of the safe parent activity.
        if (mAlertData != null)
        {
            // Time to display mAlertView
            bfgManager.sharedInstance().getSafeParentViewController().runOnUiThread(mDisplayAlertRunner);
        }
    }
    
    /**
     * Registered by displayAlert while branding is on screen. After a 500 delay it removes itself
     * so it runs once, then reruns dataUpdated, which selects again because displayAlert cleared
     * mAlertData.
     */
    public void _handleBrandingSequenceComplete(NSNotification notification) {

        final bfgNotificationUI ui = this;
        bfgManager.postDelayed(new Runnable() {
            @Override
            public void run() {
                NSNotificationCenter.defaultCenter().removeObserver(ui, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                dataUpdated(null);
            }
        }, 500);
    }
    
    /**
     * Wraps displayAlert so dataUpdated can post it to the UI thread.
     */
    private Runnable mDisplayAlertRunner = new Runnable() {
        @Override
        public void run() {
            displayAlert();
        }
    };
    
    public void displayAlert() {
        if (mAlertData != null) {
            // The dialog is attached to the top activity; each branch that cannot show it clears
            // mAlertData, so nothing appears until the next dataUpdated.
            Activity viewController = bfgManager.sharedInstance().getTopMostViewController();
            if (viewController == null)
            {
                mAlertData = null;
            }
            else if (viewController instanceof bfgBrandingViewController)
            {
                // wait for the branding to finish
                mAlertData = null;
                // Waits for the branding completion notification; _handleBrandingSequenceComplete
                // then starts selection over.
                NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                return;
            }
            else if (viewController.isFinishing())
            {
                // A finishing activity is not used to host the dialog.
                mAlertData = null;
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(viewController);

                String messageTitle = mAlertData.getTitle();
                String messageText = mAlertData.getMessage();
                String cancelBtnTitle = mAlertData.getCancelButtonTitle();

                if (messageTitle != null)
                    builder.setTitle(messageTitle);

                if (messageText != null)
                    builder.setMessage(messageText);

                // The cancel button reports index 0, the same as a dismissal without a tap in
                // onDismiss.
                if (cancelBtnTitle != null) {
                    builder.setNegativeButton(cancelBtnTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertView(dialog, 0);
                        }
                    });
                }

                String otherButtonTitle = mAlertData.getOtherButtonTitle();
                // The positive button reports DialogInterface.BUTTON_POSITIVE, which is -1, so
                // alertView takes its default branch and follows the link. With neither title the
                // dialog has no buttons and can only be dismissed.
                if (!TextUtils.isEmpty(otherButtonTitle))
                    builder.setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertView(dialog, which);
                        }
                    });

                // Assigned before showing so onDismiss can recognise this dialog and dataUpdated
                // stays blocked.
                mAlertView = builder.create();
                mAlertView.setOwnerActivity(viewController);
                mAlertView.setOnDismissListener(bfgNotificationUI.this);
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0L);
                bfgAlertUtils.showWithFixedSizeText(viewController, mAlertView);

                // Paired with resumeApp in onDismiss, which runs after taps and after other
                // dismissals alike.
                bfgManager.pauseApp();
            }
        }
    }

    /**
     * Index 0 records the notification without following a link; any other index first opens the
     * other-button link. Either way the notification is then recorded as shown and CLOSED is
     * posted.
     */
    private void alertView(DialogInterface alertView, int buttonIndex)
    {
        Hashtable<String, String> statsParams = null;
        switch (buttonIndex) {
            case 0:
                statsParams = new Hashtable<String, String>();
                statsParams.put("button", "no");
                break;
            default:
                {
                    String otherButtonLink = mAlertData.getOtherButtonLink();
                    String otherButtonLinkType = mAlertData.getOtherButtonLinkType();

                    if (otherButtonLink != null) {
                        // An internal link opens through bfgManager.showWebBrowser; any other type
                        // sets the session end event to "notification" and navigates to the URL.
                        if (otherButtonLinkType.compareToIgnoreCase(LINK_TYPE_INTERNAL) == 0) {
                            bfgManager.sharedInstance().showWebBrowser(otherButtonLink);
                        }
                        else
                        {
                            bfgManager.sharedInstance().setSessionEndEvent("notification");
                            bfgManager.sharedInstance().navigateToURL(otherButtonLink);
                        }
                    }
                }
            break;
        }
        // Cleared before recording, so the onDismiss that follows a button tap skips alertView and
        // the record is written once.
        mAlertView = null;

        // Record when this notification was shown in the pasteboard
        Hashtable<String, Object> notificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);

        String notificationMsgId = Integer.toString(mAlertData.getMessageId());
        Object pasteBoardNotificationObject = notificationsShown.get(notificationMsgId);

        Hashtable<String, Object> theNotificationShown = new Hashtable<String, Object>();

        // Starts from a copy of the existing record so entries under other keys, such as other app
        // identifiers, are kept.
        if (pasteBoardNotificationObject != null && pasteBoardNotificationObject instanceof Hashtable)
        {
            theNotificationShown = (Hashtable<String, Object>)((Hashtable<String, Object>) pasteBoardNotificationObject).clone();
        }

        boolean showOnce = mAlertData.getShowOnce() > 0;
        String modifiedTime = mAlertData.getLastModifiedDateTime();
        try {
            // A notification last modified before its start stores its start instead, so the
            // stored time is never earlier than the start.
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            if (dateFormatter.parse(modifiedTime).before(dateFormatter.parse(mAlertData.getStartDateTime()))) {
                modifiedTime = mAlertData.getStartDateTime();
            }
        } catch (ParseException e) {
            bfgLog.e(TAG, "Exception occurred parsing notification dates", e);
        }

        // Stores the notification's last-modified time (or start), not the current time.
        // dataUpdated compares this value with the start time.
        theNotificationShown.put(getBundleKey(showOnce), modifiedTime);
        // Replaces the whole inner table for this id.
        notificationsShown.remove(notificationMsgId);
        notificationsShown.put(notificationMsgId, theNotificationShown);

        // Writes the whole table back; dataUpdated reads it on the next settings update.
        bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, notificationsShown);

        bfgLog.debug(TAG, "notificationsshown.pb pasteboard saved = " + notificationsShown);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0L);
    }

    /**
     * Gives the key dataUpdated looks up: one shared key for show-once notifications, otherwise
     * this app's identifier.
     */
    private String getBundleKey(boolean bShowOnce)
    {
        if (bShowOnce)
        {
            return NOTIFICATIONS_SHOW_ONCE;
        }
        return bfgUtils.getAppIdentifier();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reacts only to the dialog this class is showing. Button taps have already cleared
        // mAlertView, so this branch covers dismissals without a tap. Every dismissal resumes the
        // app that displayAlert paused.
        if (mAlertView != null && mAlertView == dialog) {
            alertView(dialog, 0);
        }
        bfgManager.resumeApp();
    }
        
    // One notification per message id, preferring the user's language
    private List<bfgStartupNotificationParams> getLocalizedNotificationsSet()
    {
        List<bfgStartupNotificationParams> arrayFromSettings = (List<bfgStartupNotificationParams>)bfgSettings.get("notification");

        HashMap<Integer, bfgStartupNotificationParams> distinctNotifications = new HashMap<Integer, bfgStartupNotificationParams>();

        if (arrayFromSettings != null) {
            for(bfgStartupNotificationParams eachNotification : arrayFromSettings) {
                int messageId = eachNotification.getMessageId();
                // The first entry for an id is kept, and a later one replaces it only when its
                // language matches the user's, ignoring case. For id 7 listed as en then fr with a
                // French-preferring user, fr wins; if several match, the last of them wins.
                if(!distinctNotifications.containsKey(messageId)) {
                    distinctNotifications.put(messageId, eachNotification);
                }
                else {
                    if(eachNotification.getLanguage().equalsIgnoreCase(bfgUtils.userPreferredLanguage())) {
                        distinctNotifications.put(messageId, eachNotification);
                    }
                }
            }
            // The result follows HashMap order, not the settings order.
            return new ArrayList<bfgStartupNotificationParams>(distinctNotifications.values());
        } else {
            return null;
        }
    }

}
