package co.midalor.bigfishscenepack.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.bfglib.R;

/**
 * Builds the view of the "modal-window-widget" scene tag
 */
public class ModalWindowWidgetBuilder
{
    /**
     * @return the modal window: a title, a close button and the content from the given layout
     */
    public static View build(Context context, int contentLayoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View window = inflater.inflate(R.layout.bfsp_modal_window, null);
        inflater.inflate(contentLayoutId, (ViewGroup) window.findViewById(R.id.bfsp_content), true);
        return window;
    }
}
