package jp.co.valvilio.reward.rewardsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import jp.co.valvilio.reward.rewardsdk.R;

/**
 * An image kept in the code as a Base64 PNG, turned into a drawable when a view needs it.
 */
public class Base64Drawable {

    private final String base64Png;

    public Base64Drawable(final String base64Png) {
        this.base64Png = base64Png;
    }

    /**
     * Decodes the PNG at the context's density. Data that does not decode gives a plain grey
     * placeholder, so the view showing it is not left with nothing to draw.
     *
     * @param context Context whose resources set the density
     * @return the image, or the placeholder
     */
    public Drawable toDrawable(final Context context) {
        final byte[] bytes = Base64.decode(base64Png, Base64.DEFAULT);
        Bitmap bitmap;
        try {
            // The bitmap is decoded at its own pixel size. Scaling for the screen comes from the
            // resources given to BitmapDrawable.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (final RuntimeException ex) {
            // BitmapFactory returns null for damaged data, but a decoder may also throw for it.
            bitmap = null;
        }
        if (bitmap == null) {
            return context.getResources().getDrawable(R.drawable.reward_image_placeholder,
                    context.getTheme());
        }
        // Passing the resources sets the drawable's density to the screen's, so the image is
        // scaled like other resources.
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
