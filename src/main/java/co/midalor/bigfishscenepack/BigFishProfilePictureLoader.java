package co.midalor.bigfishscenepack;

import android.content.Context;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;

/**
 * Loads a user's profile picture from its URL into an image view, at a given size
 */
public class BigFishProfilePictureLoader
{
    private final Context mContext;
    private final ImageView mImageView;
    private int mImageSizeDp;

    public BigFishProfilePictureLoader(Context context, ImageView imageView) {
        mContext = context;
        mImageView = imageView;
    }

    /**
     * @param sizeDp The width and height of the picture, in dp
     */
    public void setImageSize(int sizeDp) {
        mImageSizeDp = sizeDp;
    }

    /**
     * Fetches the picture in the background and shows it in the image view. The view keeps what it
     * shows if the fetch fails.
     */
    public void loadProfilePicture(String url) throws RaveException {
        throw new UnsupportedOperationException("not written yet");
    }
}
