package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The progress indicator shown while the scene pack works
 */
public class BigFishProgressDialog extends Dialog
{
    /**
     * A spinner over the given activity, which the user cannot close
     */
    public BigFishProgressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(false);
        setContentView(Builder.build(context));
    }

    /**
     * Sets up the progress indicator before any scene is shown; the indicator needs nothing set up.
     */
    public static void initializeProgressDialog(Context context) {
    }

    /**
     * Builds the view of the "progress-widget" scene tag
     */
    public static class Builder
    {
        public static View build(Context context) {
            return new ProgressBar(context);
        }
    }
}
