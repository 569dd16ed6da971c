/*
 * Decodes audio samples from a SampleSource with MediaCodec and plays the PCM output through an
 * AudioTrack. Work runs as tasks posted to this handler, each receiving the shared
 * AudioDecoderState. Samples are buffered in the state's queue until it spans maxBufferUs or holds
 * the end of stream. drainInput feeds queued samples into the codec's input buffers and then runs
 * a follow-up task, and DrainOutputTask uses it to repeat itself. Two callbacks wait on the queue:
 * pendingCallback runs once the queue head reaches pendingTarget, and pendingOnDrained runs once
 * the queue is full.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.handler.HandlerTask;
import com.elvovia.ad.internal.handler.StatefulHandler;
import com.elvovia.ad.internal.movie.partialcache.Sample;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioDecoder extends StatefulHandler<AudioDecoderState> {
    static final String TAG;

    final SampleSource source;

    /**
     * Flushing discards the input already in the codec, so a fed end-of-stream sample is lost and
     * endOfStreamFed is reset; endOfStream itself is kept.
     */
    static void flushCodec(final boolean clearQueue, final AudioDecoderState audioDecoderState) {
        if (audioDecoderState.codec != null) {
            audioDecoderState.codec.flush();
            audioDecoderState.endOfStreamFed = false;
            if (clearQueue) {
                audioDecoderState.queue.clear();
            }
        }
    }

    static void stopCodec(final AudioDecoderState audioDecoderState) {
        if (audioDecoderState.codec != null) {
            audioDecoderState.codec.stop();
            audioDecoderState.codec.release();
            audioDecoderState.codec = null;
        }
    }

    static void drainOutput(final AudioDecoder audioDecoder, final boolean skipIfNoTrack) {
        audioDecoder.drainInput(new DrainOutputTask(audioDecoder, skipIfNoTrack));
    }

    /**
     * Needs a non-null codec, since it reads the codec's output format; any existing track is
     * released first.
     */
    static void restartAudioTrack(final AudioDecoderState audioDecoderState) {
        releaseAudioTrack(audioDecoderState);
        final MediaFormat outputFormat = audioDecoderState.codec.getOutputFormat();
        int encoding;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            encoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
        }
        else {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        final int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelMask;
        // Two channels give stereo, and every other count, including more than two, gives mono.
        if (channelCount != 1 && channelCount == 2) {
            channelMask = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else {
            channelMask = AudioFormat.CHANNEL_OUT_MONO;
        }
        final int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Uses the minimum buffer size for the format, and starts playback at once so data written
        // later plays as it arrives.
        audioDecoderState.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding, AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding), AudioTrack.MODE_STREAM);
        audioDecoderState.audioTrack.play();
    }

    /**
     * Does nothing unless a pending start is registered; the callback runs once a sample at or
     * after pendingTarget, or the end of stream, is at the queue head.
     */
    static void drainPending(final AudioDecoder audioDecoder, final AudioDecoderState audioDecoderState) {
        if (audioDecoderState.pendingCallback == null) {
            return;
        }
        // Example: with pendingTarget 5000 and queued timestamps 1000, 3000 and 6000, the first
        // two are dropped and the callback runs with 6000 at the head.
        while (!audioDecoderState.queue.isEmpty()) {
            final Sample sample = audioDecoderState.queue.peekFirst();
            if (sample.endOfStream || sample.timestamp >= audioDecoderState.pendingTarget) {
                audioDecoder.finishPending(audioDecoderState);
                return;
            }
            audioDecoderState.queue.pollFirst();
        }
        Sample sample;
        // With the queue empty, source samples before the target are dropped; if the source runs
        // dry first, the callback stays registered for a later attempt.
        do {
            sample = audioDecoder.source.poll();
            if (sample == null) {
                return;
            }
        } while (!sample.endOfStream && sample.timestamp < audioDecoderState.pendingTarget);
        enqueue(audioDecoderState, sample);
        audioDecoder.finishPending(audioDecoderState);
    }

    static void runPendingOnDrained(final AudioDecoderState audioDecoderState) {
        // Cleared before it runs, so it runs once, and a callback that registers a new one is not
        // overwritten.
        if (audioDecoderState.pendingOnDrained == null || !audioDecoderState.isFull()) {
            return;
        }
        final Runnable pendingOnDrained = audioDecoderState.pendingOnDrained;
        audioDecoderState.pendingOnDrained = null;
        pendingOnDrained.run();
    }

    public AudioDecoder(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler, final long maxBufferUs, final SampleSource source) {
        super("com.elvovia.ad.MediaCodecAudio", new AudioDecoderState(maxBufferUs), uncaughtExceptionHandler);
        this.source = source;
    }

    private static void enqueue(final AudioDecoderState audioDecoderState, final Sample sample) {
        audioDecoderState.queue.addLast(sample);
        if (sample.endOfStream) {
            audioDecoderState.endOfStream = true;
        }
    }

    final void fillQueue(final AudioDecoderState audioDecoderState) {
        // Stops when the queue is full or the source has no sample ready.
        while (!audioDecoderState.isFull()) {
            final Sample sample = this.source.poll();
            if (sample == null) {
                break;
            }
            enqueue(audioDecoderState, sample);
        }
    }

    /**
     * Called only after drainPending checks that pendingCallback is set; the queue is refilled
     * before the callback runs.
     */
    final void finishPending(final AudioDecoderState audioDecoderState) {
        this.fillQueue(audioDecoderState);
        final Runnable pendingCallback = audioDecoderState.pendingCallback;
        audioDecoderState.pendingCallback = null;
        pendingCallback.run();
    }

    static {
        TAG = "com.elvovia.ad.internal.movie.partialcache.audio.a";
    }

    static void releaseAudioTrack(final AudioDecoderState audioDecoderState) {
        if (audioDecoderState.audioTrack != null) {
            audioDecoderState.audioTrack.stop();
            audioDecoderState.audioTrack.release();
            audioDecoderState.audioTrack = null;
        }
    }

    /**
     * Releases the track and flushes the codec but keeps queued samples; a later drain started
     * without skipIfNoTrack creates a new track.
     */
    public final void flush(final Runnable runnable) {
        this.post(new HandlerTask() {
            @Override
            public final void execute(final Object o) {
                final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
                releaseAudioTrack(audioDecoderState);
                flushCodec(false, audioDecoderState);
                runnable.run();
            }
        });
    }

    /**
     * Keeps the current track; only the codec is flushed, and the queue too when clearQueue is
     * set.
     */
    public final void flushAndClear(final boolean clearQueue, final Runnable runnable) {
        this.postTask(new HandlerTask() {
            @Override
            public final void execute(final Object o) {
                flushCodec(clearQueue, (AudioDecoderState)o);
                runnable.run();
            }
        });
    }

    public final void drainInput(final HandlerTask<AudioDecoderState> task) {
        this.postTask(new HandlerTask() {
            @Override
            public final void execute(final Object o) {
                final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
                if (audioDecoderState.codec != null) {
                    AudioDecoder.this.fillQueue(audioDecoderState);
                    while (!audioDecoderState.queue.isEmpty()) {
                        // A timeout of 0 makes this non-blocking; samples that find no free input
                        // buffer stay queued for the next call.
                        final int dequeueInputBuffer = audioDecoderState.codec.dequeueInputBuffer(0L);
                        if (dequeueInputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        }
                        final Sample sample = audioDecoderState.queue.pollFirst();
                        final ByteBuffer byteBuffer = audioDecoderState.codec.getInputBuffers()[dequeueInputBuffer];
                        ((Buffer) byteBuffer).rewind();
                        byteBuffer.put(sample.data, sample.offset, sample.size);
                        ((Buffer) byteBuffer).rewind();
                        // The sample's flags go with it, so an end-of-stream sample reaches the
                        // codec as end of stream.
                        audioDecoderState.codec.queueInputBuffer(dequeueInputBuffer, 0, sample.size, sample.timestamp, sample.flags);
                        if (sample.endOfStream) {
                            audioDecoderState.endOfStreamFed = true;
                        }
                    }
                }
                // The follow-up task runs even when no codec exists.
                task.execute(audioDecoderState);
            }
        });
    }
}
