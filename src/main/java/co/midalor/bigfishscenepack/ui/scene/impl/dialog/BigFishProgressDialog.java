package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.content.Context;

/**
 * The progress indicator shown while the scene pack works
 */
public class BigFishProgressDialog
{
    /**
     * Sets up the progress indicator before any scene is shown
     */
    public static void initializeProgressDialog(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Builds the view of the "progress-widget" scene tag
     */
    public static class Builder
    {
    }
}
