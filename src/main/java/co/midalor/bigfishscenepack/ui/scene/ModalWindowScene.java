package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.bigfishscenepack.widget.ModalWindowWidgetBuilder;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.SceneContextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

import java.net.SocketTimeoutException;

/**
 * Base of the scene pack's scenes: a modal window shown over an activity. Closing it, or pressing
 * back, ends the scene as cancelled. The complete listener is called once when the scene ends.
 */
public abstract class ModalWindowScene implements RaveSceneContext
{
    private final Activity mActivity;
    protected BigFishSceneCompleteListener mSceneCompleteListener;
    protected bfgAuthFlowReporting mAuthFlowReporting;
    private Dialog mDialog;
    private Dialog mProgress;
    private boolean mCompleted;

    // What the SDK's scene view manager keeps while this scene shows
    private final SceneContextView mSceneView = new SceneContextView() {
        @Override
        public RaveSceneContext getSceneContext() {
            return ModalWindowScene.this;
        }
    };

    public ModalWindowScene(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setSceneCompleteListener(BigFishSceneCompleteListener listener) {
        mSceneCompleteListener = listener;
    }

    /**
     * @param authFlowReporting Records the scenes shown and the hotspots tapped in this flow
     */
    public void setAuthFlowReporting(bfgAuthFlowReporting authFlowReporting) {
        mAuthFlowReporting = authFlowReporting;
    }

    /**
     * @return the layout of the scene's content
     */
    protected abstract int getLayoutId();

    /**
     * @return the scene's title
     */
    protected abstract int getTitleId();

    /**
     * Fills in the scene's views and sets their actions
     */
    protected abstract void bindViews(View window);

    /**
     * Shows the scene over its activity
     */
    public void show() throws RaveException {
        if (mActivity == null) {
            throw new RaveException("There is no activity to show the scene over");
        }
        mDialog = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        View window = ModalWindowWidgetBuilder.build(mActivity, getLayoutId());
        ((TextView) window.findViewById(R.id.bfsp_title)).setText(getTitleId());
        window.findViewById(R.id.bfsp_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUserTap(bfgAuthFlowReporting.HOTSPOT_X_CLOSE);
                mDialog.cancel();
            }
        });
        mDialog.setContentView(window);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(RaveCallbackResult.RESULT_CANCELED, null, null);
            }
        });
        bindViews(window);
        MidaLor.getManager().getSceneViewManager().addView(mSceneView);
        mDialog.show();
    }

    /**
     * Shows an error inside the scene, with the text found under the given string key
     */
    public void showErrorAlertDialog(String key) {
        showMessage(RaveAssetsContext.getInstance().getString(mActivity, key));
    }

    /**
     * Shows a message over the scene
     */
    protected void showMessage(CharSequence message) {
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(RaveAssetsContext.getInstance().getString(mActivity, "Ok"), null)
                .show();
    }

    /**
     * Ends the scene: closes it and tells the complete listener, the first time only
     */
    protected void complete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
        if (mCompleted) {
            return;
        }
        mCompleted = true;
        hideProgress();
        MidaLor.getManager().getSceneViewManager().removeView(mSceneView);
        mDialog.dismiss();
        if (mSceneCompleteListener != null) {
            mSceneCompleteListener.onSceneComplete(result, data, exception);
        }
    }

    /**
     * Shows another scene of this flow over this one; it ends this one too, unless it is closed
     */
    protected void showScene(ModalWindowScene scene, String sceneName) {
        scene.setAuthFlowReporting(mAuthFlowReporting);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                if (result == RaveCallbackResult.RESULT_CANCELED) {
                    selectPriorScene();
                }
                else {
                    complete(result, data, exception);
                }
            }
        });
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.logSceneShown(sceneName);
        }
        try {
            scene.show();
        }
        catch (RaveException e) {
            complete(RaveCallbackResult.RESULT_ERROR, null, e);
        }
    }

    /**
     * Back in this scene after another one was closed
     */
    protected void selectPriorScene() {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.selectPriorScene();
        }
    }

    protected void logUserTap(String hotspot) {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.logUserTap(hotspot);
        }
    }

    protected void logSubsceneShown(String subsceneName) {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.logSubsceneShown(subsceneName);
        }
    }

    protected void showProgress() {
        mProgress = new BigFishProgressDialog(mActivity);
        mProgress.show();
    }

    protected void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * @return true for a valid address; otherwise says so and logs the given subscene
     */
    protected boolean checkEmail(String email, String invalidSubsceneName) {
        if (BFIDConnectPlugin.isValidEmail(email)) {
            return true;
        }
        logSubsceneShown(invalidSubsceneName);
        showMessage(mActivity.getString(R.string.bfsp_invalid_email));
        return false;
    }

    /**
     * Ends a request to the account server: shows why it failed, if it did, which is the server's
     * error, a timeout, or no readable answer.
     *
     * @return true if the server answered with no error
     */
    protected boolean isAnswered(boolean answered, String error, SocketTimeoutException timeout) {
        hideProgress();
        if (timeout != null) {
            showErrorAlertDialog(timeout.getMessage());
        }
        else if (!answered) {
            showMessage(mActivity.getString(R.string.bfsp_request_failed));
        }
        else if (error != null) {
            showMessage(error);
        }
        return answered && error == null;
    }

    /**
     * @return the registered connect plugin with the key, or null
     */
    protected static RaveConnectPlugin findPlugin(String keyName) {
        for (RaveConnectPlugin plugin : MidaLor.authenticationManager.getConnectPlugins()) {
            if (plugin.getKeyName().equals(keyName)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Keeps the BigFish token and the email that it was given for
     */
    protected static void keepBigFishToken(String token, String email) {
        ((BFIDConnectPlugin) findPlugin(BFIDConnectPlugin.TYPE)).cacheToken(token);
        BFIDConnectPlugin.setLastUsedEmailAddress(email);
    }

    /**
     * Logs in to the SDK with the plugin and ends the scene with the result. A user signed in with
     * an email and no display name is named after the email.
     */
    protected void connect(String pluginKeyName, final String email, final BigFishSignUpData data) {
        showProgress();
        RaveAuthentication.connectTo(pluginKeyName, null, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                hideProgress();
                if (exception != null) {
                    showMessage(exception.getMessage());
                    complete(RaveCallbackResult.RESULT_ERROR, null, exception);
                    return;
                }
                if (email != null && TextUtils.isEmpty(MidaLor.getCurrentUser().getDisplayName())) {
                    RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
                    changes.displayName = BigFishScenePack.getDisplayNameFromEmail(email);
                    MidaLor.usersManager.pushUserChanges(changes, null);
                }
                complete(RaveCallbackResult.RESULT_SUCCESSFUL, data, null);
            }
        });
    }
}
