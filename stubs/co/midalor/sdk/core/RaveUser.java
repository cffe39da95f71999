// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user known to the SDK, with its ids on each login provider and its App Data Keys.
 */
public class RaveUser
{
    public enum RaveUserState
    {
        GUEST,
        PERSONALIZED,
        AUTHENTICATED
    }

    String raveId;
    RaveUserState accountState = RaveUserState.GUEST;
    String displayName;
    String email;
    String pictureURL;
    String facebookId;
    String googlePlusId;
    String twitterId;
    String thirdPartyId;
    String selectedAppDataKey;
    List<String> sanctionedAppDataKeys = new ArrayList<>();
    List<String> unresolvedAppDataKeys = new ArrayList<>();

    public String getRaveId() {
        return raveId;
    }

    public RaveUserState getAccountState() {
        return accountState;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGooglePlusId() {
        return googlePlusId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("raveId", raveId).put("accountState", accountState.name())
                .putOpt("displayName", displayName).putOpt("email", email).putOpt("pictureURL", pictureURL)
                .putOpt("facebookId", facebookId).putOpt("googlePlusId", googlePlusId)
                .putOpt("twitterId", twitterId).putOpt("thirdPartyId", thirdPartyId)
                .putOpt("selectedAppDataKey", selectedAppDataKey)
                .put("sanctionedAppDataKeys", new JSONArray(sanctionedAppDataKeys))
                .put("unresolvedAppDataKeys", new JSONArray(unresolvedAppDataKeys));
    }

    static RaveUser fromJson(JSONObject json) {
        RaveUser user = new RaveUser();
        user.raveId = json.optString("raveId");
        user.accountState = RaveUserState.valueOf(json.optString("accountState", RaveUserState.GUEST.name()));
        user.displayName = json.optString("displayName", null);
        user.email = json.optString("email", null);
        user.pictureURL = json.optString("pictureURL", null);
        user.facebookId = json.optString("facebookId", null);
        user.googlePlusId = json.optString("googlePlusId", null);
        user.twitterId = json.optString("twitterId", null);
        user.thirdPartyId = json.optString("thirdPartyId", null);
        user.selectedAppDataKey = json.optString("selectedAppDataKey", null);
        readList(json.optJSONArray("sanctionedAppDataKeys"), user.sanctionedAppDataKeys);
        readList(json.optJSONArray("unresolvedAppDataKeys"), user.unresolvedAppDataKeys);
        return user;
    }

    private static void readList(JSONArray array, List<String> into) {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.optString(i));
        }
    }
}
