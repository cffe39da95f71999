/*
 * Checks the typed email and password, asks the SUSI server to sign in, and on success caches the
 * returned BigFish token with the email. Without a token listener it then logs in to the SDK
 * through the BigFish plugin and ends with that login's result. With one, it ends at once and the
 * listener hears the outcome. The forgot password button asks the server to mail the address and
 * leaves the scene open.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

import java.net.SocketTimeoutException;

/**
 * The email login scene: signs the user in with email and password and logs in to Rave with the
 * BigFish plugin
 */
public class ConnectThirdPartyScene extends ModalWindowScene
{
    /**
     * Null unless set. While set, a successful sign in skips the SDK login, and complete() reports
     * to it and then clears it.
     */
    private RaveCompletionListener mTokenListener;
    private EditText mEmail;
    private EditText mPassword;

    public ConnectThirdPartyScene(Activity activity) {
        super(activity);
    }

    /**
     * Makes the scene only get the BigFish token, for the plugin: the listener hears when the token
     * is kept, or why there is none, and the SDK logs in with it.
     */
    public void setTokenListener(RaveCompletionListener listener) {
        mTokenListener = listener;
    }

    @Override
    public void show() throws RaveException {
        // Refuses before the base class builds any dialog, so nothing is shown; when opened
        // through showScene, the parent ends with RESULT_ERROR and this exception.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException("The user is already signed in");
        }
        super.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bfsp_login;
    }

    @Override
    protected int getTitleId() {
        return R.string.bfsp_login_title;
    }

    @Override
    protected void bindViews(View window) {
        mEmail = (EditText) window.findViewById(R.id.bfsp_email);
        mPassword = (EditText) window.findViewById(R.id.bfsp_password);
        // Pre-fills the address last kept by keepBigFishToken.
        mEmail.setText(BFIDConnectPlugin.getLastUsedEmailAddress());
        window.findViewById(R.id.bfsp_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        window.findViewById(R.id.bfsp_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });
    }

    @Override
    protected void complete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
        // The base call ends the scene only the first time; the listener is cleared after its
        // call, so a later complete() call no longer reaches it either.
        super.complete(result, data, exception);
        if (mTokenListener != null) {
            // Success maps to a null exception; otherwise the given exception is passed on, or, as
            // on a cancel that has none, a new one saying the sign in was cancelled.
            mTokenListener.onComplete(result == RaveCallbackResult.RESULT_SUCCESSFUL ? null
                    : exception != null ? exception : new RaveException("The sign in was cancelled"));
            mTokenListener = null;
        }
    }

    private void signIn() {
        logUserTap(bfgAuthFlowReporting.HOTSPOT_SIGNIN);
        final String email = mEmail.getText().toString().trim();
        if (!checkEmail(email, bfgAuthFlowReporting.SCENE_LOGIN_INV_EMAIL)) {
            return;
        }
        // Only an empty password is refused here; any other is left to the server.
        if (mPassword.length() == 0) {
            logSubsceneShown(bfgAuthFlowReporting.SCENE_LOGIN_INV_PWD);
            showMessage(getActivity().getString(R.string.bfsp_no_password));
            return;
        }
        showProgress();
        SusiAPI.getInstance().signIn(email, mPassword.getText().toString(), new SignInListener() {
            @Override
            public void onResponse(SignInResponse response, SocketTimeoutException exception) {
                // A null response counts as no answer; isAnswered hides the progress, shows the
                // failure and returns true only for a response with no error, so response.token is
                // read only in that case.
                if (isAnswered(response != null, response == null ? null : response.error, exception)) {
                    keepBigFishToken(response.token, email);
                    if (mTokenListener != null) {
                        // The token listener's owner logs in with the cached token, so no SDK
                        // login happens here.
                        complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
                    }
                    else {
                        // Passing the email lets connect() name a user who has no display name
                        // after that email.
                        connect(BFIDConnectPlugin.TYPE, email, null);
                    }
                }
            }
        });
    }

    private void forgotPassword() {
        logUserTap(bfgAuthFlowReporting.HOTSPOT_FORGOT);
        String email = mEmail.getText().toString().trim();
        if (!checkEmail(email, bfgAuthFlowReporting.SCENE_FORGOT_INV_EMAIL)) {
            return;
        }
        showProgress();
        SusiAPI.getInstance().forgotPassword(email, new ForgotPasswordListener() {
            @Override
            public void onResponse(ForgotPasswordResponse response, SocketTimeoutException exception) {
                // On success the scene stays open for the user to sign in; only a message is
                // shown.
                if (isAnswered(response != null, response == null ? null : response.error, exception)) {
                    logSubsceneShown(bfgAuthFlowReporting.SCENE_FORGOT_PWD_SENT);
                    showMessage(getActivity().getString(R.string.bfsp_email_sent));
                }
            }
        });
    }
}
