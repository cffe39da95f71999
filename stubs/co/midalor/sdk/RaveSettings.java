// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

    private static final Map<String, RaveSetting> sSettings = new HashMap<>();
    private static final Map<String, Object> sValues = new HashMap<>();

    /**
     * Registers a setting and its default.
     *
     * @param name the setting's name
     * @param options callers pass null; no options are supported
     * @param setting the setting's type and default
     */
    public static synchronized void addSetting(String name, Object options, RaveSetting setting) {
        sSettings.put(name, setting);
    }

    public static synchronized void set(String name, Object value) {
        sValues.put(name, value);
    }

    /**
     * @return the value set or configured, else the registered default as text, else null
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String name) {
        if (sValues.containsKey(name)) {
            return (T) sValues.get(name);
        }
        RaveSetting setting = sSettings.get(name);
        return setting == null ? null : (T) setting.defaultValue;
    }

    public static boolean getAsBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * @return the value as a number, 0 if it is missing or not a number
     */
    public static int getAsInteger(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the items of a JSON array or of a comma separated text; empty if missing
     */
    public static List<String> getAsList(String name) {
        Object value = get(name);
        List<String> items = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                items.add(((JSONArray) value).optString(i));
            }
        } else if (value != null) {
            for (String item : value.toString().split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * Sets every name of a flat JSON configuration object to its value.
     */
    static void readConfig(String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        for (Iterator<String> names = config.keys(); names.hasNext(); ) {
            String name = names.next();
            set(name, config.get(name));
        }
    }
}
