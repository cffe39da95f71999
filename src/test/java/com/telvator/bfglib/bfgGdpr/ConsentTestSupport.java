package com.telvator.bfglib.bfgGdpr;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Runs the consent gate as the SDK does: a game starts and plays sessions, the consent manager
 * asks the policy service (the stand-in server) and shows the policies in its host.
 */
public abstract class ConsentTestSupport {
    static final String ADS = bfgManager.PolicyControlConstants.THIRD_PARTY_TARGETED_ADVERTISING;
    static final String ADS_CONTROL = ",\"controls\":[\"" + ADS + "\"]";

    /**
     * A policy as the policy service sends it, with its "config" fields and any other fields.
     */
    static String policy(String id, String config, String fields) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"policyText\":\"Text <a href='https://example.com/" + id + "'>link</a>\","
                + "\"acceptButtonText\":\"Accept\",\"declineButtonText\":\"Decline\",\"config\":{" + config + "}" + fields + "}";
    }

    /**
     * Records the listener calls, and whether each came on the UI thread.
     */
    static class RecordingListener implements bfgPolicyListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void willShowPolicies() {
            calls.add("willShow" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
        }

        @Override
        public void onPoliciesCompleted() {
            calls.add("completed" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
        }
    }

    final RecordingListener mListener = new RecordingListener();
    final StandInServer mServer = SdkTestSupport.server();
    ActivityController<bfgGdprDialogHost> mHost;

    @After
    public void endConsentCheck() {
        if (mHost != null) {
            mHost.pause().stop().destroy();
        }
        bfgManager.removePolicyListener(mListener);
    }

    /**
     * Waits until the consent manager has closed its host, and takes the host through the rest of
     * its life.
     */
    void closeHost() {
        if (mHost != null) {
            SdkTestSupport.runUntil("the host to close", () -> mHost.get().isFinishing());
            mHost.pause().stop().destroy();
            mHost = null;
        }
    }

    /**
     * Drops the consent manager, as a process restart does; the next start initializes a new one.
     */
    static void restartConsentManager() {
        Object instance = getStaticField(bfgGdprManager.class, "sInstance");
        if (instance != null) {
            NSNotificationCenter.RemoveObserver(instance);
            setStaticField(bfgGdprManager.class, "sInstance", null);
        }
    }

    /**
     * Starts the game with a new consent manager and waits until the start's own consent check has
     * ended. The consent state is then cleared, as on a new install.
     */
    ActivityController<ExampleGameActivity> startGame() {
        restartConsentManager();
        ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
        bfgManager.addPolicyListener(mListener);
        waitForCompletion();

        for (String key : new String[] {"gdprConsentRequired", "gdprLastShownPolicyId", "gdprAcceptedPolicies", "gdprDeclinedPolicies", "gdprAcceptedPolicyControls", "gdprDeclinedPolicyControls"}) {
            bfgSettings.set(key, null);
        }
        bfgGdprPolicyHelper.loadSettings();
        mListener.calls.clear();
        // The host that the start's check launched has been closed already.
        while (shadowOf(game.get()).getNextStartedActivity() != null) {
        }
        return game;
    }

    /**
     * Plays a new session of the game, with the policy service answering status and body. When a
     * host is expected, returns once the consent manager has started it, as mHost.
     */
    void newSession(ActivityController<ExampleGameActivity> game, int status, String body, boolean expectHost) {
        closeHost();
        mServer.answer("/consent-service/", status, body);
        int fetches = mServer.requests("/consent-service/").size();
        game.pause().stop().restart().start().resume();

        SdkTestSupport.runUntil("the consent check", () -> {
            Intent intent = shadowOf(game.get()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(bfgGdprDialogHost.class.getName())) {
                mHost = Robolectric.buildActivity(bfgGdprDialogHost.class, intent).setup();
            }
            return expectHost ? mHost != null : mServer.requests("/consent-service/").size() > fetches;
        });
    }

    /**
     * Waits until the host shows the policy with the given id.
     */
    void waitForPolicy(String id) {
        waitForTitle("Title " + id);
    }

    void waitForTitle(String text) {
        SdkTestSupport.runUntil("the policy " + text, () -> {
            TextView title = mHost.get().findViewById(R.id.gdpr_title);
            return title != null && title.getText().toString().equals(text);
        });
    }

    void waitForCompletion() {
        SdkTestSupport.runUntil("the policies to complete", () -> mListener.calls.contains("completed"));
    }

    View view(int id) {
        return mHost.get().findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the stand-in server received a report of the action on the policy.
     */
    boolean reported(String policyId, String action) {
        for (StandInServer.Request request : mServer.requests("/consent-reporting/")) {
            if (request.body.contains("\"policyId\":\"" + policyId + "\"") && request.body.contains("\"action\":\"" + action + "\"")) {
                return true;
            }
        }
        return false;
    }
}
