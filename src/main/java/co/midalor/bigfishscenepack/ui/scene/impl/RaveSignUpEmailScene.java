/*
 * Registers an email account with the SUSI server after local checks of the address, a non-empty
 * password and the birth year. On success it caches the returned token with the email and logs in
 * to the SDK through the BigFish plugin. It hands the completion listener sign-up data marking the
 * age check as passed. Newsletter mode changes the title, the logged subscene names and the
 * opt-in: the checkbox is hidden and the newsletter flag is always sent as true.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveException;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

import java.net.SocketTimeoutException;
import java.util.Calendar;

/**
 * The email sign-up scene, or in newsletter mode the newsletter sign-up scene
 */
public class RaveSignUpEmailScene extends ModalWindowScene
{
    // Younger users may not register (COPPA)
    private static final int MINIMUM_AGE = 13;
    /**
     * The lowest year the birth year picker offers; the highest is the current year.
     */
    private static final int FIRST_BIRTH_YEAR = 1900;

    private final String mEmail;
    private final boolean mNewsletterMode;
    private EditText mEmailField;
    private EditText mPassword;
    private NumberPicker mBirthYear;
    private CheckBox mOptIn;

    /**
     * @param email The email address to start with
     * @param newsletterMode True to sign up for the newsletter only
     */
    public RaveSignUpEmailScene(Activity activity, String email, boolean newsletterMode) {
        super(activity);
        mEmail = email;
        mNewsletterMode = newsletterMode;
    }

    @Override
    public void show() throws RaveException {
        // Refuses before any dialog is built; through showScene, the parent then ends with
        // RESULT_ERROR.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException("The user is already signed in");
        }
        super.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bfsp_sign_up;
    }

    @Override
    protected int getTitleId() {
        return mNewsletterMode ? R.string.bfsp_newsletter_title : R.string.bfsp_sign_up_title;
    }

    @Override
    protected void bindViews(View window) {
        mEmailField = (EditText) window.findViewById(R.id.bfsp_email);
        mPassword = (EditText) window.findViewById(R.id.bfsp_password);
        mBirthYear = (NumberPicker) window.findViewById(R.id.bfsp_birth_year);
        mOptIn = (CheckBox) window.findViewById(R.id.bfsp_opt_in);
        mEmailField.setText(mEmail);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        mBirthYear.setMinValue(FIRST_BIRTH_YEAR);
        mBirthYear.setMaxValue(thisYear);
        // The picker starts at the current year, an age of 0, so the user must change it to pass
        // the age check.
        mBirthYear.setValue(thisYear);
        // Signing up for the newsletter is the opt-in
        mOptIn.setVisibility(mNewsletterMode ? View.GONE : View.VISIBLE);
        window.findViewById(R.id.bfsp_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });
    }

    private void signUp() {
        logUserTap(bfgAuthFlowReporting.HOTSPOT_SIGNUP);
        final String email = mEmailField.getText().toString().trim();
        if (!checkEmail(email, mNewsletterMode ? bfgAuthFlowReporting.SCENE_NWLTR_INV_EMAIL : bfgAuthFlowReporting.SCENE_SIGNUP_INV_EMAIL)) {
            return;
        }
        if (mPassword.length() == 0) {
            logSubsceneShown(bfgAuthFlowReporting.SCENE_SIGNUP_INV_PWD);
            showMessage(getActivity().getString(R.string.bfsp_no_password));
            return;
        }
        // Age is taken as the difference of years alone. A birth year 12 below the current one
        // gives 12, under 13, and is refused, while 13 below passes whatever the birthday.
        if (Calendar.getInstance().get(Calendar.YEAR) - mBirthYear.getValue() < MINIMUM_AGE) {
            logSubsceneShown(mNewsletterMode ? bfgAuthFlowReporting.SCENE_NWLTR_UNDERAGE : bfgAuthFlowReporting.SCENE_SIGNUP_UNDERAGE);
            showMessage(getActivity().getString(R.string.bfsp_underage));
            return;
        }
        showProgress();
        SusiAPI.getInstance().signUp(email, mPassword.getText().toString(), mNewsletterMode || mOptIn.isChecked(), new SignUpListener() {
            @Override
            public void onResponse(SignUpResponse response, SocketTimeoutException exception) {
                // isAnswered returns true only for a non-null response with no error, so
                // response.token is read only in that case.
                if (isAnswered(response != null, response == null ? null : response.error, exception)) {
                    BigFishSignUpData data = new BigFishSignUpData();
                    // Only a user old enough gets here
                    data.passedCoppaCheck = true;
                    keepBigFishToken(response.token, email);
                    // The email lets connect() name a user without a display name, and data goes
                    // on to the complete listener with RESULT_SUCCESSFUL once the SDK login
                    // succeeds.
                    connect(BFIDConnectPlugin.TYPE, email, data);
                }
            }
        });
    }
}
