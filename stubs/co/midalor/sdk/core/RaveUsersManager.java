// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.login.RaveLoginStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the current user, tells observers which of its properties changed and applies changes.
 * Users, and which account each provider id belongs to, are kept in the app's preferences: a new
 * device starts with a guest, a provider id seen before logs in to its account again.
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

    private static final String PREFS_NAME = "MidaLorUsers";
    private static final String CURRENT_KEY = "current";

    private final List<RaveCurrentUserObserver> mObservers = new CopyOnWriteArrayList<>();
    private RaveLoginStatusListener mLoginListener;
    private SharedPreferences mPrefs;
    private volatile RaveUser mCurrent;

    public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        mObservers.add(observer);
    }

    public RaveUser getCurrent() {
        return mCurrent;
    }

    /**
     * A guest who sets a display name becomes personalized.
     */
    public synchronized void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
        RaveException error = null;
        RaveUser before = mCurrent;
        if (before == null) {
            error = new RaveException("No user is logged in");
        } else if (changes.displayName != null && changes.displayName.trim().isEmpty()) {
            error = new RaveException("The display name cannot be empty");
        } else if (changes.displayName != null) {
            RaveUser after = copy(before);
            after.displayName = changes.displayName;
            if (after.accountState == RaveUser.RaveUserState.GUEST) {
                after.accountState = RaveUser.RaveUserState.PERSONALIZED;
            }
            makeCurrent(after, null);
        }
        if (listener != null) {
            listener.onComplete(error);
        }
    }

    /**
     * Stand-in internal: restores the user kept from the last run, or starts a guest.
     */
    public synchronized void start(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        RaveUser user = load(mPrefs.getString(CURRENT_KEY, null));
        mCurrent = user != null ? user : newGuest();
        save(mCurrent);
    }

    /**
     * Stand-in internal: the id of the user kept from the last run, or null.
     */
    public static String storedCurrentId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CURRENT_KEY, null);
    }

    /**
     * Stand-in internal: the listener told of logins and logouts.
     */
    public void setLoginListener(RaveLoginStatusListener listener) {
        mLoginListener = listener;
    }

    /**
     * Stand-in internal: tells the login listener the login status.
     */
    public void reportLoginStatus(RaveLoginStatusListener.RaveLoginStatus status, RaveException exception) {
        RaveLoginStatusListener listener = mLoginListener;
        if (listener != null) {
            listener.onLoginStatusChanged(status, exception);
        }
    }

    /**
     * Stand-in internal: the current user is replaced by a new guest.
     */
    public synchronized void logOut() {
        if (mCurrent != null) {
            makeCurrent(newGuest(), RaveLoginStatusListener.RaveLoginStatus.LOGGED_OUT);
        }
    }

    /**
     * A provider id was accepted. If it belongs to another account, that account becomes the
     * current user, and the App Data Key of the user before it becomes one of its keys, unresolved
     * until one is selected. Otherwise the current user is authenticated with this id.
     */
    synchronized void connected(String providerKeyName, String providerUserId, String email) {
        String accountKey = "account:" + providerKeyName + ":" + providerUserId;
        RaveUser account = load(mPrefs.getString(accountKey, null));
        RaveUser user;
        if (account != null && !account.raveId.equals(mCurrent.raveId)) {
            user = account;
            String previousKey = mCurrent.selectedAppDataKey;
            if (previousKey != null && !user.sanctionedAppDataKeys.contains(previousKey)) {
                user.sanctionedAppDataKeys.add(previousKey);
                if (user.selectedAppDataKey != null) {
                    user.unresolvedAppDataKeys.add(user.selectedAppDataKey);
                }
                user.unresolvedAppDataKeys.add(previousKey);
                user.selectedAppDataKey = null;
            }
        } else {
            user = copy(mCurrent);
        }
        setProviderId(user, providerKeyName, providerUserId);
        if (email != null) {
            user.email = email;
        }
        user.accountState = RaveUser.RaveUserState.AUTHENTICATED;
        mPrefs.edit().putString(accountKey, user.raveId).apply();
        makeCurrent(user, RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
    }

    synchronized void selectAppDataKey(String key) throws RaveException {
        if (mCurrent == null || key == null || !mCurrent.sanctionedAppDataKeys.contains(key)) {
            throw new RaveException("Not an App Data Key of the current user: " + key);
        }
        RaveUser user = copy(mCurrent);
        user.selectedAppDataKey = key;
        user.unresolvedAppDataKeys.clear();
        makeCurrent(user, null);
    }

    synchronized void disconnected(String providerKeyName) {
        RaveUser user = copy(mCurrent);
        setProviderId(user, providerKeyName, null);
        makeCurrent(user, null);
    }

    synchronized void save(RaveUser user) {
        try {
            mPrefs.edit().putString("user:" + user.raveId, user.toJson().toString()).putString(CURRENT_KEY, user.raveId).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void makeCurrent(RaveUser user, RaveLoginStatusListener.RaveLoginStatus status) {
        RaveUser before = mCurrent;
        mCurrent = user;
        save(user);
        List<String> changed = new ArrayList<>();
        addIfChanged(changed, "raveId", before.raveId, user.raveId);
        addIfChanged(changed, "accountState", before.accountState, user.accountState);
        addIfChanged(changed, "displayName", before.displayName, user.displayName);
        addIfChanged(changed, "email", before.email, user.email);
        addIfChanged(changed, "thirdPartyId", before.thirdPartyId, user.thirdPartyId);
        addIfChanged(changed, "facebookId", before.facebookId, user.facebookId);
        addIfChanged(changed, "googlePlusId", before.googlePlusId, user.googlePlusId);
        addIfChanged(changed, "twitterId", before.twitterId, user.twitterId);
        for (RaveCurrentUserObserver observer : mObservers) {
            observer.userChanged(changed);
        }
        if (status != null) {
            reportLoginStatus(status, null);
        }
        if (!equal(before.selectedAppDataKey, user.selectedAppDataKey) || !before.unresolvedAppDataKeys.equals(user.unresolvedAppDataKeys)) {
            RaveAppDataKeys.reportStateChanged(user);
        }
    }

    private static void addIfChanged(List<String> changed, String name, Object before, Object after) {
        if (!equal(before, after)) {
            changed.add(name);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void setProviderId(RaveUser user, String providerKeyName, String id) {
        if ("Facebook".equals(providerKeyName)) {
            user.facebookId = id;
        } else if ("Google+".equals(providerKeyName)) {
            user.googlePlusId = id;
        } else if ("Twitter".equals(providerKeyName)) {
            user.twitterId = id;
        } else {
            user.thirdPartyId = id;
        }
    }

    private static RaveUser newGuest() {
        RaveUser user = new RaveUser();
        user.raveId = newId();
        user.selectedAppDataKey = newId();
        user.sanctionedAppDataKeys.add(user.selectedAppDataKey);
        return user;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private RaveUser load(String raveId) {
        String json = raveId == null ? null : mPrefs.getString("user:" + raveId, null);
        try {
            return json == null ? null : RaveUser.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static RaveUser copy(RaveUser user) {
        try {
            return RaveUser.fromJson(user.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
