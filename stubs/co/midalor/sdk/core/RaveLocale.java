// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

/**
 * The language and region the SDK uses.
 */
public class RaveLocale
{
    private final String mLanguage;
    private final String mRegion;

    public RaveLocale(String language, String region) {
        mLanguage = language;
        mRegion = region;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getRegion() {
        return mRegion;
    }
}
