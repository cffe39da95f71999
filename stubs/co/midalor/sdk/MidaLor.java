// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;

import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgress;

import java.io.InputStream;

/**
 * The SDK's entry point: initialization, the current user and its login state, and the managers.
 * The managers exist from class load, so they can be set up before initialization.
 */
public class MidaLor
{
    public static final RaveAuthenticationManager authenticationManager = new RaveAuthenticationManager();
    public static final RaveUsersManager usersManager = new RaveUsersManager();
    public static final RaveContactsManager contactsManager = new RaveContactsManager();

    public static void initializeRaveWithConfig(Context context, InputStream configStream, RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isInitialized() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isAuthenticated() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLoggedIn() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLoggedInAsGuest() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isPersonalized() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RaveUser getCurrentUser() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void logOut() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getVolatileRaveId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setLoginListener(RaveLoginStatusListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onStart(Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onStop(Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addCustomViewBuilder(String tagName, Class<?> builderClass) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RaveLocale getLocale() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RaveProgress getProgress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RaveManager getManager() {
        throw new UnsupportedOperationException("not written yet");
    }
}
