// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

/**
 * Told when the current user logs in or out, or a login fails.
 */
public interface RaveLoginStatusListener
{
    enum RaveLoginStatus
    {
        LOGGED_IN,
        LOGGED_OUT,
        ERROR
    }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
