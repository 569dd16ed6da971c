package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;
import com.elvovia.ad.internal.handler.HandlerTask;
import com.elvovia.ad.internal.handler.SerialHandler;
import com.elvovia.ad.internal.movie.partialcache.Chunk;
import com.elvovia.ad.internal.movie.partialcache.DataRequestListener;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.util.NoOpRunnable;

import java.io.IOException;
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

	// create a video decoder instance.
	public static final class CreateCodecTask implements HandlerTask {
		final VideoDecoder decoder;
		final MediaFormat format;
		final HandlerTask errorCallback;
		final Surface surface;
		final Runnable onSuccess;

		public CreateCodecTask(VideoDecoder decoder, MediaFormat format, HandlerTask errorCallback, Surface surface, Runnable onSuccess) {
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

	// buffer samples from the source, then run the callback once the stream has ended or the queue spans enough time.
	public static final class WaitDrainedTask implements HandlerTask {
		final VideoDecoder decoder;
		final Runnable callback;

		@Override
		public final void execute(Object arg) {
			DecoderState state = (DecoderState)arg;
			// Stored before feeding so that ResumeTask can resume the drain if data is short.
			state.onDrainComplete = callback;
			decoder.feedSamples(state);
			VideoDecoder.runDrainCallbackIfReady(state);
		}

		public WaitDrainedTask(VideoDecoder decoder, Runnable callback) {
			this.decoder = decoder;
			this.callback = callback;
		}
	}

	// continue the pending operation: a seek, a drain, or plain decoding.
	public static final class ResumeTask implements HandlerTask {
		final VideoDecoder decoder;

		@Override
		public final void execute(Object arg) {
			DecoderState state = (DecoderState)arg;
			if (state.codec != null) {
				// A seek in progress takes priority over a drain, and a drain over normal feeding.
				if (state.onSeekComplete != null) {
					VideoDecoder.fastForward(decoder, state);
					return;
				}
				if (state.onDrainComplete != null) {
					decoder.feedSamples(state);
					VideoDecoder.runDrainCallbackIfReady(state);
					return;
				}
				decoder.feedAndQueue(state);
			}
		}

		public ResumeTask(VideoDecoder decoder) {
			this.decoder = decoder;
		}
	}

	// flush the codec and put the samples already fed to it back into the pending queue.
	public static final class FlushAndRequeueTask implements HandlerTask {
		final VideoDecoder decoder;
		final Runnable callback;

		@Override
		public final void execute(Object arg) {
			DecoderState decoderState = (DecoderState)arg;
			if (decoderState.codec != null) {
				decoderState.codec.flush();
				decoderState.pendingOutputs.clear();
				SampleQueue sampleQueue = decoderState.inputQueue;
				// Moves the chunks back in their original order, ahead of chunks not yet fed, so
				// decoding can resume from the buffered key frame.
				while (!sampleQueue.buffered.isEmpty()) {
					Chunk chunk = sampleQueue.buffered.pollLast();
					sampleQueue.pending.addFirst(chunk);
				}
			}
			callback.run();
		}

		public FlushAndRequeueTask(VideoDecoder decoder, Runnable callback) {
			this.decoder = decoder;
			this.callback = callback;
		}
	}

	// flush the codec and drop all queued samples.
	public static final class FlushAndClearTask implements HandlerTask {
		final VideoDecoder decoder;
		final Runnable callback;

		@Override
		public final void execute(Object arg) {

			DecoderState decoderState = (DecoderState)arg;
			if (decoderState.codec != null) {
				decoderState.codec.flush();
				decoderState.pendingOutputs.clear();
				SampleQueue sampleQueue = decoderState.inputQueue;
				// The old queue is dropped along with its samples; only the span limit is kept.
				decoderState.inputQueue = new SampleQueue(sampleQueue.maxSpanUs);
			}
			callback.run();
		}

		public FlushAndClearTask(VideoDecoder decoder, Runnable callback) {
			this.decoder = decoder;
			this.callback = callback;
		}
	}

	/**
	 * Starts a seek: frames are decoded without rendering until one at or after targetUs appears. If
	 * the target is not reached now, ResumeTask continues it.
	 */
	public static final class SeekTask implements HandlerTask {
		final VideoDecoder decoder;
		final long targetUs;
		final Runnable onSeekComplete;

		@Override
		public final void execute(Object arg) {
			DecoderState state = (DecoderState)arg;
			state.seekTargetUs = targetUs;
			state.onSeekComplete = onSeekComplete;
			VideoDecoder.fastForward(decoder, state);
		}

		public SeekTask(VideoDecoder decoder, long targetUs, Runnable onSeekComplete) {
			this.decoder = decoder;
			this.targetUs = targetUs;
			this.onSeekComplete = onSeekComplete;
		}
	}

	// fill the input buffers with the pending samples.
	public static final class QueueInputTask implements HandlerTask {
		final VideoDecoder decoder;
		final Runnable callback;

		@Override
		public final void execute(Object arg) {
			DecoderState decoderState = (DecoderState)arg;
			while (decoderState.inputQueue.hasPending()) {
				// Assumes a live codec; unlike the other tasks, a null codec is not checked here.
				int inputBufferIndex = decoderState.codec.dequeueInputBuffer(0);
				if (inputBufferIndex < 0) { break; }
				VideoDecoder.queueInput(decoderState, inputBufferIndex);
			}
			callback.run();
		}

		public QueueInputTask(VideoDecoder decoder, Runnable callback) {
			this.decoder = decoder;
			this.callback = callback;
		}
	}

	/**
	 * Refills and queues input while a codec exists; the callback runs either way.
	 */
	static final class FeedAndQueueTask implements HandlerTask {
		final VideoDecoder decoder;
		final Runnable callback;

		@Override
		public final void execute(Object arg) {
			DecoderState decoderState = (DecoderState)arg;
			if (decoderState.codec != null) {
				decoder.feedAndQueue(decoderState);
			}
			callback.run();
		}

		FeedAndQueueTask(VideoDecoder decoder, Runnable callback) {
			this.decoder = decoder;
			this.callback = callback;
		}
	}

	/**
	 * Stops and releases the codec; it is safe to call again once the codec is null.
	 */
	public static final class StopCodecTask implements HandlerTask {
		final VideoDecoder decoder;
		final Runnable callback;

		@Override
		public final void execute(Object arg) {
			DecoderState decoderState = (DecoderState)arg;
			if (decoderState.codec != null) {
				decoderState.codec.stop();
				decoderState.codec.release();
				decoderState.codec = null;
			}
			callback.run();
		}

		public StopCodecTask(VideoDecoder decoder, Runnable callback) {
			this.decoder = decoder;
			this.callback = callback;
		}
	}

	// render decoded output up to the target time, and release the codec at the end of the stream.
	public static final class RenderTask implements HandlerTask {
		final VideoDecoder decoder;
		final VideoDecoder.ReleaseListener releaseListener;
		final DataRequestListener dataRequestListener;
		final long targetOffsetUs;

		public RenderTask(VideoDecoder decoder, VideoDecoder.ReleaseListener releaseListener, DataRequestListener dataRequestListener, long targetOffsetUs, int finalTimeUs) {
			this.decoder = decoder;
			this.releaseListener = releaseListener;
			this.dataRequestListener = dataRequestListener;
			this.targetOffsetUs = targetOffsetUs;
			this.finalTimeUs = finalTimeUs;
		}

		@Override
		public final void execute(Object arg) {
			DecoderState state = (DecoderState)arg;
			// Frames earlier than this time are due for rendering.
			long minTargetTime = state.seekBaseTimeUs + targetOffsetUs;

			if (state.codec == null) {
				this.releaseCodec(state);
				return;
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = state.codec.dequeueOutputBuffer(bufferInfo, 0);
			// Only one output is taken per call; a follow-up task keeps the input side fed.
			if (outputBufferIndex >= 0) {
				state.pendingOutputs.add(new DecoderState.OutputBuffer(outputBufferIndex, bufferInfo));
				decoder.post(new FeedAndQueueTask(decoder, NoOpRunnable.INSTANCE));
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// Indexes held from before the change are no longer valid.
				state.pendingOutputs.clear();
			}

			boolean isCompleted = false;
			if (state.endOfStream) {
				// Done when the head output is the empty end-of-stream buffer: until it comes out, the
				// frames are still inside the codec.
				if (!state.pendingOutputs.isEmpty() && state.pendingOutputs.peek().info.size <= 0) {
					isCompleted = true;
				}
			}
			// At most one frame is rendered per call, and only the earliest one.
			this.releaseOutputsUpTo(state, minTargetTime);
			if (isCompleted) {
				// Reports the final time as the output time before the codec is released.
				state.outputTimeUs = finalTimeUs;
				this.releaseCodec(state);
				return;
			}

			// Asks for more data only when the decoder is starved: no output is waiting and the input
			// lags the target.
			if (!state.endOfStream && state.pendingOutputs.isEmpty() && state.lastInputTimeUs < minTargetTime) {
				dataRequestListener.onDataRequired();
			}
			return;
		}

		final int finalTimeUs;

		private void releaseCodec(DecoderState state) {
			boolean firstRelease = false;
			if (state.codec != null) {
				firstRelease = true;
				state.codec.stop();
				state.codec.release();
				state.codec = null;
			}
			// firstRelease is false when the codec was already gone, so the listener can tell a repeat
			// call from a real release.
			this.releaseListener.onRelease(firstRelease);
		}

		private static void releaseOutputsUpTo(DecoderState state, long minOutputTimeUs) {
			if (!state.pendingOutputs.isEmpty()) {
				DecoderState.OutputBuffer outputBuffer = state.pendingOutputs.peek();
					if (!state.endOfStream || outputBuffer.info.size > 0) {
						if (outputBuffer.info.presentationTimeUs < minOutputTimeUs) {
							outputBuffer = state.pendingOutputs.remove();
							state.codec.releaseOutputBuffer(outputBuffer.bufferIndex, true);
							state.outputTimeUs = outputBuffer.info.presentationTimeUs;
							state.lastRenderedTimeUs = outputBuffer.info.presentationTimeUs;
							state.inputQueue.releaseUpTo(state.lastRenderedTimeUs);
					}
				}
			}
		}
	}
}
