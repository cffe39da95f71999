package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * The email login scene: signs the user in with email and password and logs in to Rave with the
 * BigFish plugin
 */
public class ConnectThirdPartyScene extends ModalWindowScene
{
    public ConnectThirdPartyScene(Activity activity) {
        super(activity);
    }
}
