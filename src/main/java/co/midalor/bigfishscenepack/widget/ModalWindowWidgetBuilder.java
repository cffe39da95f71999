package co.midalor.bigfishscenepack.widget;

/**
 * Builds the view of the "modal-window-widget" scene tag
 */
public class ModalWindowWidgetBuilder
{
}
