// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.xmlscene.util;

/**
 * Layout modes of the SDK's scenes.
 */
public class XMLSceneUtils
{
    public enum TextViewMode
    {
        NOPADDING
    }

    public enum ScaleMode
    {
        FIXED
    }

    public static TextViewMode textViewMode;
    public static ScaleMode scaleMode;
}
