/*
 * Stand-in for the Fabric SDK's initialisation callback (outside code, not served by a public
 * registry).
 */
package io.fabric.sdk.android;

public interface InitializationCallback<T>
{
    void success(T fabric);

    void failure(Exception exception);
}
