package jp.co.valvilio.reward.rewardsdk.api.callback;

import jp.co.valvilio.reward.rewardsdk.api.model.BitmapResult;

/**
 * Receives the result of a BitmapDownloadTask.
 */
public interface BitmapCallback {

    /**
     * Called on the main thread with the decoded image.
     *
     * @param result the image and its name
     */
    void downloadBitmapImage(BitmapResult result);

    /**
     * Called when the URL is invalid or the download fails (possibly from the background thread).
     *
     * @param message what failed
     */
    void downloadBitmapImageFailed(String message);
}
