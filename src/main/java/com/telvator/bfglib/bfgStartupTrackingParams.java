package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the startup response's "tracking" list: a vendor name and its settings.
 */
public class bfgStartupTrackingParams implements JsonValidator {
    @SerializedName("vendor")
    @Expose
    private String vendor;

    @SerializedName("setting")
    @Expose
    private bfgVendorSettings setting;

    public String getVendor() {
        return vendor;
    }

    public bfgVendorSettings getSetting() {
        return setting;
    }

    /**
     * A missing vendor name or setting is skipped with a warning when the response is applied, so
     * only settings that are present are checked.
     */
    @Override
    public boolean jsonIsValid() {
        return (setting == null) || setting.jsonIsValid();
    }
}
