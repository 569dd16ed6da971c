package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.internal.handler.HandlerTask;
import com.elvovia.ad.internal.handler.SerialHandler;
import com.elvovia.ad.internal.movie.partialcache.Chunk;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wrapper around android's media codec for video decoding.
 *
 * It runs on its own thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder extends SerialHandler<DecoderState> {
	static final String TAG = "com.elvovia.ad.internal.movie.partialcache.video.b";

	final PartialCache source;  // Source of media.

	/**
	 * Sets the seek base time to the latest output time, then runs the callback.
	 */
	public final void flush(final Runnable callback) {
		this.post(new HandlerTask() {
			@Override
			public final void execute(Object arg) {
				DecoderState state = (DecoderState) arg;
				state.seekBaseTimeUs = state.outputTimeUs;
				callback.run();
			}
		});
	}

	public interface ReleaseListener {
		// called when the decoder is released.
		// the argument is 'true' if a codec was actually released.
		void onRelease(boolean firstRelease);
	}

	/**
	 * Copies the chunk's length-prefixed NAL units into the sink, each behind a start code.
	 * Returns the number of bytes written.
	 */
	private static int fillNalUnits(ByteBuffer sink, Chunk chunk) {
		ByteBuffer data = ByteBuffer.wrap(chunk.data, chunk.offset, chunk.length);
		((Buffer) sink).clear();
		// Each unit is a 4-byte big-endian length followed by its payload; a trailing fragment
		// shorter than 4 bytes is ignored.
		while (data.remaining() >= 4) {
			int length = data.getInt();
			// Stops at a bad length or when the sink cannot hold the start code plus the payload,
			// so output is truncated rather than overflowing.
			if (length < 0 || length > data.remaining() || sink.remaining() - 4 < length) {
				break;
			}
			sink.put(new byte[]{0, 0, 0, 1});
			sink.put(data.array(), data.position(), length);
			((Buffer) data).position(data.position() + length);
		}
		// Sets position and limit around the written bytes, ready for the codec to read.
		int dataSize = sink.position();
		((Buffer) sink).position(0);
		((Buffer) sink).limit(dataSize);
		return dataSize;
	}

	/**
	 * This method assume that pending queue has at least one chunk.
	 * Caller must check the condition.
	 */
	static void queueInput(DecoderState state, int inputBufferIndex) {
		ByteBuffer[] inputBuffers = state.codec.getInputBuffers();
		Chunk chunk = state.inputQueue.takeNext();
		int size = fillNalUnits(inputBuffers[inputBufferIndex], chunk);
		// The size can be 0 when no unit fits, for example on an end-of-stream chunk; the chunk's
		// flags still reach the codec.
		state.codec.queueInputBuffer(inputBufferIndex, 0, size, chunk.presentationTimeUs, chunk.flags);
		// bookkeeping for rate control
		state.lastInputTimeUs = chunk.presentationTimeUs;
	}

	static void runSeekCallback(DecoderState state) {
		if (state.onSeekComplete != null) {
			state.onSeekComplete.run();
			state.onSeekComplete = null;
		}
	}

	// decode and drop frames until one at or after seekTargetUs is rendered, then run the seek callback.
	static void fastForward(VideoDecoder decoder, DecoderState state) {
		if (state.codec == null) {
			runSeekCallback(state);
			return;
		}
		while (true) {
			// Counts output dequeues that return no buffer; each waits up to 10 ms, so the seek
			// gives up after roughly 60 ms without output and stays pending.
			int numDequeFailure = 0;
			while (true) {
				if (state.inputQueue.hasPending()) {
					int inputBufferIndex = state.codec.dequeueInputBuffer(0L);
					if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
						queueInput(state, inputBufferIndex);
						// One input queued per pass of the outer loop, so the input buffers are
						// not all filled before any output is taken.
						break;
					}
				} else if (!state.endOfStream) {
					Chunk chunk = decoder.source.pollChunk();
					if (chunk != null) {
						state.inputQueue.add(chunk);
						if (chunk.endOfStream) { state.endOfStream = true; }
						// Retry at once so the new chunk can be queued this pass.
						continue;
					}
				}

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int outputBufferIndex = state.codec.dequeueOutputBuffer(bufferInfo, 10000L);
				if (outputBufferIndex < 0) {
					// give up after repeated empty output dequeues.
					if (numDequeFailure >= 5) {
						state.inputQueue.hasPending();
						return;
					}
					numDequeFailure++;
					continue;
				}
				// Frames before the seek target are decoded but not rendered.
				if (bufferInfo.presentationTimeUs < state.seekTargetUs) {
					state.codec.releaseOutputBuffer(outputBufferIndex, false);
					state.inputQueue.releaseUpTo(bufferInfo.presentationTimeUs);
					break;
				}
				state.codec.releaseOutputBuffer(outputBufferIndex, true);
				state.outputTimeUs = bufferInfo.presentationTimeUs;
				state.lastRenderedTimeUs = bufferInfo.presentationTimeUs;
				state.inputQueue.releaseUpTo(state.lastRenderedTimeUs);
				// Later render targets are measured from the frame the seek landed on.
				state.seekBaseTimeUs = state.outputTimeUs;
				runSeekCallback(state);
				return;
			}
		}
	}

	// run the drain callback once the stream has ended or the pending samples span enough time.
	static void runDrainCallbackIfReady(DecoderState state) {
		if (state.endOfStream || state.inputQueue.isOverSpan()) {
			// Throws if no drain callback has been set.
			state.onDrainComplete.run();
			state.onDrainComplete = null;
		}
	}

	final void feedSamples(DecoderState state) {
		while (true) {
			// Stops pulling from the source once end of stream is reached or the pending samples
			// already span maxSpanUs.
			if (state.endOfStream) { return; }
			if (state.inputQueue.isOverSpan()) { return; }
			Chunk chunk = source.pollChunk();
			if (chunk == null) { return; }
			state.inputQueue.add(chunk);
			if (chunk.endOfStream) { state.endOfStream = true; }
		}
	}

	final void feedAndQueue(DecoderState decoderState) {
		feedSamples(decoderState); // make sure that the queue is full.
		while (true) {
			if (!decoderState.inputQueue.hasPending()) { return; }
			int inputBufferIndex = decoderState.codec.dequeueInputBuffer(0);
			if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) { return; }
			queueInput(decoderState, inputBufferIndex);
		}
	}

	/**
	 * maxMetaQueueSizeUs is the span of pending samples at which feeding stops.
	 */
	public VideoDecoder(Thread.UncaughtExceptionHandler exceptionHandler,
			long maxMetaQueueSizeUs,
			PartialCache source) {
		super("com.elvovia.ad.MediaCodecVideo", new DecoderState(maxMetaQueueSizeUs), exceptionHandler);
		this.source = source;
	}

}
