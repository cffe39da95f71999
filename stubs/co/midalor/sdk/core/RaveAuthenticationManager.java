// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers the connect plugins, connects them to the current user and applies the token import
 * and disconnect policies. The sign-in server is not rebuilt: a connect is accepted when the
 * plugin holds an access token, and the user id and email are the ones the plugin gives.
 */
public class RaveAuthenticationManager
{
    /**
     * Decides what happens with a token found for a provider.
     */
    public interface RaveTokenImportPolicy
    {
        boolean shouldImportToken(String providerKeyName);

        void performPostImportAction(String providerKeyName, RaveCompletionListener completionListener);
    }

    /**
     * Decides whether a provider may be disconnected from the current user.
     */
    public interface RaveDisconnectPolicy
    {
        void onDisconnect(String providerKeyName, RaveDisconnectResolutionCallback callback);
    }

    public interface RaveDisconnectResolutionCallback
    {
        /**
         * @param shouldDisconnect whether the disconnect goes ahead
         * @param error why it does not, or null
         */
        void finishDisconnectHandling(boolean shouldDisconnect, RaveException error);
    }

    /**
     * Whether this app may log in with an account used by another app on the device.
     */
    public enum RaveCALState
    {
        STATE_NONE,
        STATE_NO_PERMISSION,
        STATE_OPTED_OUT,
        STATE_PERMISSION_GRANTED
    }

    /**
     * A built-in plugin registered by name. Its provider's SDK is not part of this build, so it
     * has no token and cannot connect.
     */
    private static class UnavailablePlugin implements RaveConnectPlugin
    {
        private final String mKeyName;

        UnavailablePlugin(String keyName) {
            mKeyName = keyName;
        }

        @Override
        public String getKeyName() {
            return mKeyName;
        }

        @Override
        public String getDisplayName() {
            return mKeyName;
        }

        @Override
        public String getCurrentToken(RaveTokenType type) {
            return null;
        }

        @Override
        public boolean getLastKnownReadiness() {
            return false;
        }
    }

    private final Map<String, RaveConnectPlugin> mPlugins = new LinkedHashMap<>();
    private RaveTokenImportPolicy mImportPolicy;
    private RaveDisconnectPolicy mDisconnectPolicy;
    private Context mContext;

    public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy) {
        mImportPolicy = policy;
    }

    public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
        mDisconnectPolicy = policy;
    }

    public synchronized Collection<RaveConnectPlugin> getConnectPlugins() {
        return new ArrayList<>(mPlugins.values());
    }

    /**
     * Registers a built-in plugin by its key name.
     */
    public void registerConnectPlugin(String pluginKeyName) {
        registerConnectPlugin(new UnavailablePlugin(pluginKeyName));
    }

    public synchronized void registerConnectPlugin(RaveConnectPlugin plugin) {
        mPlugins.put(plugin.getKeyName(), plugin);
        if (mContext != null && plugin instanceof RaveConnectPluginBase) {
            ((RaveConnectPluginBase) plugin).initialize(mContext);
        }
    }

    /**
     * Gets a token from the plugin if it has none, then connects it to the current user.
     *
     * @param options callers pass null; no options are supported
     */
    public void connectTo(final String pluginKeyName, Object options, final RaveCompletionListener listener) {
        RaveConnectPlugin plugin = getPlugin(pluginKeyName);
        if (!MidaLor.isInitialized() || !(plugin instanceof RaveConnectPluginBase)) {
            complete(listener, new RaveException(MidaLor.isInitialized() ? pluginKeyName + " cannot be connected in this build" : "The SDK is not initialized"));
            return;
        }
        final RaveConnectPluginBase base = (RaveConnectPluginBase) plugin;
        if (base.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
            connectWithToken(base, listener);
            return;
        }
        base.getNewToken(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    complete(listener, exception);
                } else {
                    connectWithToken(base, listener);
                }
            }
        });
    }

    /**
     * Asks the disconnect policy, then removes the provider from the current user if it agrees.
     */
    public void disconnectFrom(final String pluginKeyName, final RaveCompletionListener listener) {
        RaveDisconnectResolutionCallback callback = new RaveDisconnectResolutionCallback() {
            @Override
            public void finishDisconnectHandling(boolean shouldDisconnect, RaveException error) {
                RaveConnectPlugin plugin = getPlugin(pluginKeyName);
                if (shouldDisconnect && plugin instanceof RaveConnectPluginBase) {
                    ((RaveConnectPluginBase) plugin).logOut();
                }
                if (shouldDisconnect) {
                    MidaLor.usersManager.disconnected(pluginKeyName);
                }
                complete(listener, error);
            }
        };
        if (mDisconnectPolicy == null) {
            callback.finishDisconnectHandling(true, null);
        } else {
            mDisconnectPolicy.onDisconnect(pluginKeyName, callback);
        }
    }

    public String getCurrentTokenFrom(String pluginKeyName, RaveConnectPlugin.RaveTokenType type) {
        RaveConnectPlugin plugin = getPlugin(pluginKeyName);
        return plugin == null ? null : plugin.getCurrentToken(type);
    }

    /**
     * Stand-in internal: initializes the plugins, then hands the tokens they already hold to the
     * import policy.
     */
    public void start(Context context) {
        synchronized (this) {
            mContext = context;
        }
        for (RaveConnectPlugin plugin : getConnectPlugins()) {
            if (plugin instanceof RaveConnectPluginBase) {
                ((RaveConnectPluginBase) plugin).initialize(context);
            }
        }
        for (final RaveConnectPlugin plugin : getConnectPlugins()) {
            if (mImportPolicy != null && plugin.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS) != null
                    && mImportPolicy.shouldImportToken(plugin.getKeyName())) {
                mImportPolicy.performPostImportAction(plugin.getKeyName(), new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException exception) {
                        android.util.Log.i("RaveAuthentication", "Imported the token of " + plugin.getKeyName() + ": " + exception);
                    }
                });
            }
        }
    }

    /**
     * Stand-in internal: logs every plugin out.
     */
    public void logOutPlugins() {
        for (RaveConnectPlugin plugin : getConnectPlugins()) {
            if (plugin instanceof RaveConnectPluginBase) {
                ((RaveConnectPluginBase) plugin).logOut();
            }
        }
    }

    synchronized RaveConnectPlugin getPlugin(String pluginKeyName) {
        return mPlugins.get(pluginKeyName);
    }

    private void connectWithToken(RaveConnectPluginBase plugin, RaveCompletionListener listener) {
        Map<String, ?> auth = plugin.getRaveAuthDictionary();
        String token = plugin.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
        RaveConnectPlugin.ConnectState state;
        try {
            JSONObject response = new JSONObject()
                    .put(plugin.getRaveAuthKey(), new JSONObject().put("connected", token != null && !token.isEmpty()))
                    .put("user", new JSONObject().putOpt("third_party_id", plugin.getCurrentUid()));
            state = plugin.mapConnectResponse(response);
        } catch (JSONException e) {
            complete(listener, new RaveException("Unreadable connect response: " + e.getMessage()));
            return;
        }
        plugin.setLastKnownReadiness(state.isConnected);
        if (!state.isConnected) {
            complete(listener, new RaveException("The " + plugin.getKeyName() + " login was refused"));
            return;
        }
        Object email = auth == null ? null : auth.get("email");
        MidaLor.usersManager.connected(plugin.getKeyName(), state.userId, email == null ? null : email.toString());
        complete(listener, null);
    }

    private static void complete(RaveCompletionListener listener, RaveException exception) {
        if (listener != null) {
            listener.onComplete(exception);
        }
    }
}
