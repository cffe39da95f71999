// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.ArrayList;

/**
 * Static access to the App Data Keys of the current user. Each user has a selected key; after a
 * login to another account the keys of both wait unresolved until one is selected.
 */
public class RaveAppDataKeys
{
    private static volatile RaveAppDataKeysManager.RaveAppDataKeysStateObserver sObserver;

    public static void setStateObserver(RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer) {
        sObserver = observer;
    }

    public static void selectKey(String key, RaveCompletionListener listener) {
        RaveException error = null;
        try {
            MidaLor.usersManager.selectAppDataKey(key);
        } catch (RaveException e) {
            error = e;
        }
        listener.onComplete(error);
    }

    public static void fetchSelected(RaveAppDataKeysManager.AppDataKeyListener listener) {
        RaveUser user = MidaLor.usersManager.getCurrent();
        String key = user == null ? null : user.selectedAppDataKey;
        listener.onComplete(key, key == null ? new RaveException("No App Data Key is selected") : null);
    }

    public static void fetchCurrentState(RaveAppDataKeysManager.RaveAppDataKeysStateListener listener) {
        RaveUser user = MidaLor.usersManager.getCurrent();
        if (user == null) {
            listener.onComplete(null, null, null, new RaveException("No user is logged in"));
        } else {
            listener.onComplete(user.selectedAppDataKey, new ArrayList<>(user.sanctionedAppDataKeys),
                    new ArrayList<>(user.unresolvedAppDataKeys), null);
        }
    }

    static void reportStateChanged(RaveUser user) {
        RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer = sObserver;
        if (observer != null) {
            observer.appDataKeyStateChanged(user.selectedAppDataKey, new ArrayList<>(user.unresolvedAppDataKeys));
        }
    }
}
