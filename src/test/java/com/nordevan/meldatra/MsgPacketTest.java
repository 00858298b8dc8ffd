/*
 * Checks MsgPacket's byte layout: a little-endian write and read round trip, reads that return
 * zero when too few bytes remain, the storage growth rule, and InitSendMsg resetting a reused
 * packet. A packet is written with InitSendMsg followed by write calls. It is read back with
 * Initialize, then parseOpcode, then read calls in the same order as the writes.
 */
package com.nordevan.meldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class MsgPacketTest {

    @Test
    public void writesAndReadsBackAPacket() {
        MsgPacket out = new MsgPacket();
        out.InitSendMsg(0x1234);
        out.writeInt8((byte) -2);
        out.writeInt16(0xBEEF);
        out.writeInt32(-5);
        out.writeUInt32(0xFFFFFFFFL);
        out.writeInt64(Long.MIN_VALUE + 7);
        out.writeString("héllo");
        int len = out.getMsgLen();
        // The length counts the 2-byte opcode plus each field's width. The string costs a 2-byte
        // length prefix plus its bytes in the default charset.
        assertEquals(2 + 1 + 2 + 4 + 4 + 8 + 2 + "héllo".getBytes().length, len);
        // The low byte comes first: opcode 0x1234 puts 0x34 at index 0.
        assertEquals(0x34, out.mStorage[0]);

        MsgPacket in = new MsgPacket(8);
        assertTrue(in.Initialize(Arrays.copyOf(out.mStorage, len), len));
        in.parseOpcode();
        assertEquals(0x1234, in.m_opcode);
        // readInt8 returns the byte unsigned, so the written -2 reads back as 0xFE.
        assertEquals(0xFE, in.readInt8());
        assertEquals(0xBEEF, in.readInt16());
        assertEquals(-5, in.readInt32());
        assertEquals(0xFFFFFFFFL, in.readUInt32());
        assertEquals(Long.MIN_VALUE + 7, in.readInt64());
        assertEquals("héllo", in.readString());
        // Reading past the last byte yields 0, not an exception.
        assertEquals(0, in.readInt8());
    }

    @Test
    public void shortReadsGiveZeroAndKeepTheCursor() {
        MsgPacket p = new MsgPacket(3);
        p.Initialize(new byte[]{1, 2, 3}, 3);
        assertEquals(0, p.readInt32());
        assertEquals(0L, p.readInt64());
        assertEquals(0.0, p.readDouble(), 0);
        // The failed wide reads left mReadPos at 0, so the next readInt16 still sees bytes 1 and 2
        // and returns 0x0201.
        assertEquals(0, p.mReadPos);
        assertEquals(0x0201, p.readInt16());
        // Only one byte is left, which cannot hold the 2-byte length prefix, so readString returns
        // "".
        assertEquals("", p.readString());
        // Initialize refuses a length larger than the array and refuses a null array.
        assertFalse(p.Initialize(new byte[]{1}, 2));
        assertFalse(p.Initialize(null, 1));
    }

    @Test
    public void storageGrowsToTwiceTheNeedAndStopsNearTheLimit() {
        MsgPacket p = new MsgPacket();
        p.mByteBuffer.position(1022);
        p.writeInt32(7);
        // Writing 4 bytes at position 1022 needs 1026 bytes, so the storage grows to twice that
        // need: 2052.
        assertEquals(2052, p.mStorage.length);
        assertEquals(1026, p.getMsgLen());

        MsgPacket big = new MsgPacket(64990);
        big.checkResize(20);
        // Near the limit, a 20-byte request leaves the 64990-byte storage as it is instead of
        // doubling it.
        assertEquals(64990, big.mStorage.length);
    }

    @Test
    public void initSendMsgStartsAFreshMessageOnAReusedPacket() {
        MsgPacket p = new MsgPacket();
        p.InitSendMsg(1);
        p.writeInt32(9);
        p.InitSendMsg(0x1234);
        // InitSendMsg rewinds to just the 2-byte opcode, dropping the int written before it.
        assertEquals(2, p.getMsgLen());
        assertEquals(0x34, p.mStorage[0]);

        p.writeString("a".repeat(2000)); // grows the storage past 1024
        p.InitSendMsg(0x0506);
        p.writeInt8((byte) 7);
        assertEquals(3, p.getMsgLen());
        // The reset still works after the storage has grown: 0x0506 writes 6 at index 0, and the
        // payload starts at index 2.
        assertEquals(6, p.mStorage[0]);
        assertEquals(7, p.mStorage[2]);
    }
}
