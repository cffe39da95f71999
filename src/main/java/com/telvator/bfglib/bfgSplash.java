package com.telvator.bfglib;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;

/*
 * Set of static methods for displaying the newsletter signup and tracking
 * whether the user has signed up. The state itself is kept by bfgRave.
 */
public class bfgSplash {
    // Constants
    public static final String VAR_UDID = "VAR_UDID";
    public static final String VAR_GAME_ID = "VAR_GAME_ID";

    /**
     * Displays the newsletter signup screen if the user has not yet signed up
     * using Rave.
     * @param baseController application's dsBaseController
     * @param origin origin passed on to the newsletter signup
     */
    public static void displayNewsletter(@NonNull Activity baseController, @Nullable String origin) {
        // The screen is shown only while the signed-up flag is false. Once it is true, later calls
        // do nothing.
        if (!bfgRave.sharedInstance().getNewsletterSignedUp()) {
            // A user who is already authenticated with Rave counts as signed up and never sees the
            // screen.
            if (!(MidaLor.isAuthenticated())) {
                try {
                    bfgRave.sharedInstance().presentNewsletterSignUp(baseController, origin);
                } catch (Exception ex) {
                    // Only this exception marks the user as signed up. Any other exception is
                    // swallowed and leaves the flag false, so the next call tries again.
                    if (ex instanceof RaveAlreadyAuthenticatedException)
                        setNewsletterSignedUp(true);
                }
            } else {
                setNewsletterSignedUp(true);
            }
        }
    }

    /**
     * @deprecated replaced by {@link bfgRave#getNewsletterSignedUp()}
     */
    @Deprecated
    public static boolean getNewsletterSignedUp() { return bfgRave.sharedInstance().getNewsletterSignedUp(); }

    /**
     * @deprecated replaced by {@link bfgRave#setNewsletterSignedUp(boolean)}
     */
    @Deprecated
    public static void setNewsletterSignedUp(boolean bSignedUp) { bfgRave.sharedInstance().setNewsletterSignedUp(bSignedUp); }
}
