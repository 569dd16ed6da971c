package jp.co.valvilio.reward.rewardsdk.api.model;

import android.graphics.Bitmap;

/**
 * A downloaded image with the name it was requested under.
 */
public class BitmapResult {

    /**
     * Both fields are null until set. The name tells a caller which request this image answers.
     */
    private String imageName;
    private Bitmap bitmap;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
