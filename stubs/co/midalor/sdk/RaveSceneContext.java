// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

/**
 * A scene shown by the SDK's scene view manager.
 */
public interface RaveSceneContext
{
}
