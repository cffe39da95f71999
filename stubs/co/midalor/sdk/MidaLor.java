// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgress;
import co.midalor.sdk.ui.RaveSceneViewManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The SDK's entry point: initialization, the current user and its login state, and the managers.
 * The managers exist from class load, so they can be set up before initialization.
 */
public class MidaLor
{
    public static final RaveAuthenticationManager authenticationManager = new RaveAuthenticationManager();
    public static final RaveUsersManager usersManager = new RaveUsersManager();
    public static final RaveContactsManager contactsManager = new RaveContactsManager();

    private static final RaveManager sManager = new RaveManager();
    private static volatile boolean sInitialized;

    /**
     * This stand-in shows no progress of its own, so there is never anything to dismiss.
     */
    private static final RaveProgress sProgress = new RaveProgress() {
        @Override
        public void dismiss() {
        }
    };

    /**
     * Reads the configuration, restores the last user or starts a guest and initializes the
     * plugins at once; the listener, then the login listener, are told on the main thread. Called
     * again, it starts again from what is kept.
     */
    public static void initializeRaveWithConfig(Context context, InputStream configStream, final RaveCompletionListener listener) {
        Context appContext = context.getApplicationContext();
        sManager.getMediator().setContext(appContext);
        RaveException error = null;
        if (configStream != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = configStream.read(buffer); n >= 0; n = configStream.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                RaveSettings.readConfig(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                error = new RaveException("Unreadable configuration: " + e.getMessage());
            }
        }
        if (error == null) {
            usersManager.start(appContext);
            sInitialized = true;
            authenticationManager.start(appContext);
        }
        final RaveException result = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(result);
                }
                if (result == null) {
                    usersManager.reportLoginStatus(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, null);
                }
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean isAuthenticated() {
        return hasState(RaveUser.RaveUserState.AUTHENTICATED);
    }

    public static boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public static boolean isLoggedInAsGuest() {
        return hasState(RaveUser.RaveUserState.GUEST);
    }

    public static boolean isPersonalized() {
        return hasState(RaveUser.RaveUserState.PERSONALIZED);
    }

    public static RaveUser getCurrentUser() {
        return usersManager.getCurrent();
    }

    /**
     * Logs the plugins out and replaces the current user with a new guest.
     */
    public static void logOut() {
        if (sInitialized) {
            authenticationManager.logOutPlugins();
            usersManager.logOut();
        }
    }

    /**
     * @return the id of the user kept by the last run, known as soon as initialization starts
     */
    public static String getVolatileRaveId() {
        Context context = sManager.getMediator().getContext();
        return context == null ? null : RaveUsersManager.storedCurrentId(context);
    }

    public static void setLoginListener(RaveLoginStatusListener listener) {
        usersManager.setLoginListener(listener);
    }

    /**
     * Tracks the activity in front and its application context, and starts the scene view manager.
     */
    public static void onStart(Activity activity) {
        sManager.setCurrentActivity(activity);
        sManager.getMediator().setContext(activity.getApplicationContext());
        sManager.getSceneViewManager().setState(RaveSceneViewManager.ViewManagerState.STARTED);
    }

    public static void onStop(Activity activity) {
        sManager.getSceneViewManager().setState(RaveSceneViewManager.ViewManagerState.STOPPED);
    }

    /**
     * Registers the class that builds the views of a scene tag; this stand-in builds no scenes from
     * scene files, so it keeps none.
     */
    public static void addCustomViewBuilder(String tagName, Class<?> builderClass) {
    }

    public static RaveLocale getLocale() {
        return new RaveLocale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    public static RaveProgress getProgress() {
        return sProgress;
    }

    public static RaveManager getManager() {
        return sManager;
    }

    private static boolean hasState(RaveUser.RaveUserState state) {
        RaveUser user = getCurrentUser();
        return user != null && user.getAccountState() == state;
    }
}
