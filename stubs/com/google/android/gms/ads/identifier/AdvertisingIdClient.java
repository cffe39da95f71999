/*
 * Stand-in for the Google Play services advertising id client (outside code; on a device the id
 * is kept by Play services). It keeps one random id per installation in the app's private
 * preferences, with ad tracking not limited; nothing is sent anywhere.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient
{
	public static Info getAdvertisingIdInfo(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).apply();
		}
		return new Info(id, false);
	}

	public static final class Info
	{
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return mId;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return mLimitAdTracking;
		}
	}
}
