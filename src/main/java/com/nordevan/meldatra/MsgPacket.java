/*
 * Builds and parses binary messages held in a byte array, with multi-byte values in little-endian
 * order. Writes go through mByteBuffer, whose position is the message length, and grow the array
 * on demand. Reads walk mStorage directly with mReadPos, a separate cursor, and return 0 or an
 * empty string instead of throwing when too few bytes remain. A message to send starts with
 * InitSendMsg, which writes a 16-bit opcode, followed by write calls. A received message is loaded
 * with Initialize, then parseOpcode, then the read calls.
 */
package com.nordevan.meldatra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MsgPacket {

    // ASCS buffer的最大值
    public static final int ASCS_MSG_BUFFER_SIZE = 65000;

    // 默认缓冲区大小
    public static final int DEFAULT_BUFFER_SIZE = 1024;

    // Type 类型
    public static final byte INT_TYPE_8 = 1;
    public static final byte INT_TYPE_16 = 2;
    public static final byte INT_TYPE_32 = 3;
    public static final byte INT_TYPE_64 = 4;

    // op_code 长度
    public static final byte OP_CODE_LEN_16 = 2;
    public static final byte OP_CODE_LEN_32 = 4;

    // Opcode
    public int m_opcode;

    public long m_senderID;
    /**
     * Packet 内存区域
     */
    public byte[] mStorage;
    /**
     * 读取位置
     */
    public int mReadPos;

    /**
     * Byte Buffer包装
     */
    public ByteBuffer mByteBuffer;

    /**
     * 构造函数
     */
    public MsgPacket() {
        // 初始化变量
        mReadPos = 0;
        // Every constructor wraps the array and sets little-endian order, which putInt and putLong
        // rely on.
        mStorage = new byte[DEFAULT_BUFFER_SIZE];
        mByteBuffer = ByteBuffer.wrap(mStorage);
        setByteBufferOder(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @param size 缓冲区大小
     */
    public MsgPacket(int size) {
        // 初始化变量
        mReadPos = 0;
        mStorage = new byte[size];
        mByteBuffer = ByteBuffer.wrap(mStorage);
        setByteBufferOder(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 拷贝构造函数
     *
     * @param copy 要拷贝的源
     */
    public MsgPacket(MsgPacket copy) {
        // Copies the bytes and the read cursor, but the new wrapper starts at write position 0, so
        // getMsgLen on the copy is 0 until something is written.
        mReadPos = copy.mReadPos;
        mStorage = new byte[copy.mStorage.length];
        System.arraycopy(copy.mStorage, 0, this.mStorage, 0, Math.min(this.mStorage.length, copy.mStorage.length));
        mByteBuffer = ByteBuffer.wrap(mStorage);
        setByteBufferOder(ByteOrder.LITTLE_ENDIAN);
    }


    /**
     * 32位无符号整形
     */
    public long readUInt32() {
        // With fewer than four bytes left, it returns 0 and leaves mReadPos alone. Bytes 01 02 03
        // 04 give 0x04030201. The top byte is shifted as a long, so the result stays unsigned, up
        // to 0xFFFFFFFF.
        if (mReadPos >= mStorage.length || mStorage.length - mReadPos < 4) {
            return 0L;
        }
        long result;
        result = (mStorage[mReadPos++] & 0x00FF);
        result |= (mStorage[mReadPos++] & 0x00FF) << 8;
        result |= (mStorage[mReadPos++] & 0x00FF) << 16;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 24;
        return result;
    }

    public int readInt32() {
        // Same layout as readUInt32, but the top byte lands in the int sign bit, so FF FF FF FF
        // reads as -1.
        if (mReadPos >= mStorage.length || mStorage.length - mReadPos < 4) {
            return 0;
        }
        int result;
        result = (mStorage[mReadPos++] & 0x00FF);
        result |= (mStorage[mReadPos++] & 0x00FF) << 8;
        result |= (mStorage[mReadPos++] & 0x00FF) << 16;
        result |= (mStorage[mReadPos++] & 0x00FF) << 24;
        return result;
    }

    public long readInt64() {
        if (mReadPos >= mStorage.length || mStorage.length - mReadPos < 8) {
            return 0L;
        }
        long result = (mStorage[mReadPos++] & 0x00FF);
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 8;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 16;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 24;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 32;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 40;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 48;
        result |= (long) (mStorage[mReadPos++] & 0x00FF) << 56;
        return result;
    }

    public int readInt16() {
        if (mReadPos >= mStorage.length || mStorage.length - mReadPos < 2) {
            return 0;
        }

        // The result is unsigned, from 0 to 65535: bytes FF FF give 65535, not -1.
        int result = (mStorage[mReadPos++] & 0x00FF);
        result |= (mStorage[mReadPos++] & 0x00FF) << 8;

        return result;
    }

    public int readInt8() {
        if (mReadPos >= mStorage.length) {
            return 0;
        }
        return (mStorage[mReadPos++] & 0x00FF);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt32());
    }

    public double readDouble() {
        if (mReadPos >= mStorage.length || mStorage.length - mReadPos < 8) {
            return 0.0;
        }

        // Wrapping at an offset puts the view's position at mReadPos, so getDouble reads those
        // eight bytes. mReadPos is advanced by hand because the view is a separate buffer.
        ByteBuffer bb = ByteBuffer.wrap(mStorage, mReadPos, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        mReadPos += 8;

        return bb.getDouble();
    }

    public String readCString2() {
        // The length prefix takes one or two bytes. Below 0x80 the byte is the length itself; with
        // the high bit set, the length is the low seven bits plus the next byte times 128. Bytes
        // 85 02 give 5 + 2 * 128 = 261 bytes.
        int size = readByte();
        if (size == 0) {
            return "";
        }
        if ((size & 0x80) != 0) {
            size = (size & 0x007f) + readByte() * 128;
        }

        return readCharToString(size);
    }

    public String readString() {
        // A two-byte unsigned length prefix is followed by that many bytes, decoded with the
        // platform default charset. If the body would run past the array, the prefix is still
        // consumed but the body is not.
        int size = readInt16();
        int pos = mReadPos + size;
        String result;
        if (pos <= mStorage.length && size > 0) {
            result = new String(mStorage, mReadPos, size);
            mReadPos = pos;
        } else {
            result = "";
        }

        return result;
    }

    public String readCharToString(int length) {
        int pos = mReadPos + length;
        String result;
        if (pos <= mStorage.length && length > 0) {
            result = new String(mStorage, mReadPos, length);
            mReadPos = pos;
        } else {
            result = "";
        }

        return result;
    }

    public byte readByte() {
        if (mReadPos >= mStorage.length) {
            return 0;
        }
        return mStorage[mReadPos++];
    }

    public void writeInt64(long value) {
        checkResize(8);
        mByteBuffer.putLong(value);
    }

    public void writeInt32(int value) {
        checkResize(4);
        mByteBuffer.putInt(value);
    }

    public void writeInt16(long value) {
        // Writes the low two bytes of value, little-endian: 0x1234 becomes 34 12.
        checkResize(OP_CODE_LEN_16);
        mByteBuffer.put(long2Bytes(value, ByteOrder.LITTLE_ENDIAN), 0, OP_CODE_LEN_16);
    }

    public void writeInt8(byte v) {
        checkResize(1);
        mByteBuffer.put(v);
    }

    public void writeUInt32(long v) {
        checkResize(4);
        // long2Bytes gives eight little-endian bytes and only the first four are written, so
        // values up to 0xFFFFFFFF fit.
        byte[] bytes = long2Bytes(v, ByteOrder.LITTLE_ENDIAN);
        mByteBuffer.put(bytes, 0, 4);
    }

    public void writeString(String ss) {
        // The prefix is the encoded byte count, matching the layout readString expects.
        writeInt16(ss.getBytes().length);
        checkResize(ss.getBytes().length);
        try {
            mByteBuffer.put(ss.getBytes());
        } catch (Exception e) {

        }
    }

    public void checkResize(int extraBytes) {
        // Growth stops here once mStorage.length + extraBytes reaches 65000, and a put past the end
        // then throws BufferOverflowException.
        if (mStorage.length + extraBytes >= ASCS_MSG_BUFFER_SIZE) {
            return;
        }
        // Grows to twice the bytes needed. With 1024 bytes and position 1022, a 4-byte write needs
        // 1026 and reserves 2052.
        if (mStorage.length < mByteBuffer.position() + extraBytes) {
            reserveStorage((mByteBuffer.position() + extraBytes) * 2);
        }
    }

    public void reserveStorage(int size) {
        byte[] oldStorage = mStorage;
        mStorage = new byte[size];
        // A smaller size keeps only the first size bytes. The write position and byte order carry
        // over to the new wrapper, so the position must not be past size.
        System.arraycopy(oldStorage, 0, mStorage, 0, Math.min(oldStorage.length, size));
        int pos = mByteBuffer.position();
        ByteOrder order = mByteBuffer.order();
        mByteBuffer = ByteBuffer.wrap(mStorage);
        mByteBuffer.position(pos);
        mByteBuffer.order(order);
    }

    public void clear() {
        // Zeroes the bytes and resets the read cursor; the write position is left as it is.
        Arrays.fill(mStorage, (byte) 0);
        mReadPos = 0;
    }

    public boolean Initialize(byte[] msg, int msgLen) {
        if (msg == null || msgLen == 0 || msg.length == 0) {
            return false;
        }
        if (msgLen < 0 || msgLen > msg.length) {
            return false;
        }
        // Grows to exactly msgLen when needed. The copy always starts at index 0 and mReadPos
        // returns to 0, while the write position is not touched.
        if (msgLen > mStorage.length) {
            reserveStorage(msgLen);
        }
        mReadPos = 0;
        System.arraycopy(msg, 0, mStorage, 0, msgLen);
        return true;
    }

    public void InitSendMsg(int opcode) {
        clear();
        mByteBuffer.position(0);
        m_opcode = opcode;
        m_senderID = 0;
        // Replaces the array with a fresh 1024-byte one, dropping any growth from an earlier
        // message; the write position stays at 0.
        reserveStorage(DEFAULT_BUFFER_SIZE);
        if (mStorage.length < OP_CODE_LEN_16) {
            checkResize(OP_CODE_LEN_16);
        }
        // The opcode is written as a little-endian 16-bit value at the start of the message.
        writeInt16(m_opcode);
    }

    public void parseOpcode() {
        if (mStorage.length < OP_CODE_LEN_16) {
            return;
        }
        // Reads at the current mReadPos, so it expects a freshly initialized packet; mReadPos is
        // then set to 2 either way.
        m_opcode = readInt16();
        mReadPos = 2; // 跳过opcode
    }

    @Override
    public void finalize() throws Throwable {
        mStorage = null;
        super.finalize();
    }

    public int getMsgLen() {
        if (mByteBuffer != null) {
            return mByteBuffer.position();
        }
        return 0;
    }

    public void setByteBufferOder(ByteOrder order) {
        mByteBuffer.order(order);
    }

    public static long bytes2Long(byte[] bs, ByteOrder order) {
        long value = 0L;
        // Takes bs[0] as the most significant byte, shifting left 8 bits per step, and needs at
        // least eight bytes: 00 00 00 00 00 00 01 02 gives 0x0102.
        for (int i = 0; i < 8; ++i) {
            value <<= 8;
            int b = (bs[i] & 0xFF);// 丢弃高24位
            value |= b;
        }
        return value;
    }

    public static byte[] long2Bytes(long value, ByteOrder order) {
        byte[] bs = new byte[8];
        for (int i = 0; i < 8; ++i) {
            // Big-endian puts the most significant byte first; any other order puts the least
            // significant byte first, so 0x0102 gives 02 01 followed by six zero bytes.
            bs[i] = (byte) ((value >> ((order == ByteOrder.BIG_ENDIAN) ? (8 * (8 - 1 - i)) : (8 * i))) & 0xFF);
        }
        return bs;
    }
}
