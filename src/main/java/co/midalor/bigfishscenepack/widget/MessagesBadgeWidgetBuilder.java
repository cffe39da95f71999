package co.midalor.bigfishscenepack.widget;

/**
 * Builds the view of the "messages-badge-widget" scene tag
 */
public class MessagesBadgeWidgetBuilder
{
}
