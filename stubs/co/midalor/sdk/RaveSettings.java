// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import java.util.List;

/**
 * The SDK's settings registry: defaults added by name, values set in code or read from the
 * configuration given at initialization.
 */
public class RaveSettings
{
    public enum SettingType
    {
        STRING,
        INTEGER,
        BOOLEAN
    }

    /**
     * A setting's type, whether it must be given, and its default value as text.
     */
    public static class RaveSetting
    {
        public final SettingType type;
        public final boolean required;
        public final String defaultValue;

        public RaveSetting(SettingType type, boolean required, String defaultValue) {
            this.type = type;
            this.required = required;
            this.defaultValue = defaultValue;
        }
    }

    public static class General
    {
        public static final String AutoInstallConfigUpdates = "RaveSettings.General.AutoInstallConfigUpdates";
        public static final String AutoSyncFriends = "RaveSettings.General.AutoSyncFriends";
    }

    public static class Android
    {
        public static final String SkipPermissionChecks = "RaveSettings.Android.SkipPermissionChecks";
    }

    public static class GooglePlus
    {
        public static final String ClientID = "RaveSettings.GooglePlus.ClientID";
    }

    /**
     * Registers a setting and its default.
     *
     * @param name the setting's name
     * @param options callers pass null; no options are supported
     * @param setting the setting's type and default
     */
    public static void addSetting(String name, Object options, RaveSetting setting) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void set(String name, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static <T> T get(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean getAsBoolean(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getAsInteger(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<String> getAsList(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
