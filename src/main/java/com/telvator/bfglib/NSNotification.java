package com.telvator.bfglib;

import android.os.Message;

public class NSNotification {
	public static final String BFG_NOTIFICATION_NAME = "notification_name";
	public static final String BFG_NOTIFICATION_DATA = "notification_data";
	
	private String	mName = null;
	private Object 	mObject = null;
	private Message mMessage = null;
	
	/**
	 * Each notification owns one Message whose obj points back to it. Posting sends a message of
	 * its own each time, whose obj the main-thread handler unpacks when it is delivered.
	 */
	public static final NSNotification notificationWithName(String aName, Object anObject) {
		NSNotification notification = new NSNotification();
		notification.mName = aName;
		notification.mObject = anObject;
		
		Message msg = Message.obtain();
		msg.obj = notification;
		notification.mMessage = msg;
		return notification;
	}
	
	public String getName() {
		return(mName);
	}
	
	public Object getObject() {
		return(mObject);
	}
	
	public Message getMessage() {
		return(mMessage);
	}
	
	/**
	 * Return true if and only if the each of the Notification::mName and Notification::mObject are equal.
	 * @param other
	 * @return true if and only if the each of the Notification::mName and Notification::mObject are equal.
	 */
	public boolean equalsIgnoreMessage(Object other) {
		// Names match case-insensitively and objects by equals(); two null objects count as a
		// match, but a null on only one side never does.
		if (other instanceof NSNotification) {
			if (((NSNotification)other).getObject() == null && getObject() == null) {
				return (((NSNotification)other).getName().equalsIgnoreCase(getName()));
			}

			String otherName = ((NSNotification) other).getName();
			Object otherObject = ((NSNotification) other).getObject();
			if (otherName != null && otherName.equalsIgnoreCase(getName()) && otherObject != null && otherObject.equals(getObject())) {
				return true;
			}
		}
		return false;
	}
}
