/*
 * Shows the signed-in user's profile: the picture loads in the background, the display name can be
 * edited and saved, and the newsletter switch sends each change to the SUSI server at once. A
 * failed newsletter request puts the switch back without sending again, using a flag that the
 * switch's listener checks. Saving ends the scene. Signing out opens a confirm scene over this
 * one, and its success ends this scene too.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.net.SocketTimeoutException;

/**
 * The profile scene: picture, display name, newsletter and sign out
 */
public class RaveAccountInfoScene extends ModalWindowScene
{
    private static final String TAG = RaveAccountInfoScene.class.getSimpleName();
    /**
     * The loader turns this into pixels with the screen density, so at density 2.0 the picture is
     * scaled to 128 by 128.
     */
    private static final int PICTURE_SIZE_DP = 64;

    private EditText mDisplayName;
    private CompoundButton mNewsletter;
    // Set while the newsletter switch is put back after a failed request
    private boolean mRevertingNewsletter;

    public RaveAccountInfoScene(Activity activity) {
        super(activity);
    }

    /**
     * @param xmlFilename The scene file to show; this scene is a plain layout, which needs none
     */
    public void setXmlFilename(String xmlFilename) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bfsp_account_info;
    }

    @Override
    protected int getTitleId() {
        return R.string.bfsp_account_info_title;
    }

    @Override
    protected void bindViews(View window) {
        RaveUser user = MidaLor.getCurrentUser();
        // Without a URL the avatar view keeps whatever its layout shows.
        if (user.getPictureURL() != null) {
            BigFishProfilePictureLoader loader = new BigFishProfilePictureLoader(getActivity(), (ImageView) window.findViewById(R.id.bfsp_avatar));
            loader.setImageSize(PICTURE_SIZE_DP);
            try {
                loader.loadProfilePicture(user.getPictureURL());
            }
            catch (RaveException e) {
                // An invalid URL only logs a warning; the rest of the scene is still bound.
                RaveLog.w(TAG, e.getMessage());
            }
        }
        mDisplayName = (EditText) window.findViewById(R.id.bfsp_display_name);
        mDisplayName.setText(user.getDisplayName());
        mNewsletter = (CompoundButton) window.findViewById(R.id.bfsp_newsletter);
        // Starts from the stored setting, or false when none is stored; it is set before the
        // listener is attached, so this does not send a request.
        mNewsletter.setChecked(bfgSettings.getBoolean("newsletter_subscribed", false));
        mNewsletter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Skips the change that subscribeToNewsletter's own revert makes.
                if (!mRevertingNewsletter) {
                    subscribeToNewsletter(isChecked);
                }
            }
        });
        window.findViewById(R.id.bfsp_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        window.findViewById(R.id.bfsp_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUserTap(bfgAuthFlowReporting.HOTSPOT_LOGOUT);
                // If the sign out scene is closed, this scene stays; if the user signs out,
                // showScene ends this scene with the same success.
                showScene(new RaveSignOutScene(getActivity()), bfgAuthFlowReporting.SCENE_LOGOUT);
            }
        });
    }

    private void subscribeToNewsletter(final boolean subscribe) {
        showProgress();
        SusiAPI.getInstance().subscribeToNewsletter(MidaLor.getCurrentUser().getThirdPartyId(), subscribe, new NewsletterSubscriptionListener() {
            @Override
            public void onResponse(NewsletterSubscriptionResponse response, SocketTimeoutException exception) {
                // On success the new state is recorded through bfgRave; on failure isAnswered has
                // already shown why.
                if (isAnswered(response != null, response == null ? null : response.error, exception)) {
                    bfgRave.sharedInstance().setNewsletterSignedUp(subscribe);
                }
                else {
                    // setChecked calls the change listener at once, so the flag must be set before
                    // it and cleared after, or the revert would send a request of its own.
                    mRevertingNewsletter = true;
                    mNewsletter.setChecked(!subscribe);
                    mRevertingNewsletter = false;
                }
            }
        });
    }

    /**
     * Keeps a changed display name, then ends the scene
     */
    private void save() {
        logUserTap(bfgAuthFlowReporting.HOTSPOT_SAVE);
        String displayName = mDisplayName.getText().toString().trim();
        String currentName = MidaLor.getCurrentUser().getDisplayName();
        // A missing name counts as empty. With no name and a blank field, or a field that differs
        // only by outer spaces, the scene ends without pushing anything.
        if (displayName.equals(currentName == null ? "" : currentName)) {
            complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
            return;
        }
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.displayName = displayName;
        MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                // On failure the scene stays open with the message so the user can try again; only
                // a pushed change ends it.
                if (exception != null) {
                    showMessage(exception.getMessage());
                }
                else {
                    complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
                }
            }
        });
    }
}
