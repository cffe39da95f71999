// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.connect;

/**
 * A login provider that the SDK connects the current user to.
 */
public interface RaveConnectPlugin
{
    enum RaveTokenType
    {
        ACCESS,
        REFRESH
    }

    /**
     * The server's answer to a connect request, as read by the plugin.
     */
    class ConnectState
    {
        public boolean isConnected;
        public String userId;
    }

    String getKeyName();

    String getDisplayName();

    String getCurrentToken(RaveTokenType type);

    /**
     * @return whether the plugin was ready (connected with a token) when last checked
     */
    boolean getLastKnownReadiness();
}
