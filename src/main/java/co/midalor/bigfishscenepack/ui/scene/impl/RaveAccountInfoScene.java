package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * The profile scene: picture, display name, newsletter, linked logins and sign out
 */
public class RaveAccountInfoScene extends ModalWindowScene
{
    private String mXmlFilename;

    public RaveAccountInfoScene(Activity activity) {
        super(activity);
    }

    /**
     * @param xmlFilename The scene file to show
     */
    public void setXmlFilename(String xmlFilename) {
        mXmlFilename = xmlFilename;
    }
}
