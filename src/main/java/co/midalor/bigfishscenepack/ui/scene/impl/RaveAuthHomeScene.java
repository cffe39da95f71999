package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * The sign-in home scene: sign in with Facebook, Google or email, or register with email
 */
public class RaveAuthHomeScene extends ModalWindowScene
{
    public RaveAuthHomeScene(Activity activity) {
        super(activity);
    }
}
