// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.ui;

/**
 * The progress indicator the SDK shows while it works.
 */
public interface RaveProgress
{
    void dismiss();
}
