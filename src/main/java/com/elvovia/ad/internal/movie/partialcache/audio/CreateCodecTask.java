/*
 * Creates, configures and starts the audio MediaCodec for the MIME type in format, storing it in
 * the state. A failure to create reports a create error, and a failure to configure or start
 * releases the codec, clears it and reports a configure error. Only success sets prepared and runs
 * onCreated.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;
import com.elvovia.ad.internal.handler.HandlerTask;

import java.io.IOException;

public final class CreateCodecTask implements HandlerTask {
    final AudioDecoder decoder;
    final MediaFormat format;
    final HandlerTask errorTask;
    final Runnable onCreated;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        try {
            audioDecoderState.codec = MediaCodec.createDecoderByType(this.format.getString(MediaFormat.KEY_MIME));
        }
        catch (IOException ex) {
            this.errorTask.execute(new ErrorCodeException(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for audio", ex));
            return;
        }
        try {
            // Configured with no surface, no crypto and no flags, as a plain decoder.
            audioDecoderState.codec.configure(this.format, null, null, 0);
            audioDecoderState.codec.start();
        }
        catch (Exception ex2) {
            // The codec is released and cleared, so later tasks see no codec and skip their work.
            audioDecoderState.codec.release();
            audioDecoderState.codec = null;
            this.errorTask.execute(new ErrorCodeException(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure AudioDecoder",  ex2));
            return;
        }
        audioDecoderState.prepared = true;
        this.onCreated.run();
    }

    public CreateCodecTask(final AudioDecoder decoder, final MediaFormat format, final HandlerTask errorTask, final Runnable onCreated) {
        this.decoder = decoder;
        this.format = format;
        this.errorTask = errorTask;
        this.onCreated = onCreated;
    }
}
