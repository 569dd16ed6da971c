package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;
import com.elvovia.ad.internal.handler.HandlerTask;

import java.io.IOException;

// create a video decoder instance.
public final class VideoDecoder$1 implements HandlerTask {
    final VideoDecoder decoder;
    final MediaFormat format;
    final HandlerTask errorCallback;
    final Surface surface;
    final Runnable onSuccess;

    public VideoDecoder$1(VideoDecoder decoder, MediaFormat format, HandlerTask errorCallback, Surface surface, Runnable onSuccess) {
        this.decoder = decoder;
        this.format = format;
        this.errorCallback = errorCallback;
        this.surface = surface;
        this.onSuccess = onSuccess;
    }


    @Override
    public final void execute(Object arg) {
        DecoderState state = (DecoderState)arg;
        try {
            // Any decoder left in state.codec is overwritten here without being released.
            state.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            errorCallback.execute(
                    new ErrorCodeException(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for video", e));
            return;
        }
        try {
            // Decoded output goes to the surface, so frames appear when their buffers are released
            // with render true.
            state.codec.configure(format, surface, null, 0);
            state.codec.start();
        } catch (Exception e) {
            state.codec.release();
            state.codec = null;
            errorCallback.execute(new ErrorCodeException(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure VideoDecoder " + surface, e));
            return;
        }
        // Runs only after the codec has been created, configured and started.
        onSuccess.run();
    }
}
