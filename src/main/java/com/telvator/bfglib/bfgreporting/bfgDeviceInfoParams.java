/*
 * Gathers device and player identifiers into one snapshot in the constructor and turns it into
 * JSON with Gson for reporting. The JSON field names come from the @SerializedName values.
 * toJsonString leaves out hmid as well as whatever the shared exclusion strategy filters.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.NoSuchAlgorithmException;

public class bfgDeviceInfoParams
{
	private static final String TAG = "bfgDeviceInfoParams";

	@Expose
	@SerializedName("bfgudid")
	public String bfgudid;

	@Expose
	@SerializedName("raveId")
	public String raveId;

	@Expose
	@SerializedName("volatileRaveId")
	public String volatileRaveId;

	@Expose
	@SerializedName("hmid")
	public String hmid;

	@Expose
	@SerializedName("androidId")
	public String androidId;

	@SerializedName("pushEnabled")
	private int pushEnabled;

	@Expose
	@SerializedName("googleAdvertisingId")
	public String googleAdvertisingId;

	@Expose
	@SerializedName("googleAdvertisingEnabled")
	public int googleAdvertisingEnabled;

	@Expose
	@SerializedName("amazonAdvertisingId")
	public String amazonAdvertisingId;

	@Expose
	@SerializedName("amazonAdvertisingEnabled")
	public int amazonAdvertisingEnabled;

	/**
	 * Only one advertising vendor is filled in. Google wins when its id is non-null, Amazon is
	 * tried next, and with neither, both ids stay null and both enabled flags stay 0. An enabled
	 * flag is 1 unless the user opted out of ads.
	 */
	public bfgDeviceInfoParams()
	{
		// Use the Google advertising id if available, otherwise the Amazon one
		if (bfgUtils.googleAid() != null)
		{
			googleAdvertisingId = bfgUtils.googleAid();

			googleAdvertisingEnabled = bfgUtils.googleOptedOutOfAds() ? 0 : 1;
		}
		else if (bfgUtils.amazonAid() != null)
		{
			amazonAdvertisingId = bfgUtils.amazonAid();

			amazonAdvertisingEnabled = bfgUtils.amazonOptedOutOfAds() ? 0 : 1;
		}
		else
		{
			bfgLog.e("bfgManager", "No Advertising Ids available for device info parameters");
		}

		raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
		volatileRaveId = bfgRaveInternal.sharedInstance().getVolatileRaveId();
		bfgudid = bfgUtils.bfgUDID();
		hmid = bfgRaveInternal.sharedInstance().hmid();

		try
		{
			// Stores the SHA-1 hex of the unique identifier. If SHA-1 is unavailable, the error is
			// logged and androidId stays null.
			androidId = bfgUtils.sha1StringAsHex(bfgUtils.getUniqueIdentifier());
		}
		catch (NoSuchAlgorithmException e)
		{
			bfgLog.e(TAG, "No such algorithm exception SHA1 encoding unique identifier.");
			e.printStackTrace();
		}

		pushEnabled = bfgPushManager.areNotificationsEnabled() ? 1 : 0;
	}

	public String toJsonString()
	{
		Gson gson = new GsonBuilder().setExclusionStrategies(new bfgDeviceInfoExclusionStrat(), new ExclusionStrategy()
		{
			@Override
			public boolean shouldSkipField(FieldAttributes f)
			{
				// Skips any field named hmid in any letter case, so hmid is collected in the
				// constructor but never appears in the JSON.
				return f.getName().equalsIgnoreCase("hmid");
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz)
			{
				return false;
			}
		}).create();

		return gson.toJson(this);
	}
}
