// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.net.UnknownHostException;

/**
 * Static access to authentication: connecting plugins and cross-app login (CAL). Reading the
 * logins of other apps needs the accounts permission; a check without network fails, otherwise it
 * records whether the permission is granted. No other app's login exists here to log in with.
 */
public class RaveAuthentication
{
    private static final String PREFS_NAME = "MidaLorCrossAppLogin";
    private static final String STATE_KEY = "state";
    private static final String OPT_OUT_KEY = "optOut";

    /**
     * @param options callers pass null; no options are supported
     */
    public static void connectTo(String pluginKeyName, Object options, RaveCompletionListener listener) {
        MidaLor.authenticationManager.connectTo(pluginKeyName, options, listener);
    }

    public static void checkCrossAppLogin(RaveCompletionListener listener) {
        Context context = MidaLor.getManager().getMediator().getContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            RaveException exception = new RaveException("No network connection for the cross-app login");
            exception.initCause(new UnknownHostException("no network"));
            listener.onComplete(exception);
            return;
        }
        if (getCALState() != RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
            boolean granted = context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
            prefs().edit().putString(STATE_KEY, (granted ? RaveAuthenticationManager.RaveCALState.STATE_PERMISSION_GRANTED
                    : RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION).name()).apply();
        }
        listener.onComplete(null);
    }

    public static RaveAuthenticationManager.RaveCALState getCALState() {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(OPT_OUT_KEY, false)) {
            return RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT;
        }
        return RaveAuthenticationManager.RaveCALState.valueOf(prefs.getString(STATE_KEY, RaveAuthenticationManager.RaveCALState.STATE_NONE.name()));
    }

    public static void setCALOptOut(boolean optOut) {
        prefs().edit().putBoolean(OPT_OUT_KEY, optOut).apply();
    }

    private static SharedPreferences prefs() {
        return MidaLor.getManager().getMediator().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
