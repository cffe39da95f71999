package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * One entry of the startup response's "notification" list: a message shown once at startup
 * between its start and end times. Times have the form yyyy-MM-dd'T'HH:mm:ssZ.
 */
public class bfgStartupNotificationParams implements JsonValidator {
    private static final String TAG = bfgStartupNotificationParams.class.getSimpleName();

    @SerializedName("message_id")
    @Expose
    private int messageId;

    /**
     * Not 0 means the notification is shown once per user rather than once per app.
     */
    @SerializedName("show_once")
    @Expose
    private int showOnce;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("start_datetime")
    @Expose
    private String startDateTime;

    @SerializedName("end_datetime")
    @Expose
    private String endDateTime;

    @SerializedName("last_modified_datetime")
    @Expose
    private String lastModifiedDateTime;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("cancel_button_title")
    @Expose
    private String cancelButtonTitle;

    @SerializedName("other_button_title")
    @Expose
    private String otherButtonTitle;

    @SerializedName("other_button_link")
    @Expose
    private String otherButtonLink;

    /**
     * "internal" opens the link in the in-app browser; any other type opens it outside the app.
     */
    @SerializedName("other_button_link_type")
    @Expose
    private String otherButtonLinkType;

    public int getMessageId() {
        return messageId;
    }

    public int getShowOnce() {
        return showOnce;
    }

    public String getLanguage() {
        return language;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public String getOtherButtonTitle() {
        return otherButtonTitle;
    }

    public String getOtherButtonLink() {
        return otherButtonLink;
    }

    public String getOtherButtonLinkType() {
        return otherButtonLinkType;
    }

    /**
     * The language, the three times, and the link type whenever there is a link, are used without
     * a null check when a notification is chosen and recorded, so those must be present.
     */
    @Override
    public boolean jsonIsValid() {
        if ((language == null) || (startDateTime == null) || (endDateTime == null) || (lastModifiedDateTime == null)
                || ((otherButtonLink != null) && (otherButtonLinkType == null))) {
            bfgLog.e(TAG, String.format(Locale.US, "Notification %d lacks its language, a time, or its link type", messageId));
            return false;
        }
        return true;
    }
}
