package co.midalor.bigfishscenepack.widget;

/**
 * Builds the view of the "switch" scene tag
 */
public class SwitchWidgetBuilder
{
}
