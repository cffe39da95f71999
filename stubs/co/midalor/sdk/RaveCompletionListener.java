// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

/**
 * Called once when an asynchronous SDK operation finishes.
 */
public interface RaveCompletionListener
{
    /**
     * @param exception null on success, otherwise the reason for the failure
     */
    void onComplete(RaveException exception);
}
