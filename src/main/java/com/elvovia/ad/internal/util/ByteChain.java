/*
 * Reads bytes in sequence across a queue of chunks, each a window of an array placed at an
 * absolute start position. The head of chunks covers position and later chunks follow it. seek
 * moves passed chunks into consumed and back again, so the position can also go backwards. slice,
 * readBytes and the big-endian integer reads all advance through seek.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;

import java.util.ArrayDeque;
import java.util.Deque;

// 連結されたバイト列のチャンクを順に読み出す。
public final class ByteChain {
    /**
     * Absolute stream position, not an index into any chunk array; reads index the head chunk at
     * offset + position - start.
     */
    public int position;
    
    public final Deque<Chunk> chunks = new ArrayDeque<>();

    // 既に使ったバッファ。seek等で前の位置に戻る可能性を担保するためすぐには削除しない。
    private final Deque<Chunk> consumed;
    // バッファの起点。
    public int origin;
    
    public final Result<ByteSlice> slice(final int length) {
        if (chunks.isEmpty()) {
            return Result.fromError(ErrorCode.BYTE_BUFFER_CHAIN_FILL_NO_ENOUGH_DATA);
        }
        // 現在のchunksの先頭をとる。
        final Chunk first = chunks.getFirst();
        // 先頭のchunkに収まる場合はコピーせずに参照を返す。
        if (position + length <= first.end()) {
            final ByteSlice slice = new ByteSlice(first.data, first.offset + position - first.start);
            final VoidResult r = seek(position + length);
            if (r.success) {
                return Result.fromValue(slice);
            } else {
                return Result.fromError(r.error);
            }
        } else {
            byte[] buf = new byte[length];
            final VoidResult r = readBytes(buf);
            if (!r.success) {
                return Result.fromError(r.error);
            }
            return Result.fromValue(new ByteSlice(buf, 0));
        }
    }

    /**
     * Carries no length, because the caller knows how many bytes it asked slice for. data may be a
     * chunk's own array, shared with the chain.
     */
    public static final class ByteSlice {
        public final byte[] data;
        public final int offset;

        ByteSlice(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    public static final class Chunk {
        public Chunk(byte[] data, int offset, int length, int start) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.start = start;
        }
        
        final byte[] data;
        final int offset;
        final int length;
        final int start;

        public final int end() {
            return start + length;
        }
    }

    public ByteChain(int position) {
        this.consumed = new ArrayDeque<>();
        this.position = position;
        this.origin = position;
    }

    public final byte readByte() throws ErrorCodeException {
        // On short data this and the wider reads below throw the shortage, never a stale value.
        fill(scratch1);
        return scratch1[0];
    }

    private void fill(byte[] dest) throws ErrorCodeException {
        final VoidResult r = readBytes(dest);
        if (!r.success) {
            throw new ErrorCodeException(r.error.code, "not enough data", null);
        }
    }

    /**
     * The first loop walks back through consumed until the head starts at or before target,
     * failing if target precedes all kept data. The second loop moves head chunks that end at or
     * before target into consumed. Example: with [0,10) and [10,20), seek(10) consumes the first
     * chunk, and seek(5) then brings it back.
     */
    public final VoidResult seek(int target) {
        if (chunks.isEmpty() && consumed.isEmpty()) {
            return VoidResult.fail(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_NO_DATA);
        }
        while (chunks.isEmpty() || chunks.peekFirst().start > target) {
            if (consumed.isEmpty()) {
                return VoidResult.fail(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_SMALL);
            }
            chunks.addFirst(consumed.pollLast());
        }
        while (true) {
            if (chunks.peekFirst().end() <= target) {
                consumed.addLast(chunks.pollFirst());
                if (consumed.peekLast().end() < target && chunks.isEmpty()) {
                    return VoidResult.fail(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE);
                }
                // A target on a chunk boundary leaves the next chunk at the head, or no chunk when
                // it is the very end.
                if (consumed.peekLast().end() == target) {
                    break;
                }
            }
            else {
                break;
            }
        }
        position = target;
        return VoidResult.succeed();
    }

    /**
     * Each fixed-width read reuses its scratch array, so one instance serves one reader at a time.
     */
    private final byte[] scratch1 = new byte[1];

    // destが埋まるまでchunksから読み込む。
    public final VoidResult readBytes(byte[] dest) {
        int bufferPosition = 0;
        while (bufferPosition < dest.length) {
            // On a shortage, bytes already copied stay consumed: position is not moved back.
            if (chunks.isEmpty()) {
                return VoidResult.fail(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA);
            }
            Chunk firstChunk = chunks.peekFirst();
            // Takes what remains of the head chunk or what dest still needs, whichever is smaller.
            // From position 8 in [0,10), a 4-byte read takes 2 bytes, seeks to 10, then takes 2
            // more from the next chunk.
            int lengthToCopy = Math.min(dest.length - bufferPosition, (firstChunk.length - (position - firstChunk.start)));
            System.arraycopy(firstChunk.data, firstChunk.offset + position - firstChunk.start, dest,
                                             bufferPosition, lengthToCopy);
            bufferPosition += lengthToCopy;
            seek(position + lengthToCopy);
        }
        return VoidResult.succeed();
    }

    private final byte[] scratch2 = new byte[2];

    public final short readShort() throws ErrorCodeException {
        fill(scratch2);
        // Masking with 0xff stops sign extension; bytes 0x12 0x34 give 0x1234.
        short b0 = (short) ((scratch2[0] & 0xff) << 8);
        short b1 = (short) (scratch2[1] & 0xff);
        return (short) (b0 | b1);
    }

    private final byte[] scratch4 = new byte[4];

    public final int readInt() throws ErrorCodeException {
        fill(scratch4);
        int b0 = (scratch4[0] & 0xff) << 24;
        int b1 = (scratch4[1] & 0xff) << 16;
        int b2 = (scratch4[2] & 0xff) << 8;
        int b3 = (scratch4[3] & 0xff) << 0;
        return b0 | b1 | b2 | b3;
    }

    private final byte[] scratch8 = new byte[8];

    public final long readLong() throws ErrorCodeException {
        fill(scratch8);
        // The cast to long comes before the shift, since an int shift by 56 would use only the low
        // five bits of the distance.
        long b0 = (long) (scratch8[0] & 0xff) << 56;
        long b1 = (long) (scratch8[1] & 0xff) << 48;
        long b2 = (long) (scratch8[2] & 0xff) << 40;
        long b3 = (long) (scratch8[3] & 0xff) << 32;
        long b4 = (long) (scratch8[4] & 0xff) << 24;
        long b5 = (long) (scratch8[5] & 0xff) << 16;
        long b6 = (long) (scratch8[6] & 0xff) << 8;
        long b7 = (long) (scratch8[7] & 0xff) << 0;
        return b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7;
    }

    // 24bitの整数を読み込みます。
    private final byte[] scratch3 = new byte[3];

    /**
     * Big-endian and never negative: FF FF FF gives 16777215.
     */
    public final int readInt24() throws ErrorCodeException {
        fill(scratch3);
        int b0 = (scratch3[0] & 0xff) << 16;
        int b1 = (scratch3[1] & 0xff) << 8;
        int b2 = (scratch3[2] & 0xff);
        return b0 | b1 | b2;
    }
}
