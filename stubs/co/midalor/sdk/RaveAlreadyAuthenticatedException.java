// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

/**
 * Thrown where an action needs a user who is not yet authenticated.
 */
public class RaveAlreadyAuthenticatedException extends RaveException
{
    public RaveAlreadyAuthenticatedException(String message) {
        super(message);
    }
}
