// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.Collection;

/**
 * Registers the connect plugins, connects them to the current user and applies the token import
 * and disconnect policies.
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
        STATE_OPTED_OUT
    }

    public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Collection<RaveConnectPlugin> getConnectPlugins() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Registers a built-in plugin by its key name.
     */
    public void registerConnectPlugin(String pluginKeyName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void registerConnectPlugin(RaveConnectPlugin plugin) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @param options callers pass null; no options are supported
     */
    public void connectTo(String pluginKeyName, Object options, RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCurrentTokenFrom(String pluginKeyName, RaveConnectPlugin.RaveTokenType type) {
        throw new UnsupportedOperationException("not written yet");
    }
}
