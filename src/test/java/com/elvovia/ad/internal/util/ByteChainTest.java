/*
 * Tests ByteChain, which reads a chain of byte chunks as one big-endian stream that starts at a
 * base position. Chunks are appended straight to the chunks deque, each with its array, offset,
 * length and starting stream position. Reads advance position across chunk boundaries, and seek
 * moves it back into chunks already read. Slice returns a view into one chunk's array, or a copy
 * when the range spans chunks. readBytes, seek and slice report errors as results, while readByte
 * throws an ErrorCodeException.
 */
package com.elvovia.ad.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ErrorCodeException;

import org.junit.Test;

public class ByteChainTest {
    /**
     * Byte i holds value i, so in the first test a byte's value equals its stream position.
     */
    private static byte[] bytes(int from, int to) {
        byte[] b = new byte[to - from];
        for (int i = from; i < to; i++) b[i - from] = (byte) i;
        return b;
    }

    @Test
    public void readsAcrossChunksSlicesSeeksBackAndFailsOutside() throws Exception {
        // bytes 0..16 in three chunks; the first sits at offset 1 of its array
        byte[] a = {99, 0, 1, 2};
        byte[] b = bytes(3, 9);
        ByteChain chain = new ByteChain(0);
        // Arguments are array, offset, length and start: a gives 0..2 from index 1, b gives 3..8
        // and the last chunk gives 9..16, with starts 0, 3 and 9 matching.
        chain.chunks.addLast(new ByteChain.Chunk(a, 1, 3, 0));
        chain.chunks.addLast(new ByteChain.Chunk(b, 0, 6, 3));
        chain.chunks.addLast(new ByteChain.Chunk(bytes(9, 17), 0, 8, 9));

        assertEquals(0x0001, chain.readShort());
        // readShort took 0,1 from a; readInt24 takes 2 from a's end and 3,4 from b; readInt takes
        // 5..8; readLong takes 9..16 from the last chunk.
        assertEquals(0x020304, chain.readInt24());
        assertEquals(0x05060708, chain.readInt());
        assertEquals(0x090a0b0c0d0e0f10L, chain.readLong());
        assertEquals(17, chain.position);
        // At 17 every byte is consumed, so even one more byte is a shortage.
        VoidResult r = chain.readBytes(new byte[1]);
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA, r.error.code);
        // a read past the data reports the shortage, not the last value read
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA,
                assertThrows(ErrorCodeException.class, chain::readByte).errorCode);

        // back into the consumed middle chunk
        assertTrue(chain.seek(4).success);
        // Position 4 is index 1 of b; readByte returns 4 and leaves position at 5.
        assertEquals(4, chain.readByte());
        // Covers 5..7, all inside b, so the slice shares b starting at index 2, and position
        // becomes 8.
        Result<ByteChain.ByteSlice> inside = chain.slice(3);
        assertSame(b, inside.value.data);
        assertEquals(2, inside.value.offset);
        // Covers 8..11, crossing from b into the last chunk, so the bytes are copied into a new
        // array.
        Result<ByteChain.ByteSlice> across = chain.slice(4);
        assertNotSame(b, across.value.data);
        assertArrayEquals(bytes(8, 12), across.value.data);
        assertEquals(12, chain.position);
        // Only 12..16, five bytes, remain, so six fail.
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA, chain.slice(6).error.code);

        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE,
                chain.seek(18).error.code);
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_SMALL,
                chain.seek(-1).error.code);
    }

    @Test
    public void emptyChainAndSignedValues() throws Exception {
        ByteChain empty = new ByteChain(0);
        // With no chunks, even position 0 fails, with a no-data code. Slice reports a fill
        // shortage rather than the get shortage seen with data.
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_NO_DATA, empty.seek(0).error.code);
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_FILL_NO_ENOUGH_DATA, empty.slice(1).error.code);

        // Based at 100, the chunk holds positions 100..104.
        ByteChain chain = new ByteChain(100);
        byte[] ff = {(byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        chain.chunks.addLast(new ByteChain.Chunk(ff, 0, 5, 100));
        // readShort is signed, so 0xfffe is -2; readInt24 returns its three bytes unsigned,
        // 0xffffff.
        assertEquals((short) -2, chain.readShort());
        assertEquals(0xffffff, chain.readInt24());
        // 99 lies before the base of 100, so the seek fails.
        assertFalse(chain.seek(99).success);
    }
}
