package co.midalor.bigfishscenepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a user's profile picture from its URL into an image view, at a given size
 */
public class BigFishProfilePictureLoader
{
    private static final String TAG = BigFishProfilePictureLoader.class.getSimpleName();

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
     *
     * @throws RaveException if the URL is not valid
     */
    public void loadProfilePicture(String url) throws RaveException {
        final URL pictureUrl;
        try {
            pictureUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new RaveException("Invalid profile picture URL: " + url);
        }
        final int sizePx = Math.round(mImageSizeDp * mContext.getResources().getDisplayMetrics().density);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = pictureUrl.openStream()) {
                    Bitmap picture = BitmapFactory.decodeStream(in);
                    if (picture == null) {
                        RaveLog.w(TAG, "Not a picture: " + pictureUrl);
                        return;
                    }
                    final Bitmap scaled = sizePx > 0 ? Bitmap.createScaledBitmap(picture, sizePx, sizePx, true) : picture;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setImageBitmap(scaled);
                        }
                    });
                } catch (IOException e) {
                    RaveLog.w(TAG, "Could not load the profile picture " + pictureUrl + ": " + e);
                }
            }
        }).start();
    }
}
