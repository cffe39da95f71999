package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * Asks the user to confirm signing out, and signs out
 */
public class RaveSignOutScene extends ModalWindowScene
{
    public RaveSignOutScene(Activity activity) {
        super(activity);
    }
}
