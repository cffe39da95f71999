/*
 * Posts notifications through the platform NotificationManager and, from API 26, creates
 * notification channels from the definitions stored in bfgSettings under "notification_channels".
 * buildNotificationChannels should run before submitNotification. It copies the definitions, adds
 * a "general" channel if none has that id, and replaces R.string. references with localized text.
 * It then deletes existing channels whose ids are no longer defined, creates only the channels not
 * yet present, and sets a static flag so later calls skip this work. submitNotification matches
 * the requested channel against the channels that exist, falling back to "general", and switches
 * to custom RemoteViews layouts when the app package has a drawable named
 * custom_notification_background. Instances are only created inside the static entry points, to
 * carry the Context.
 */
package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class bfgNotification
{
    /**
     * Context used to reach the notification service, resources and package name; set once by the
     * constructor.
     */
    private Context mContext = null;

    /**
     * Keys read from each channel definition Hashtable; every value is a string and is parsed as
     * needed when the channel is built.
     */
    private static final String CHANNELDEF_ID = "id";
    private static final String CHANNELDEF_NAME = "name";
    private static final String CHANNELDEF_DESCRIPTION = "description";
    private static final String CHANNELDEF_IMPORTANCE = "importance";
    private static final String CHANNELDEF_SOUND = "sound";
    private static final String CHANNELDEF_LIGHT_COLOR = "lightColor";
    private static final String CHANNELDEF_VIBRATION = "vibration";
    private static final String CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility";
    private static final String CHANNELDEF_SHOW_BADGE = "showBadge";
    /**
     * Id of the fallback channel, always present among the definitions and never deleted as
     * obsolete.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";

    /**
     * Process-wide flag set at the end of buildNotificationChannelsInternal and never reset, so
     * channels are synced with the settings only once per process.
     */
    private static boolean sNotificationChannelsHaveBeenDefined = false;

    private bfgNotification(@NonNull Context context)
    {
        // Both callers have already checked the context with the same assertion before
        // constructing.
        bfgAssert.isNotNull(context, "context param cannot be null");

        mContext = context;
    }

    /**
     * Returns without posting when the context or notification manager is missing. Below API 26
     * the channel is ignored and the sound goes on the notification. From API 26 the sound
     * parameter is ignored, because the channel's own sound applies.
     */
    public static void submitNotification(@NonNull Context context, int notificationId, @Nullable String title,
                                          @Nullable String message, int smallIconId, int largeIconId,
                                          @Nullable Uri sound, @Nullable String groupName,
                                          @Nullable String notificationChannel, PendingIntent pendingIntent,
                                          boolean autoCancel)
    {
        if (!bfgAssert.isNotNull(context, "Unable to submit notification. Context cannot be null"))
        {
            return;
        }

        bfgNotification instance = new bfgNotification(context);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            bfgLog.e(TAG, "Unable to submit notification " + notificationId + ". Notification Manager instance cannot be null.");
            return;
        }

        if (notificationChannel == null)
        {
            notificationChannel = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        }

        // decodeResource gives null when the id is not a decodable bitmap.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        // Fall back to the application icon when the large icon can't be decoded.
        if (largeIconBitmap == null)
        {
            // The fallback can fail as well, so the bitmap may still be null and is checked again
            // before use.
            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
        }

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        else
        {
            // The name is matched case-insensitively against existing channels; an unknown name
            // resolves to "general", so the notification still posts to a real channel once
            // channels have been built.
            String channel = instance.findNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(context, channel);
        }
        // BigTextStyle shows the whole message when expanded, instead of the single truncated
        // line.
        notificationBuilder.setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(smallIconId)
            .setContentIntent(pendingIntent)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(autoCancel);

        if (largeIconBitmap != null)
        {
            notificationBuilder.setLargeIcon(largeIconBitmap);
        }

        // From API 26 the channel owns the sound, so the builder sound is only applied on older
        // versions.
        if (sound != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            notificationBuilder.setSound(sound);
        }

        if (!TextUtils.isEmpty(groupName))
        {
            notificationBuilder.setGroup(groupName);
        }

        // getIdentifier returns 0 when no such drawable exists, which is why only a positive id
        // enables the custom layouts.
        int notificationCustomBackgroundId = fetchCustomNotificationBackgroundId(context);
        if (notificationCustomBackgroundId > 0)
        {
            // The collapsed and expanded layouts get the same icon, background, title and message;
            // only the layout resource differs.
            notificationBuilder
                .setCustomContentView(
                    createCustomNotificationView(
                        context, R.layout.layout_notification_collapsed,
                        largeIconBitmap,
                        smallIconId,
                        notificationCustomBackgroundId,
                        title, message))
                .setCustomBigContentView(
                    createCustomNotificationView(
                        context, R.layout.layout_notification_expanded,
                        largeIconBitmap,
                        smallIconId,
                        notificationCustomBackgroundId,
                        title,
                        message));
        }
        else
        {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }

        Notification notification = notificationBuilder.build();

        // A failure to post is logged and swallowed, so callers never learn that the notification
        // was not shown.
        try
        {
            notificationManager.notify(notificationId, notification);
        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Exception while trying to send notification. Ignored.", ex);
        }
    }

    /**
     * Does the work only from API 26 and only on the first call in the process; the else branch
     * also runs on older versions, where the logged flag is simply false.
     */
    public static void buildNotificationChannels(@NonNull Context context)
    {
        if (!bfgAssert.isNotNull(context, "Unable to build notification channels. Context cannot be null"))
        {
            return;
        }

        bfgLog.debug(TAG, "STARTUP: buildNotificationChannels called");

        if (!sNotificationChannelsHaveBeenDefined &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            bfgNotification instance = new bfgNotification(context);
            instance.buildNotificationChannelsInternal();
            bfgLog.debug(TAG, "STARTUP: buildNotificationChannels completed");
        }
        else
        {
            bfgLog.w(TAG, "STARTUP: buildNotificationChannels skipped - already built? " + sNotificationChannelsHaveBeenDefined);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal()
    {
        // Get the Notification Manager.
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Vector<Hashtable<String, String>> notificationChannels = getNotificationChannelDefinitions();
        // Copied, because deleteObsoleteNotificationChannels removes from it and the list handed
        // out need not allow that.
        List<NotificationChannel> preexistingChannels = new ArrayList<NotificationChannel>(notificationManager.getNotificationChannels());
        // Deletes channels that no definition names any more, except "general". Example: existing
        // {general, promo, old} with definitions {general, promo, news} deletes "old".
        preexistingChannels = deleteObsoleteNotificationChannels(notificationChannels, preexistingChannels, notificationManager);
        // In the example above only "news" is left to create. Existing channels keep their current
        // settings, so a changed definition for an existing id is not applied.
        notificationChannels = removeExistingChannelsFromList(notificationChannels, preexistingChannels);

        if (notificationChannels.size() > 0)
        {
            ArrayList<NotificationChannel> channelsToAdd = new ArrayList<>();

            for (Hashtable<String, String> notificationChannelDef : notificationChannels)
            {
                // Lower-casing makes "News" and "news" the same channel id, matching how ids are
                // compared elsewhere.
                String id = standardizeChannelId(notificationChannelDef.get(CHANNELDEF_ID));
                String name = notificationChannelDef.get(CHANNELDEF_NAME);

                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name))
                {
                    //not built correctly. skip.
                    continue;
                }

                // A missing or unparseable importance becomes IMPORTANCE_DEFAULT, as the platform
                // rejects a channel of unspecified importance.
                int importance = bfgTextUtils.parseInt(notificationChannelDef.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_DEFAULT);

                // Create the NotificationChannel.
                NotificationChannel channel = new NotificationChannel(id, name, importance);

                String description = notificationChannelDef.get(CHANNELDEF_DESCRIPTION);
                if (description != null)
                {
                    channel.setDescription(description);
                }

                // Integer.MIN_VALUE marks a missing or unparseable value; only the three platform
                // visibility constants are applied, and anything else leaves the platform default.
                int visibility = bfgTextUtils.parseInt(notificationChannelDef.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                if (visibility == Notification.VISIBILITY_PRIVATE ||
                    visibility == Notification.VISIBILITY_PUBLIC ||
                    visibility == Notification.VISIBILITY_SECRET)
                {
                    channel.setLockscreenVisibility(visibility);
                }

                String sound = notificationChannelDef.get(CHANNELDEF_SOUND);
                if (!TextUtils.isEmpty(sound))
                {
                    try
                    {
                        Uri uri;
                        if (sound.equalsIgnoreCase("r.default"))
                        {
                            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        else
                        {
                            uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + sound);
                        }

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        channel.setSound(uri, audioAttributes);
                    }
                    catch (Exception ex)
                    {
                        bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'", sound, id));
                    }
                }

                // A value that is missing or parses to 0 leaves lights off, so 0 cannot be chosen
                // as a light color.
                int color = bfgTextUtils.hexToInt(notificationChannelDef.get(CHANNELDEF_LIGHT_COLOR), 0);
                if (color != 0)
                {
                    channel.setLightColor(color);
                    channel.enableLights(true);
                }

                // parseBoolean is true only for "true" in any case, and false for null; vibration
                // is only ever enabled here, never explicitly disabled.
                boolean vibration = Boolean.parseBoolean(notificationChannelDef.get(CHANNELDEF_VIBRATION));
                if (vibration)
                {
                    channel.enableVibration(vibration);
                }

                // setShowBadge is only called when the key is present, so an absent key keeps the
                // platform default rather than forcing false.
                if (notificationChannelDef.containsKey(CHANNELDEF_SHOW_BADGE))
                {
                    boolean showBadge = Boolean.parseBoolean(notificationChannelDef.get(CHANNELDEF_SHOW_BADGE));
                    channel.setShowBadge(showBadge);
                }

                channelsToAdd.add(channel);
            }

            // All valid definitions are registered in one call; those skipped for a missing id or
            // name are not in the batch.
            notificationManager.createNotificationChannels(channelsToAdd);
        }

        // Make them non-editable from now on.
        sNotificationChannelsHaveBeenDefined = true;
    }

    /**
     * Returns the exact id of an existing channel whose id equals the lower-cased name, ignoring
     * case, otherwise "general". A null name matches nothing, because equalsIgnoreCase(null) is
     * false.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String findNotificationChannel(String channel)
    {
        String channelId = DEFAULT_NOTIFICATION_CHANNEL_NAME;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Get the Notification Manager.
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // The live channel list is queried on every call, so channels created by
            // buildNotificationChannels are found without any cached state.
            List<NotificationChannel> preexistingChannels = notificationManager.getNotificationChannels();

            String channelName = standardizeChannelId(channel);

            for (NotificationChannel notificationChannel : preexistingChannels)
            {
                if (notificationChannel.getId().equalsIgnoreCase(channelName))
                {
                    channelId = notificationChannel.getId();
                    break;
                }
            }
        }

        return channelId;
    }

    /**
     * Returns fresh copies of the configured definitions plus a default channel when none has the
     * id "general". Resource references have been resolved, so callers can edit the result freely.
     */
    private Vector<Hashtable<String, String>> getNotificationChannelDefinitions()
    {
        Object objNotificationChannels = bfgSettings.get("notification_channels");

        Vector<Hashtable<String, String>> notificationChannels;

        // A missing setting, or a JSON null, yields an empty list, so only the default channel
        // will be defined.
        if (objNotificationChannels == null || JSONObject.NULL.equals(objNotificationChannels))
        {
            bfgLog.w(TAG, "No notification channels (or null setting) found in Settings");
            notificationChannels = new Vector<Hashtable<String, String>>();
        }
        else
        {
            // The setting must hold a Vector of Hashtables of strings. Anything else fails at this
            // cast or in the loops below. The definitions are copied, so the changes below stay
            // out of the settings.
            notificationChannels = new Vector<Hashtable<String, String>>();
            for (Hashtable<String, String> notificationChannelDef : (Vector<Hashtable<String, String>>)objNotificationChannels)
            {
                notificationChannels.add(new Hashtable<String, String>(notificationChannelDef));
            }
        }

        // Ensure we have the default channel.
        boolean foundDefaultChannel = false;
        for (Hashtable<String, String> notificationChannelDef : notificationChannels)
        {
            // The id is compared ignoring case, so a configured "General" counts as the default
            // channel.
            if (DEFAULT_NOTIFICATION_CHANNEL_NAME.equalsIgnoreCase(notificationChannelDef.get(CHANNELDEF_ID)))
            {
                foundDefaultChannel = true;
                break;
            }
        }

        if (!foundDefaultChannel)
        {
            // The default definition has a localized name (English fallback), default importance
            // and no description, sound, light, vibration or badge setting.
            Hashtable<String, String> notificationChannelDef = new Hashtable<String, String>();
            notificationChannelDef.put(CHANNELDEF_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME);
            notificationChannelDef.put(CHANNELDEF_NAME,
                    bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications"));
            notificationChannelDef.put(CHANNELDEF_IMPORTANCE, String.valueOf(NotificationManager.IMPORTANCE_DEFAULT));
            notificationChannels.add(notificationChannelDef);
        }

        // Perform string resource substitutions.
        for (Hashtable<String, String> notificationChannelDef : notificationChannels)
        {
            // A value such as "R.string.channel_news" is replaced by the localized string
            // "channel_news", or "" when it is not found. A name resolved to "" makes the channel
            // skipped when channels are built. Hashtable holds no null values, so getValue is
            // never null here.
            for (Map.Entry<String, String> kvp : notificationChannelDef.entrySet())
            {
                if (kvp.getValue().startsWith("R.string."))
                {
                    String resourceValue = bfgTextUtils.getLocalizedString(mContext, kvp.getValue().substring("R.string.".length()), "");
                    kvp.setValue(resourceValue);
                }

                // Accepts the "R.strings." spelling too; it runs on the value as updated by the
                // check above.
                if (kvp.getValue().startsWith("R.strings."))
                {
                    String resourceValue = bfgTextUtils.getLocalizedString(mContext, kvp.getValue().substring("R.strings.".length()), "");
                    kvp.setValue(resourceValue);
                }
            }
        }

        return notificationChannels;
    }

    /**
     * toLowerCase() uses the default locale.
     */
    private String standardizeChannelId(String channelId)
    {
        // A definition without an id gives null, which matches no channel and is skipped when
        // channels are built.
        return (channelId != null) ? channelId.toLowerCase() : null;
    }

    //<editor-fold desc="Custom Notifications">
    private static RemoteViews createCustomNotificationView(Context context, int viewId, Bitmap largeIcon,
                                                            int smallIcon, int notificationCustomBackgroundId,
                                                            @Nullable String title, @Nullable String message)
    {
        // viewId is a layout resource that must contain the background_image, big_icon, timestamp,
        // content_title and content_text views set below.
        RemoteViews view = new RemoteViews(context.getPackageName(), viewId);

        view.setImageViewResource(R.id.background_image, notificationCustomBackgroundId);

        // A failure to set the icon is logged and the view is still returned, without the large
        // icon.
        try
        {
            view.setImageViewBitmap(R.id.big_icon, largeIcon);
        }
        catch(Exception ex)
        {
            bfgLog.e(TAG, ex.getMessage());
        }

        // The timestamp is the time of day when the view is built; RemoteViews text does not
        // update afterwards.
        view.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        view.setTextViewText(R.id.content_title, title);
        view.setTextViewText(R.id.content_text, message);

        return view;
    }

    /**
     * Returns the id of the custom_notification_background drawable in the app package, or 0 when
     * it is absent or the lookup throws.
     */
    private static int fetchCustomNotificationBackgroundId(Context context)
    {
        int result = 0;

        try
        {
            result = context.getResources().getIdentifier(NOTIFICATION_CUSTOM_BACKGROUND, NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Exception occurred while attempting to fetch custom notification background: " + ex.getLocalizedMessage());
        }
        return result;
    }

    private static final String NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";
    public static final String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";
    private static final String TAG = bfgNotification.class.getSimpleName();
    //</editor-fold>

    @TargetApi(Build.VERSION_CODES.O)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String, String>> newNotificationChannels, List<NotificationChannel> preexistingChannels, NotificationManager notificationManager)
    {
        // Removing through the iterator needs a mutable list, which is why the caller passes a
        // copy of the platform list.
        Iterator<NotificationChannel> preexistingChannelIterator = preexistingChannels.listIterator();

        while (preexistingChannelIterator.hasNext())
        {
            NotificationChannel current = preexistingChannelIterator.next();

            // "general" is exempt from deletion; the check is case-sensitive, matching the
            // lower-case id it is created with.
            if (!current.getId().equals(DEFAULT_NOTIFICATION_CHANNEL_NAME))
            {
                boolean obsolete = true;
                String currentId = current.getId();

                for (Hashtable<String, String> newChannel : newNotificationChannels)
                {
                    if (newChannel.containsKey(CHANNELDEF_ID))
                    {
                        // containsKey guarantees a non-null value, because Hashtable stores no
                        // nulls, so the lower-casing here cannot fail on a missing id.
                        if (standardizeChannelId(newChannel.get(CHANNELDEF_ID)).equalsIgnoreCase(currentId))
                        {
                            obsolete = false;
                            break;
                        }
                    }
                }

                if (obsolete)
                {
                    try
                    {
                        // A failed delete is logged, and the channel is still dropped from the
                        // list, so it is not counted as existing.
                        notificationManager.deleteNotificationChannel(currentId);
                    }
                    catch (Exception ex)
                    {
                        bfgLog.e(TAG, String.format(Locale.US, "Exception attempting to delete notification channel: %s", currentId), ex);
                    }
                    preexistingChannelIterator.remove();
                }
            }
        }

        // The same list object the caller passed in, now holding only the channels that were kept.
        return preexistingChannels;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String, String>> removeExistingChannelsFromList(Vector<Hashtable<String, String>> newNotificationChannels, List<NotificationChannel> preexistingChannels)
    {
        // A definition without an id matches no existing channel. The vector passed in is changed
        // in place and also returned.
        Iterator<Hashtable<String, String>> newChannelIterator = newNotificationChannels.listIterator();

        while (newChannelIterator.hasNext())
        {
            String newChannelId = standardizeChannelId(newChannelIterator.next().get(CHANNELDEF_ID));
            for (NotificationChannel preexistingChannel : preexistingChannels)
            {
                // equalsIgnoreCase returns false for a null id, so definitions without an id stay
                // in the list and are later skipped for having no id.
                if (preexistingChannel.getId().equalsIgnoreCase(newChannelId))
                {
                    newChannelIterator.remove();
                    break;
                }
            }
        }

        return newNotificationChannels;
    }
}
