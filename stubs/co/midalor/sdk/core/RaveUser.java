// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

/**
 * A user known to the SDK, with its ids on each login provider.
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
    RaveUserState accountState;
    String displayName;
    String email;
    String pictureURL;
    String facebookId;
    String googlePlusId;
    String twitterId;
    String thirdPartyId;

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
}
