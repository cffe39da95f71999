// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.ui;

import co.midalor.sdk.RaveSceneContext;

/**
 * A view shown by the scene view manager, with the scene it belongs to.
 */
public interface SceneContextView
{
    RaveSceneContext getSceneContext();
}
