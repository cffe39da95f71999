/*
 * Shows the consent policies one at a time as dialog fragments in a container. Notifications drive
 * it: the policy list comes either from the "gdpr_show_policies" setting at creation or from the
 * gdpr_show_policies notification's bundle. Each accept or decline notification advances
 * mPolicyIndex to the next policy. The index survives configuration changes through the
 * saved-state bundle. onDestroy drops the stored list only when the activity is really closing,
 * and it reports the destruction to bfgGdprManager.
 */
package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgSettings;

import java.util.Vector;

/**
 * Activity that bfgGdprManager starts to show a progress spinner and then the consent policy
 * dialogs, one after another. After the last one it posts gdpr_policies_completed; the manager
 * then closes it through gdpr_finish_dialog.
 */
public class bfgGdprDialogHost extends bfgActivity {
    private static final String SAVESTATE_POLICY_INDEX = "SaveState_PolicyIndex";

    /**
     * Null until the policies are known. Until then the progress spinner stays up and answers are
     * not expected.
     */
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mPolicies;
    private int mPolicyIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_dialog_host);

        // Observers are registered before the settings are read, so policies or a finish request
        // posted after this point still reach the host.
        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_policies", "gdpr_show_policies", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_finish_dialog", "gdpr_finish_dialog", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_answered", bfgGdprPolicyDialog.POLICY_ACCEPTED_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_answered", bfgGdprPolicyDialog.POLICY_DECLINED_NOTIFICATION, null);

        Object policies = bfgSettings.get("gdpr_show_policies");

        // A finish request stored before the host started closes it at once, even when policies
        // are also stored.
        if (bfgSettings.getBoolean("gdpr_finish_dialog", false)) {
            finish();
        } else if (policies instanceof Vector) {
            // With neither a finish request nor a stored Vector, nothing is shown here, and the
            // host waits for on_show_policies.
            mPolicies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) policies;

            // After a configuration change the fragment manager puts the current dialog back.
            if (savedInstanceState != null) {
                // The restored index makes the next answer advance from the policy that was on
                // screen, not from the first.
                mPolicyIndex = savedInstanceState.getInt(SAVESTATE_POLICY_INDEX);
                findViewById(R.id.gdpr_progress).setVisibility(View.GONE);
            } else {
                showPolicy();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVESTATE_POLICY_INDEX, mPolicyIndex);
    }

    /**
     * The policies arrive while the progress spinner shows.
     */
    public void on_show_policies(@NonNull NSNotification notification) {
        // The notification is ignored once policies are known, whether from settings or an earlier
        // post, so a repeated post does not restart from the first policy.
        if (mPolicies == null) {
            mPolicies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) ((Bundle) notification.getObject()).getSerializable("gdpr_dialog_configs");
            mPolicyIndex = 0;
            showPolicy();
        }
    }

    public void on_policy_answered(@NonNull NSNotification notification) {
        // Accepting and declining both advance. With three policies, the answers move the index 0
        // to 1 to 2, and the third answer makes it 3, which posts completion. The host stays open
        // until gdpr_finish_dialog arrives.
        mPolicyIndex++;

        if (mPolicyIndex < mPolicies.size()) {
            showPolicy();
        } else {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_policies_completed", null), 0);
        }
    }

    public void on_finish_dialog(@Nullable NSNotification notification) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Back is blocked: each policy must be answered.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        NSNotificationCenter.defaultCenter().removeObserver(this);

        // The policies are forgotten once the host is gone, so the next host starts with the
        // spinner.
        if (!isChangingConfigurations()) {
            bfgSettings.set("gdpr_show_policies", null);
        }

        // Reports whether the activity is only being recreated, so the manager can treat a
        // rotation differently from a real close.
        bfgGdprManager.onDialogHostDestroyed(isChangingConfigurations());
        super.onDestroy();
    }

    private void showPolicy() {
        int count = mPolicies.size();
        Bundle args = new Bundle();
        // The number label is set only when there is more than one policy. At index 1 of 3 the
        // format gets 2 and 3; with a single policy the argument is null.
        args.putString(bfgGdprPolicyDialog.DIALOG_NUM_ARG, count > 1 ? getString(R.string.gdpr_dialog_number_format, mPolicyIndex + 1, count) : null);
        args.putSerializable(bfgGdprPolicyDialog.DIALOG_CONFIG_ARG, mPolicies.get(mPolicyIndex));

        bfgGdprPolicyDialog dialog = new bfgGdprPolicyDialog();
        dialog.setArguments(args);
        // replace keeps at most one dialog in the container. commitAllowingStateLoss lets the
        // transaction run even when a notification arrives after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_dialog_host_container, dialog).commitAllowingStateLoss();
        findViewById(R.id.gdpr_progress).setVisibility(View.GONE);
    }
}
