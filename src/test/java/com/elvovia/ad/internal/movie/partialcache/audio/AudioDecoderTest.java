/*
 * Exercises AudioDecoder's tasks on its decoder thread using Robolectric's shadow MediaCodec and
 * AudioTrack. Samples are supplied through a queue the decoder polls. PCM written to any
 * AudioTrack is captured by a static listener, together with the track's format. The on helper
 * posts a function behind all earlier tasks and blocks for its result, so it is both an ordering
 * barrier and a way to read decoder state on the decoder's own thread. The tests cover codec
 * creation and configure failure, playing to end-of-stream, a held start, filling and skipping the
 * sample queue, and flush and stop.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;
import com.elvovia.ad.internal.movie.partialcache.Sample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    private static final String AAC = "audio/mp4a-latm";
    /**
     * The test adds samples here before posting tasks that pull; source::poll yields null whenever
     * nothing is queued.
     */
    private final ConcurrentLinkedQueue<Sample> source = new ConcurrentLinkedQueue<>();
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private AudioFormat trackFormat;
    /**
     * Runs on the thread writing audio, while asserts read from the test thread, so both sides
     * lock on pcm.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
        synchronized (pcm) {
            pcm.write(data, 0, data.length);
            trackFormat = format;
        }
    };
    private final AudioDecoder decoder = new AudioDecoder(null, 100_000, source::poll);

    @Before
    public void setUp() {
        // The listener is registered statically on ShadowAudioTrack, so it is removed after each
        // test to keep captures apart.
        ShadowAudioTrack.addAudioDataListener(pcmListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(pcmListener);
    }

    /** Runs f on the decoder thread after every task posted before, and returns its result. */
    private <R> R on(Function<AudioDecoderState, R> f) throws Exception {
        CompletableFuture<R> result = new CompletableFuture<>();
        // The function runs inside the posted task, on the decoder thread, after every task posted
        // earlier.
        decoder.post(s -> result.complete(f.apply(s)));
        return result.get(5, SECONDS);
    }

    private void await(Function<AudioDecoderState, Boolean> condition) throws Exception {
        RewardTestSupport.await(() -> on(condition));
    }

    private static Sample sample(long timeUs, int flags, byte... data) {
        return new Sample(data, 0, data.length, timeUs, flags);
    }

    private Object createCodec(String mime, int channels) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The result is the error passed to the failure callback, or "created" from the success
        // callback; callers cast to tell them apart.
        decoder.post(new CreateCodecTask(decoder, MediaFormat.createAudioFormat(mime, 44100, channels),
                result::complete, () -> result.complete("created")));
        return result.get(5, SECONDS);
    }

    private List<Long> queuedTimes() throws Exception {
        return on(s -> {
            List<Long> times = new ArrayList<>();
            for (Sample sample : s.queue) times.add(sample.timestamp);
            return times;
        });
    }

    @Test
    public void createsCodecOrReportsConfigureFailure() throws Exception {
        // A decoder whose configure step always throws, standing for a format the device cannot
        // take.
        ShadowMediaCodec.addDecoder("audio/bad", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {}

            @Override
            public void onConfigured(MediaFormat format, Surface s, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("unsupported profile");
            }
        }));
        ErrorCodeException error = (ErrorCodeException) createCodec("audio/bad", 2);
        assertEquals(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, error.errorCode);
        // The failed codec is released, not left for the other tasks
        assertTrue(on(s -> !s.prepared && s.codec == null));

        assertEquals("created", createCodec(AAC, 2));
        assertTrue(on(s -> s.prepared && s.codec != null));
    }

    @Test
    public void decodedPcmIsWrittenToAudioTrackUntilEndOfStream() throws Exception {
        createCodec(AAC, 2);
        // Two data samples then an empty end-of-stream sample; the PCM check below expects 1..5 in
        // order.
        source.add(sample(0, 0, (byte) 1, (byte) 2, (byte) 3));
        source.add(sample(20_000, 0, (byte) 4, (byte) 5));
        source.add(sample(40_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        // No track exists yet, so this task starts the output drain that creates one.
        decoder.post(new DrainOutputIfNoTrackTask(decoder));
        // The empty end-of-stream output tears down both track and codec.
        await(s -> s.codec == null);
        assertNull(on(s -> s.audioTrack));
        synchronized (pcm) {
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, pcm.toByteArray());
            // The track takes the codec format: 44100 Hz and two channels, giving stereo.
            assertEquals(44100, trackFormat.getSampleRate());
            assertEquals(AudioFormat.CHANNEL_OUT_STEREO, trackFormat.getChannelMask());
        }
    }

    @Test
    public void samplesQueuedWithEndOfStreamArePlayedBeforeTeardown() throws Exception {
        createCodec(AAC, 2);
        // Takes the codec's format-change answer directly, before any sample is queued.
        on(s -> s.codec.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 0)); // the format change
        source.add(sample(0, 0, (byte) 1, (byte) 2));
        source.add(sample(20_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        // ResumeTask pulls both samples, end-of-stream included, into the codec.
        decoder.post(new ResumeTask(decoder));
        // The final sample is in, but the codec has no output yet, as a real one still decoding
        decoder.post(new DrainOutputTask(decoder, false));
        await(s -> s.codec == null);
        synchronized (pcm) {
            // The data sample queued with end-of-stream was written to the track before teardown.
            assertArrayEquals(new byte[]{1, 2}, pcm.toByteArray());
        }
    }

    @Test
    public void pendingStartWaitsForTargetSampleUntilResumed() throws Exception {
        AtomicInteger started = new AtomicInteger();
        // Without a codec the start is not held.
        decoder.post(new PendingStartTask(decoder, started::incrementAndGet, 40_000));
        // Runs at once with no codec, so started is 1.
        assertEquals(1, (int) on(s -> started.get()));

        createCodec(AAC, 2);
        source.add(sample(0, 0, (byte) 1));
        source.add(sample(20_000, 0, (byte) 2));
        // With a codec and samples only up to 20000, the start for 40000 is held, so started stays
        // 1.
        decoder.post(new PendingStartTask(decoder, started::incrementAndGet, 40_000));
        assertEquals(1, (int) on(s -> started.get()));

        source.add(sample(40_000, 0, (byte) 3));
        source.add(sample(60_000, 0, (byte) 4));
        decoder.post(new ResumeTask(decoder));
        // The resume pulls 40000, which meets the target, so the held start runs. Samples before
        // it are dropped, leaving 40000 and 60000 queued.
        assertEquals(2, (int) on(s -> started.get()));
        assertEquals(List.of(40_000L, 60_000L), queuedTimes());
    }

    @Test
    public void waitDrainedRunsOnceBufferIsFullAndSkipDropsEarlySamples() throws Exception {
        createCodec(AAC, 2);
        AtomicInteger drained = new AtomicInteger();
        source.add(sample(0, 0, (byte) 1));
        source.add(sample(50_000, 0, (byte) 2));
        // 0 to 50000 spans 50 ms, under the limit, so the callback waits.
        decoder.post(new WaitDrainedTask(decoder, drained::incrementAndGet));
        assertEquals(0, (int) on(s -> drained.get()));

        source.add(sample(150_000, 0, (byte) 3));
        source.add(sample(200_000, 0, (byte) 4));
        decoder.post(new ResumeTask(decoder));
        // The resume pulls 150000, making the span 150 ms, and the callback runs; 200000 stays in
        // source.
        assertEquals(1, (int) on(s -> drained.get()));
        // Filling stops once the queue spans more than 100 ms.
        assertEquals(List.of(0L, 50_000L, 150_000L), queuedTimes());

        // The queue is still full, so skipping pulls nothing new before dropping.
        decoder.post(new SkipUntilTask(decoder, 60_000));
        // Skipping to 60000 drops 0 and 50000 and keeps 150000.
        assertEquals(List.of(150_000L), queuedTimes());
    }

    @Test
    public void flushesKeepOrClearQueueAndStopReleasesCodec() throws Exception {
        // One channel, so the track made below reports a channel count of 1.
        createCodec(AAC, 1);
        AtomicInteger callbacks = new AtomicInteger();
        source.add(sample(0, 0, (byte) 1));
        source.add(sample(20_000, 0, (byte) 2));
        decoder.post(new ResumeTask(decoder));
        // false keeps the two pulled samples and true clears them; each call runs its callback,
        // taking the count to 2.
        decoder.flushAndClear(false, callbacks::incrementAndGet);
        assertEquals(2, (int) on(s -> s.queue.size()));
        decoder.flushAndClear(true, callbacks::incrementAndGet);
        assertTrue(on(s -> s.queue.isEmpty()));

        // flush releases the track that the drain loop made, which ends the loop.
        decoder.post(new DrainOutputIfNoTrackTask(decoder));
        // Waits for the drain loop to create its track before flushing.
        await(s -> s.audioTrack != null);
        assertEquals(1, (int) on(s -> s.audioTrack.getChannelCount()));
        // The third callback; the track is released but the codec stays.
        decoder.flush(callbacks::incrementAndGet);
        assertNull(on(s -> s.audioTrack));
        assertNotNull(on(s -> s.codec));

        decoder.post(new StopCodecTask(decoder, callbacks::incrementAndGet));
        assertNull(on(s -> s.codec));
        // Two flushAndClear calls, one flush and one stop each ran their callback once.
        assertEquals(4, callbacks.get());
    }
}
