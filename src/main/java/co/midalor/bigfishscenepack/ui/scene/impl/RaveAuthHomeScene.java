/*
 * Offers the ways to sign in: the Facebook and Google buttons log in through the SDK plugin with
 * that key, while email login and register open their scenes over this one through showScene. A
 * scene the user closes returns here; one that ends any other way ends this scene with its result.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;

/**
 * The sign-in home scene: sign in with Facebook, Google or email, or register with email
 */
public class RaveAuthHomeScene extends ModalWindowScene
{
    public RaveAuthHomeScene(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bfsp_auth_home;
    }

    @Override
    protected int getTitleId() {
        return R.string.bfsp_auth_home_title;
    }

    @Override
    protected void bindViews(View window) {
        // The Facebook button shows only while a connect plugin keyed "Facebook" is registered;
        // the Google button follows the setting in bfgRave.
        bindConnectButton(window.findViewById(R.id.bfsp_facebook), "Facebook", bfgAuthFlowReporting.HOTSPOT_SIGNIN_FB, findPlugin("Facebook") != null);
        bindConnectButton(window.findViewById(R.id.bfsp_google), "Google+", bfgAuthFlowReporting.HOTSPOT_SIGNIN_GOOGLE, bfgRave.sharedInstance().getGoogleLoginEnabled());
        window.findViewById(R.id.bfsp_email_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUserTap(bfgAuthFlowReporting.HOTSPOT_LOGIN_EMAIL);
                // No token listener is set, so the login scene logs in to the SDK itself.
                showScene(new ConnectThirdPartyScene(getActivity()), bfgAuthFlowReporting.SCENE_LOGIN);
            }
        });
        window.findViewById(R.id.bfsp_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUserTap(bfgAuthFlowReporting.HOTSPOT_REGISTER_EMAIL);
                // Starts with an empty address, in full sign-up mode.
                showScene(new RaveSignUpEmailScene(getActivity(), "", false), bfgAuthFlowReporting.SCENE_SIGNUP);
            }
        });
    }

    private void bindConnectButton(View button, final String pluginKeyName, final String hotspot, boolean shown) {
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUserTap(hotspot);
                // No email is passed, so connect() never changes the display name for these
                // logins.
                connect(pluginKeyName, null, null);
            }
        });
    }
}
