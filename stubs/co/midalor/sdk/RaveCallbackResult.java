// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

/**
 * How a scene ended.
 */
public enum RaveCallbackResult
{
    RESULT_SUCCESSFUL,
    RESULT_CANCELED,
    RESULT_ERROR
}
