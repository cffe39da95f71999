/*
 * Runs the consent flow end to end through ConsentTestSupport. A session fetches policies answered
 * with a given HTTP status and body, and the dialog is answered by tapping its buttons. The tests
 * then check the policy listener's calls, the events reported to the server, the saved accepted
 * controls and isConsentRequired. They cover acceptance kept across a restart, bad and failing
 * answers, a host closed mid-fetch, listeners that leave and return, and sample policies.
 * mListener, mServer and mHost come from the base class and carry state between steps.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgGdprManagerTest extends ConsentTestSupport {
    @Test
    public void consentIsAskedAtStartAndTheAnswerIsReportedAndKeptAcrossRestarts() throws Exception {
        ActivityController<ExampleGameActivity> game = startGame();
        RecordingListener removed = new RecordingListener();
        // 'removed' is added and taken off before the session begins, so it must hear nothing at
        // all.
        bfgManager.addPolicyListener(removed);
        bfgManager.removePolicyListener(removed);
        // Adding a listener can deliver past events at once, as checked below, so the record is
        // cleared after each add.
        removed.calls.clear();
        RecordingListener away = new RecordingListener();
        bfgManager.addPolicyListener(away);
        away.calls.clear();

        // The single policy is optional and carries ADS_CONTROL, so accepting it accepts the ADS
        // control.
        newSession(game, 200, "[" + policy("e2e", "\"optional\":true", ADS_CONTROL) + "]", true);
        // isShowing is already true before the policy has loaded.
        assertTrue(bfgGdprManager.getInstance().isShowing());
        waitForPolicy("e2e");
        // 'away' is taken off while the dialog is up, so the completion happens without it.
        bfgManager.removePolicyListener(away);
        tap(R.id.gdpr_accept_button);
        waitForCompletion();

        // The listener that stayed registered gets exactly one willShow and one completed.
        assertEquals("[willShow, completed]", mListener.calls.toString());
        assertTrue(removed.calls.isEmpty());
        // A listener that was away while the policy showed hears of the completion on its return.
        bfgManager.addPolicyListener(away);
        // Removing right after adding still leaves both events in 'away', so the missed ones are
        // delivered inside addPolicyListener.
        bfgManager.removePolicyListener(away);
        assertEquals("[willShow, completed]", away.calls.toString());
        closeHost();
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
        // The 'shown' and 'accepted' reports may reach the server after the dialog closes, hence
        // the polling.
        SdkTestSupport.runUntil("the reports", () -> reported("e2e", "shown") && reported("e2e", "accepted"));

        // After a restart nothing is asked, and the control stays accepted.
        SdkTestSupport.runUntil("the saved answer", () -> SdkTestSupport.settingsFile().contains("\"gdprAcceptedPolicyControls\":[\"" + ADS));
        restartConsentManager();
        SdkTestSupport.start();
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
    }

    @Test
    public void aBadAnswerEndsTheCheckAndOptsThePlayerIn() throws Exception {
        // A 200 answer that is not JSON still ends the check; with nothing asked, the ADS control
        // counts as accepted.
        newSession(startGame(), 200, "not json", true);
        waitForCompletion();

        closeHost();
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
    }

    @Test
    public void closingTheHostWhileItWaitsLeavesConsentToTheNextSession() throws Exception {
        ActivityController<ExampleGameActivity> game = startGame();
        CompletableFuture<Void> hostClosed = new CompletableFuture<>();
        // The fetch waits until the host is closed, or five seconds at most, then offers an
        // optional policy that would need the player.
        mServer.handle("/consent-service/mobile/", request -> {
            hostClosed.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
            return new StandInServer.Answer(200, "[" + policy("later", "\"optional\":true", ADS_CONTROL) + "]");
        });
        newSession(game, 200, "[]", true);
        // The host is destroyed while the fetch is still held.
        mHost.pause().stop().destroy();
        mHost = null;
        // Only now is the fetch released, so its answer arrives with no host.
        hostClosed.complete(null);

        // The progress screen's time limit passes with no host: nothing is answered for the player.
        long timeLimitPassed = System.currentTimeMillis() + 11000;
        SdkTestSupport.runUntil("the progress time limit", () -> System.currentTimeMillis() > timeLimitPassed);
        // willShow was sent but completed never was; consent stays required and ADS stays
        // unaccepted.
        assertEquals("[willShow]", mListener.calls.toString());
        assertTrue(bfgGdprManager.getInstance().isConsentRequired());
        assertFalse(bfgManager.didAcceptPolicyControl(ADS));
    }

    @Test
    public void aListenerAwayWhileTheProgressShowsHearsOfTheCompletionOnItsReturn() throws Exception {
        ActivityController<ExampleGameActivity> game = startGame();
        CompletableFuture<Void> listenerAway = new CompletableFuture<>();
        // The empty answer is held until the listener has been removed, five seconds at most.
        mServer.handle("/consent-service/mobile/", request -> {
            listenerAway.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
            return new StandInServer.Answer(200, "[]");
        });
        newSession(game, 200, "[]", true);
        bfgManager.removePolicyListener(mListener);
        listenerAway.complete(null);
        closeHost();

        // The missed completion, together with willShow, is delivered within the add itself.
        bfgManager.addPolicyListener(mListener);
        assertEquals("[willShow, completed]", mListener.calls.toString());
    }

    @Test
    public void aDeclinedControlStaysDeclinedWhenTheServiceFails() throws Exception {
        ActivityController<ExampleGameActivity> game = startGame();
        newSession(game, 200, "[" + policy("declined", "\"optional\":true", ADS_CONTROL) + "]", true);
        waitForPolicy("declined");
        // Declining the optional policy leaves its ADS control unaccepted.
        tap(R.id.gdpr_decline_button);
        waitForCompletion();
        assertFalse(bfgManager.didAcceptPolicyControl(ADS));

        // A server error is resent three times; the failure then opts the player in, but not into
        // a declined control.
        mListener.calls.clear();
        // The completed check cleared the requirement, so it is set again for another session to
        // run.
        bfgGdprPolicyHelper.setConsentRequired(true);
        int fetches = mServer.requests("/consent-service/").size();
        newSession(game, 500, "server error", true);
        waitForCompletion();
        // The first request and three resends make four fetches for the 500 answer.
        assertEquals(fetches + 4, mServer.requests("/consent-service/").size());
        // The declined control stays declined even though the failure opts the player in.
        assertFalse(bfgManager.didAcceptPolicyControl(ADS));
    }

    @Test
    public void samplePoliciesAreShownInSampleMode() throws Exception {
        ActivityController<ExampleGameActivity> game = startGame();
        int fetches = mServer.requests("/consent-service/").size();
        // In sample mode the 404 never comes into play: no consent-service request is made, and
        // two built-in policies show, the first titled Terms of Use.
        bfgSettings.set("gdprUseSamplePolicies", true);
        try {
            newSession(game, 404, "", true);
            waitForTitle("Terms of Use");
            assertEquals("1 of 2", ((TextView) view(R.id.gdpr_dialog_number)).getText().toString());
            assertEquals(fetches, mServer.requests("/consent-service/").size());
        } finally {
            // Reset even on failure, so later tests don't start in sample mode.
            bfgSettings.set("gdprUseSamplePolicies", null);
        }
    }
}
