// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Keeps the selected, sanctioned and unresolved App Data Keys per user.
 */
public class RaveAppDataKeysManager
{
    public interface RaveAppDataKeysStateObserver
    {
        void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys);
    }

    public interface AppDataKeyListener
    {
        void onComplete(String selectedKey, RaveException exception);
    }

    public interface RaveAppDataKeysStateListener
    {
        void onComplete(String selectedKey, List<String> sanctionedKeys, List<String> unresolvedKeys, RaveException exception);
    }
}
