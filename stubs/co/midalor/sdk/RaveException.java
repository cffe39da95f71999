// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

/**
 * The error type of the sign-in SDK.
 */
public class RaveException extends Exception
{
    public RaveException(String message) {
        super(message);
    }
}
