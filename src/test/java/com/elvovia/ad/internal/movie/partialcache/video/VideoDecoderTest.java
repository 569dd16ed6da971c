/*
 * Exercises VideoDecoder's tasks on its decoder thread with a shadow MediaCodec. The shadow copies
 * each input buffer to the output unchanged and records it, so the tests can see exactly what
 * reached the codec. Chunks are supplied through a queue the decoder polls. The on helper posts a
 * function behind earlier tasks and reads decoder state on the decoder's own thread. The tests
 * cover codec creation and configure failure, waiting for buffered input, length-prefix to
 * start-code conversion, seeking, rendering by target time to end-of-stream, flushing, repeated
 * stop, and a failure reaching the thread's uncaught handler.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;
import com.elvovia.ad.internal.movie.partialcache.Chunk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.LongFunction;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private final ConcurrentLinkedQueue<Chunk> source = new ConcurrentLinkedQueue<>();
    /**
     * Each buffer the shadow codec processed, in order; the conversion and requeue tests read it.
     */
    private final List<byte[]> codecInputs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Completed by the decoder thread's uncaught exception handler, set in the constructor below.
     */
    private final CompletableFuture<Throwable> uncaught = new CompletableFuture<>();
    /**
     * A surface backed by a SurfaceTexture, so the video codec has an output to be configured on.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private volatile Surface configuredSurface;
    /**
     * From the drain test, pulling stops once pending chunks span more than 1_000_000 µs: chunks 0
     * to 1_500_000 give four pending.
     */
    private final VideoDecoder decoder = new VideoDecoder((t, e) -> uncaught.complete(e), 1_000_000, source::poll);

    /** Runs f on the decoder thread after every task posted before, and returns its result. */
    private <R> R on(Function<DecoderState, R> f) throws Exception {
        CompletableFuture<R> result = new CompletableFuture<>();
        decoder.post(s -> result.complete(f.apply(s)));
        return result.get(5, SECONDS);
    }

    /** A chunk holding one length-prefixed NAL unit. */
    private static Chunk chunk(long timeUs, int flags, int unit) {
        // Bytes 0,0,0,1 are a big-endian length of 1, followed by the one-byte unit.
        return new Chunk(new byte[]{0, 0, 0, 1, (byte) unit}, 0, 5, timeUs, flags);
    }

    private Object startCodec(String mime) throws Exception {
        // Registering per mime lets one shadow serve both tests: "video/bad" throws on configure,
        // and any other mime records the surface it was given.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] bytes = new byte[in.remaining()];
                in.get(bytes);
                codecInputs.add(bytes);
                out.put(bytes);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface s, MediaCrypto crypto, int flags) {
                if (mime.endsWith("bad")) throw new IllegalStateException("unsupported");
                configuredSurface = s;
            }
        }));
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The future completes with the error from the failure callback, or "started" once the
        // codec is running.
        decoder.post(new VideoDecoder.CreateCodecTask(decoder, MediaFormat.createVideoFormat(mime, 320, 240),
                result::complete, surface, () -> result.complete("started")));
        return result.get(5, SECONDS);
    }

    @Test
    public void createsCodecOnSurfaceOrReportsConfigureFailure() throws Exception {
        assertEquals("started", startCodec("video/avc"));
        assertSame(surface, configuredSurface);
        assertTrue(on(s -> s.codec != null));

        ErrorCodeException error = (ErrorCodeException) startCodec("video/bad");
        assertEquals(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, error.errorCode);
        // After a failed configure no codec is kept.
        assertNull(on(s -> s.codec));
    }

    @Test
    public void drainWaitsUntilPendingSamplesSpanTheLimit() throws Exception {
        AtomicInteger drained = new AtomicInteger();
        source.add(chunk(0, MediaCodec.BUFFER_FLAG_KEY_FRAME, 1));
        source.add(chunk(500_000, 0, 2));
        // Pending 0 and 500000 span 500 ms, under the limit, so the callback waits.
        decoder.post(new VideoDecoder.WaitDrainedTask(decoder, drained::incrementAndGet));
        assertEquals(0, (int) on(s -> drained.get()));

        // More data arrives; VideoDecoder.ResumeTask resumes the drain and stops pulling once the span is over.
        for (int i = 2; i <= 4; i++) source.add(chunk(i * 500_000, 0, i));
        startCodec("video/avc");
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        assertEquals(1, (int) on(s -> drained.get()));
        // Chunks 0 to 1_500_000 span 1.5 s, past the limit, so 2_000_000 stays in source.
        assertEquals(4, (int) on(s -> s.inputQueue.pending.size()));
    }

    @Test
    public void queuedInputReachesCodecAsStartCodeUnits() throws Exception {
        startCodec("video/avc");
        // Two units and a 2-byte trailing fragment; then a unit whose length runs past the chunk.
        byte[] data = {0, 0, 0, 2, 10, 11, 0, 0, 0, 1, 12, 0, 0};
        source.add(new Chunk(data, 0, data.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        source.add(new Chunk(new byte[]{0, 0, 0, 9, 13}, 0, 5, 33_000, 0));
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        // Both chunks were queued; the last input is the one at 33000.
        assertEquals(33_000L, (long) on(s -> s.lastInputTimeUs));
        // Lengths 2 and 1 became 0,0,0,1 start codes, and the 2-byte fragment was dropped.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 10, 11, 0, 0, 0, 1, 12}, codecInputs.get(0));
        // A length of 9 with one byte left yields an empty input.
        assertEquals(0, codecInputs.get(1).length);
    }

    @Test
    public void seekRendersFirstFrameAtOrAfterTargetAndResumesWhenShort() throws Exception {
        startCodec("video/avc");
        // Frames at 0, 33000, 66000 and 99000, all before the 150000 target.
        for (int i = 0; i < 4; i++) source.add(chunk(i * 33_000, i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, i));
        AtomicInteger seeked = new AtomicInteger();
        decoder.post(new VideoDecoder.SeekTask(decoder, 150_000, seeked::incrementAndGet));
        // Every frame so far is before the target: the seek stays pending.
        assertEquals(0, (int) on(s -> seeked.get()));

        source.add(chunk(132_000, 0, 5));
        source.add(chunk(165_000, 0, 6));
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        // 132000 is still early; 165000 is the first frame at or after the target, so the seek
        // completes there.
        assertEquals(1, (int) on(s -> seeked.get()));
        assertEquals(165_000L, (long) on(s -> s.outputTimeUs));
        // The seek base is set to the frame that ended the seek, not to the 150000 target.
        assertEquals(165_000L, (long) on(s -> s.seekBaseTimeUs));
    }

    @Test
    public void rendersDueFramesAndReleasesCodecAtEndOfStream() throws Exception {
        List<Boolean> releases = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger dataRequests = new AtomicInteger();
        LongFunction<VideoDecoder.RenderTask> render =
                offsetUs -> new VideoDecoder.RenderTask(decoder, releases::add, dataRequests::incrementAndGet, offsetUs, 120_000);
        startCodec("video/avc");
        // Starved: no input yet and the target is ahead.
        decoder.post(render.apply(50_000));
        // With nothing to render and the target ahead, the task asks for data once.
        assertEquals(1, (int) on(s -> dataRequests.get()));

        for (int i = 0; i < 3; i++) source.add(chunk(i * 33_000, i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, i));
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        for (int i = 0; i < 3; i++) decoder.post(render.apply(50_000));
        // 0 and 33000 were due; 66000 waits for a later target.
        assertEquals(33_000L, (long) on(s -> s.outputTimeUs));
        // The 66000 frame stays pending, since it is past the 50000 target.
        assertEquals(1, (int) on(s -> s.pendingOutputs.size()));

        source.add(new Chunk(new byte[0], 0, 0, 100_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        // One run renders 66000 (now due), the next finds only the empty end-of-stream buffer.
        decoder.post(render.apply(100_000));
        // The target moves to 100000, so 66000 is now due and rendered.
        assertEquals(66_000L, (long) on(s -> s.outputTimeUs));
        decoder.post(render.apply(100_000));
        assertNull(on(s -> s.codec));
        // End-of-stream releases the codec and moves the output time to the 120000 end.
        assertEquals(120_000L, (long) on(s -> s.outputTimeUs));
        decoder.post(render.apply(100_000));
        // The release at end-of-stream passed true; a render after it, with no codec, passed
        // false.
        assertEquals(List.of(true, false), on(s -> new ArrayList<>(releases)));
        // Still 1, since only the first, starved render asked for data.
        assertEquals(1, dataRequests.get());
    }

    @Test
    public void rendersFramesQueuedWithEndOfStreamBeforeReleasing() throws Exception {
        List<Boolean> releases = Collections.synchronizedList(new ArrayList<>());
        startCodec("video/avc");
        // A short movie read ahead: its end-of-stream chunk enters the codec with its frames, and
        // the codec's first answer is the format change.
        source.add(chunk(0, MediaCodec.BUFFER_FLAG_KEY_FRAME, 1));
        source.add(chunk(33_000, 0, 2));
        source.add(new Chunk(new byte[0], 0, 0, 66_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        // Four runs cover the format change, the frames at 0 and 33000, and the end-of-stream
        // buffer.
        for (int i = 0; i < 4; i++) decoder.post(new VideoDecoder.RenderTask(decoder, releases::add, () -> {}, 100_000, 120_000));
        // One release, at end-of-stream, only after both frames were rendered.
        assertEquals(List.of(true), on(s -> new ArrayList<>(releases)));
        assertEquals(33_000L, (long) on(s -> s.lastRenderedTimeUs));
    }

    @Test
    public void flushRequeuesOrDropsSamplesAndReleaseIsRepeatable() throws Exception {
        startCodec("video/avc");
        source.add(chunk(0, MediaCodec.BUFFER_FLAG_KEY_FRAME, 1));
        source.add(chunk(33_000, 0, 2));
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        AtomicInteger callbacks = new AtomicInteger();
        decoder.post(new VideoDecoder.FlushAndRequeueTask(decoder, callbacks::incrementAndGet));
        // Requeueing empties the buffered list and puts the samples back into pending, the last at
        // 33000.
        assertEquals(33_000L, (long) on(s -> s.inputQueue.buffered.isEmpty() ? s.inputQueue.pending.peekLast().presentationTimeUs : -1));
        // The flushed codec takes the same samples again.
        decoder.post(new VideoDecoder.ResumeTask(decoder));
        // Four inputs: the two samples before the flush and the same two fed again.
        assertEquals(4, (int) on(s -> codecInputs.size()));

        decoder.post(new VideoDecoder.FlushAndClearTask(decoder, callbacks::incrementAndGet));
        // FlushAndClear leaves neither buffered nor pending samples.
        assertTrue(on(s -> s.inputQueue.buffered.isEmpty() && !s.inputQueue.hasPending()));

        decoder.post(new VideoDecoder.StopCodecTask(decoder, callbacks::incrementAndGet));
        decoder.post(new VideoDecoder.StopCodecTask(decoder, callbacks::incrementAndGet));
        assertNull(on(s -> s.codec));
        // Requeue, clear and both stops ran their callbacks once; the second stop, with no codec,
        // still calls back.
        assertEquals(4, callbacks.get());

        // VideoDecoder.QueueInputTask expects a live codec: with pending input and none, its failure ends the thread.
        source.add(chunk(0, MediaCodec.BUFFER_FLAG_KEY_FRAME, 1));
        // WaitDrained pulls the new chunk into pending, so QueueInputTask has input to send.
        decoder.post(new VideoDecoder.WaitDrainedTask(decoder, () -> {}));
        decoder.post(new VideoDecoder.QueueInputTask(decoder, () -> {}));
        assertTrue(uncaught.get(5, SECONDS) instanceof NullPointerException);
    }
}
