package com.telvator.bfglib.bfgInterstitials;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;

/**
 * Full-screen activity that presents an interstitial scenario and hands each action of the player
 * to its Manager.
 */
public class bfgInterstitialActivity extends bfgActivity {
    /**
     * Carries out what the player chooses in a presented scenario.
     */
    public interface Manager {
        void failedToDeliverPayload(bfgInterstitialActivity activity);
        void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload);
        void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams);
        void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams trackingParams);
        void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams);
        void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition);
    }

    /**
     * Shows the scenario, whose images are already downloaded.
     */
    public void presentWithScenario(bfgInterstitialScenarioParam scenario) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Closes the activity. May be called from any thread.
     */
    public void endPresentation() {
        throw new UnsupportedOperationException("not written yet");
    }
}
