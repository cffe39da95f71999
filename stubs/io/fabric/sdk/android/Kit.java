/*
 * Stand-in for the Fabric SDK's kit type (outside code, not served by a public registry):
 * a part that Fabric starts, here Crashlytics.
 */
package io.fabric.sdk.android;

public interface Kit
{
    /**
     * Called by Fabric.with once the kit is started.
     */
    void onInitialized();
}
