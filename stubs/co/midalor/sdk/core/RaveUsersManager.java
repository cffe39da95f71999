// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.Collection;

/**
 * Keeps the current user, tells observers which of its properties changed and applies changes.
 */
public class RaveUsersManager
{
    public interface RaveCurrentUserObserver
    {
        /**
         * @param changedProperties names of the changed properties, such as "accountState"
         */
        void userChanged(Collection<String> changedProperties);
    }

    /**
     * Changes to push for the current user; null fields stay as they are.
     */
    public static class RaveUserChanges
    {
        public String displayName;
    }

    public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        throw new UnsupportedOperationException("not written yet");
    }

    public RaveUser getCurrent() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
