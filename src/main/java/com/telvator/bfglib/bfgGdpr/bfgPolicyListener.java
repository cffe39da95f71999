package com.telvator.bfglib.bfgGdpr;

/**
 * Receives consent policy events. bfgGdprManager calls both methods on the UI thread.
 */
public interface bfgPolicyListener {
    /**
     * Called before the consent policies are put on screen.
     */
    void willShowPolicies();

    /**
     * Called once the consent check has ended, whether the policies were shown or not.
     */
    void onPoliciesCompleted();
}
