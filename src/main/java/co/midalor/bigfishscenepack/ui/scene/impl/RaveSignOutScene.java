/*
 * Confirms sign out: the button logs out of the SDK and ends the scene as successful, while
 * closing it ends it as cancelled through the base class. Under the account scene, a success ends
 * that scene too.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

/**
 * Asks the user to confirm signing out, and signs out
 */
public class RaveSignOutScene extends ModalWindowScene
{
    public RaveSignOutScene(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bfsp_sign_out;
    }

    @Override
    protected int getTitleId() {
        return R.string.bfsp_sign_out_title;
    }

    @Override
    protected void bindViews(View window) {
        window.findViewById(R.id.bfsp_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUserTap(bfgAuthFlowReporting.HOTSPOT_LOGOUT);
                // Logging out comes first, so the complete listener sees the user signed out.
                MidaLor.logOut();
                complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
            }
        });
    }
}
