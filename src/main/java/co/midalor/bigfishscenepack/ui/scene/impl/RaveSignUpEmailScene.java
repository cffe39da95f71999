package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * The email sign-up scene, or in newsletter mode the newsletter sign-up scene
 */
public class RaveSignUpEmailScene extends ModalWindowScene
{
    private final String mEmail;
    private final boolean mNewsletterMode;

    /**
     * @param email The email address to start with
     * @param newsletterMode True to sign up for the newsletter only
     */
    public RaveSignUpEmailScene(Activity activity, String email, boolean newsletterMode) {
        super(activity);
        mEmail = email;
        mNewsletterMode = newsletterMode;
    }
}
