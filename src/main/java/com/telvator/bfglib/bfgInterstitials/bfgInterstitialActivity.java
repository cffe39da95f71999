/*
 * Full-screen activity that a bfgInterstitialManager singleton drives. onCreate attaches the
 * activity to the manager and finishes it when nothing is being presented. The manager then calls
 * presentWithScenario to fill in the image and one button per transition, and endPresentation to
 * close it; both run their work on the UI thread. A tap goes through performTransition, which
 * first reports willPerformTransition and then maps the transition's type to a single Manager
 * callback. Back counts as a dismissal with no tracking.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;

import java.util.Locale;

/**
 * Full-screen activity that presents an interstitial scenario and hands each action of the player
 * to its Manager.
 */
public class bfgInterstitialActivity extends bfgActivity {
    /**
     * Carries out what the player chooses in a presented scenario.
     */
    public interface Manager {
        /**
         * Called for a PAYLOAD transition that has no payload; a dismissal request follows it.
         */
        void failedToDeliverPayload(bfgInterstitialActivity activity);
        void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload);
        /**
         * Called once the overlay image is on screen, before any tap on it.
         */
        void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        /**
         * Called when the player taps the shown overlay, after it is hidden.
         */
        void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        /**
         * The tracking is null when Back caused the dismissal.
         */
        void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        /**
         * Receives the transition's productId, not a URL.
         */
        void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams trackingParams);
        void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        /**
         * Called before the type-specific callback of every tapped transition, including a type
         * that matches no case.
         */
        void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition);
    }

    /**
     * Set in onCreate from the singleton; every player action in this activity goes to it.
     */
    private bfgInterstitialManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bfg_interstitial);
        mManager = bfgInterstitialManager.getInstance();
        // The activity attaches even when it is about to finish, and onDestroy detaches it in
        // either case.
        bfgInterstitialManager.attachPresentingActivity(this);
        // With no placement pending (a late start after a timeout, or a recreated activity) there
        // is nothing to present.
        if (!mManager.isPresenting()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bfgInterstitialManager.detachPresentingActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity itself; closing is left to the manager through the
        // dismissal request.
        mManager.didRequestDismissal(this, null);
    }

    /**
     * Shows the scenario, whose images are already downloaded.
     */
    public void presentWithScenario(final bfgInterstitialScenarioParam scenario) {
        // Posting to the UI thread lets the manager call from a background thread. When already on
        // the UI thread, the work runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.interstitial_image)).setImageBitmap(scenario.getImage(scenario.image));
                LinearLayout controls = (LinearLayout) findViewById(R.id.interstitial_transitions);
                // Buttons from an earlier scenario are cleared, so presenting again does not stack
                // controls.
                controls.removeAllViews();
                for (final bfgInterstitialTransitionParam transition : scenario.transitions) {
                    Button control = new Button(bfgInterstitialActivity.this);
                    // Without a label, the button shows the raw type, for example "DISMISS".
                    control.setText(transition.label != null ? transition.label : transition.type);
                    control.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performTransition(scenario, transition);
                        }
                    });
                    controls.addView(control);
                }
            }
        });
    }

    /**
     * Closes the activity. May be called from any thread.
     */
    public void endPresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void performTransition(bfgInterstitialScenarioParam scenario, bfgInterstitialTransitionParam transition) {
        final bfgInterstitialTrackingParams tracking = transition.tracking;
        mManager.willPerformTransition(this, transition);
        // Types are matched ignoring case, so "dismiss" becomes "DISMISS". A type matching no case
        // gets only the willPerformTransition call.
        switch (transition.type.toUpperCase(Locale.US)) {
            case "DISMISS":
                mManager.didRequestDismissal(this, tracking);
                break;
            case "REFERRAL_URL":
                mManager.didRequestOpenReferralURL(this, transition.url, tracking);
                break;
            case "INTERNAL_URL":
                mManager.didRequestOpenInternalURL(this, transition.url, tracking);
                break;
            case "DEEP_LINK":
                mManager.didRequestOpenDeepLink(this, transition.url, tracking);
                break;
            case "EXTERNAL_URL":
                mManager.didRequestOpenExternalURL(this, transition.url, tracking);
                break;
            case "APP_STORE":
                mManager.didRequestOpenAppStore(this, transition.url, tracking);
                break;
            case "SURVEY":
                mManager.didRequestOpenSurvey(this, transition.url, tracking);
                break;
            case "PURCHASE":
                mManager.didRequestPurchase(this, transition.productId, tracking);
                break;
            case "REPUSH":
                mManager.didRequestRepush(this, tracking);
                break;
            case "PAYLOAD":
                // The payload goes to the game, and the interstitial closes.
                if (transition.payload == null) {
                    mManager.failedToDeliverPayload(this);
                } else {
                    mManager.didRequestPayloadDelivery(this, transition.payload);
                }
                // The interstitial is dismissed after the payload is delivered and also after the
                // delivery fails.
                mManager.didRequestDismissal(this, tracking);
                break;
            case "OVERLAY":
                // The overlay image covers the screen until it is tapped.
                final ImageView overlay = (ImageView) findViewById(R.id.interstitial_overlay);
                // The overlay is looked up in the same scenario's image cache, under the
                // transition's overlay URL.
                overlay.setImageBitmap(scenario.getImage(transition.overlay));
                overlay.setVisibility(View.VISIBLE);
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The overlay is hidden before the manager hears of the tap, so the
                        // scenario is visible again whatever the manager does next.
                        overlay.setVisibility(View.GONE);
                        mManager.didTriggerOverlay(bfgInterstitialActivity.this, tracking);
                    }
                });
                mManager.didShowOverlay(this, tracking);
                break;
        }
    }
}
