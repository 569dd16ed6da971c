/*
 * Takes one decoded buffer from the codec per run, writes it to the AudioTrack, then posts itself
 * again through drainInput so input is fed before each new pass. The loop ends when the codec is
 * gone, when no track exists and skipIfNoTrack is set, or when playback finishes and the track and
 * codec are released.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;

import com.elvovia.ad.internal.handler.HandlerTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class DrainOutputTask implements HandlerTask {
    final AudioDecoder decoder;
    final boolean skipIfNoTrack;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        if (audioDecoderState.codec == null) {
            return;
        }
        boolean trackRestarted;
        if (audioDecoderState.audioTrack == null) {
            // After a track has been made, the loop runs with skipIfNoTrack set, so a track
            // released elsewhere, for example by flush, ends the loop instead of being created
            // again.
            if (this.skipIfNoTrack) {
                return;
            }
            AudioDecoder.restartAudioTrack(audioDecoderState);
            trackRestarted = true;
        }
        else {
            trackRestarted = false;
        }
        final HandlerTask releaseTask = new HandlerTask() {
            @Override
            public final void execute(final Object o) {
                final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
                AudioDecoder.releaseAudioTrack(audioDecoderState);
                AudioDecoder.stopCodec(audioDecoderState);
            }
        };
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A timeout of 0 keeps the handler thread from blocking when no output is ready.
        final int dequeueOutputBuffer = audioDecoderState.codec.dequeueOutputBuffer(bufferInfo, 0L);
        if (dequeueOutputBuffer >= 0) {
            if (audioDecoderState.audioTrack != null) {
                // An output buffer with no data ends playback by releasing the track and stopping
                // the codec.
                if (bufferInfo.size <= 0) {
                    releaseTask.execute(audioDecoderState);
                    return;
                }
                final ByteBuffer byteBuffer = audioDecoderState.codec.getOutputBuffers()[dequeueOutputBuffer];
                ((Buffer) byteBuffer).position(bufferInfo.offset);
                final byte[] array = new byte[bufferInfo.size];
                byteBuffer.get(array, 0, bufferInfo.size);
                audioDecoderState.audioTrack.write(array, 0, bufferInfo.size);
                audioDecoderState.codec.releaseOutputBuffer(dequeueOutputBuffer, false);
            }
        }
        else if (dequeueOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output now. Playback is done only if the end-of-stream sample will never reach
            // the codec (skipped or flushed away); once fed, its empty output buffer ends it.
            if (audioDecoderState.endOfStream && audioDecoderState.queue.isEmpty() && !audioDecoderState.endOfStreamFed) {
                releaseTask.execute(audioDecoderState);
                return;
            }
        }
        else if (dequeueOutputBuffer != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // A format change makes a new track that matches the new output format.
            AudioDecoder.restartAudioTrack(audioDecoderState);
            trackRestarted = true;
        }
        final boolean restarted = trackRestarted;
        this.decoder.postTask(new HandlerTask() {
            @Override
            public final void execute(final Object o) {
                AudioDecoder.drainOutput(decoder, skipIfNoTrack || restarted);
            }
        });
    }

    DrainOutputTask(final AudioDecoder decoder, final boolean skipIfNoTrack) {
        this.decoder = decoder;
        this.skipIfNoTrack = skipIfNoTrack;
    }
}
