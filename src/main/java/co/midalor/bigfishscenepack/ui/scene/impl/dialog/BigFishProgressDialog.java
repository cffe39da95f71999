package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.content.Context;

/**
 * The progress indicator shown while the scene pack works
 */
public class BigFishProgressDialog
{
    private static Context sContext;

    /**
     * Sets up the progress indicator before any scene is shown: keeps the application context the
     * indicator's resources are read with.
     */
    public static void initializeProgressDialog(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Builds the view of the "progress-widget" scene tag
     */
    public static class Builder
    {
    }
}
