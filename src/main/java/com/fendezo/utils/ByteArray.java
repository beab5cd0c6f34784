/*
 * A growable in-memory byte buffer with one cursor shared by reads and writes, used to build and
 * parse binary data. Writes land at the cursor and overwrite any bytes already there. They push
 * the logical length out only when they pass its end, and reads consume bytes from the cursor up
 * to that length. Fixed-width integers follow a per-instance endianness flag, which readByteArray
 * passes on to the buffer it creates, while the 29-bit variable-length integer and UTF-8 text use
 * the same byte order either way. Every write method reaches ResizeBuf, directly or through
 * writeByte or writeBytes, so capacity grows before any byte is stored.
 */
package com.fendezo.utils;

public final class ByteArray {

    /**
     * Backing array; only the first m_nLength bytes hold data, the rest is spare capacity.
     */
    private byte[] m_Data = null;
    /**
     * Capacity of m_Data, grown only by ResizeBuf.
     */
    private int m_nBuffSize = 0;
    /**
     * Logical end of the data: the furthest point any write has reached since the last clear.
     */
    private int m_nLength = 0;
    /**
     * Single cursor for reading and writing, so after writing, setPosition(0) is needed before the
     * same bytes can be read back.
     */
    private int m_nPosition = 0;
    /**
     * Affects only the short, int and int64 methods.
     */
    private boolean m_bLittleEndian = true;

    /**
     * Starts empty with a capacity of 4096 bytes.
     */
    public ByteArray()
    {
        this.m_nPosition = 0;
        this.m_nLength = 0;
        this.m_nBuffSize = 4096;
        this.m_Data = new byte[this.m_nBuffSize];
    }

    /**
     * Copies bytes 0 to m_nLength whatever the cursor is, so already-read bytes are included.
     */
    public byte[] cloneRawData()
    {
        byte[] data = new byte[this.m_nLength];
        System.arraycopy(this.m_Data, 0,data,0,this.m_nLength);
        return data;
    }

    /**
     * Multiplies the capacity by 3/2 until it reaches newsize, then copies the first m_nLength
     * bytes across; for example capacity 4096 and newsize 5000 gives 6144. Requests that already
     * fit leave the array untouched.
     */
    private void ResizeBuf(int newsize)
    {
        if (newsize > this.m_nBuffSize)
        {
            while (this.m_nBuffSize < newsize)
            {
                this.m_nBuffSize = this.m_nBuffSize * 3 / 2;
            }
            byte[] data = new byte[this.m_nBuffSize];
            System.arraycopy(this.m_Data, 0, data, 0, this.m_nLength);
            this.m_Data = data;
        }
    }

    public int bytesAvailable() { return this.m_nLength - this.m_nPosition; }
    public int length() { return this.m_nLength; }
    public boolean getLittleEndian() { return this.m_bLittleEndian; }

    public void setLittleEndian(boolean v) {
        this.m_bLittleEndian = v;
    }

    public int getPosition()
    {
        return this.m_nPosition;
    }
    /**
     * Targets at or past the end clamp to the length, e.g. length 10 and setPosition(15) leaves
     * the cursor at 10.
     */
    public void setPosition(int p)
    {
        if (p >= this.m_nLength)
            this.m_nPosition =  this.m_nLength;
        else
            this.m_nPosition = p;
    }

    /**
     * Keeps the array and its capacity; old bytes stay in it but lie past the new length.
     */
    public void clear()
    {
        this.m_nPosition = 0;
        this.m_nLength = 0;
    }

    /**
     * Unlike clear, also releases the backing array and zeroes the capacity.
     */
    public void dispose()
    {
        this.m_nPosition = 0;
        this.m_nLength = 0;
        this.m_nBuffSize = 0;
        this.m_Data = null;
    }

    /**
     * Does not check against m_nLength, so bytesAvailable() must be at least 1 before calling.
     */
    public byte readByte()
    {
        return this.m_Data[this.m_nPosition++];
    }

    /**
     * Overwrites in place when the cursor is inside the data; the length grows only when the
     * cursor passes it.
     */
    public void writeByte(byte value)
    {
        ResizeBuf(this.m_nPosition + 1);
        this.m_Data[this.m_nPosition++] = value;
        if (this.m_nLength < this.m_nPosition)
            this.m_nLength = this.m_nPosition;
    }

    /**
     * Returns fewer bytes when fewer remain: with length 10 and cursor 8, readBytes(5) gives 2
     * bytes and leaves the cursor at 10.
     */
    public byte[] readBytes(int len)
    {
        int readlen = len;
        if (bytesAvailable() < len)
        {
            readlen = bytesAvailable();
        }
        byte[] data = new byte[readlen];
        System.arraycopy(this.m_Data, this.m_nPosition, data, 0, readlen);
        this.m_nPosition += readlen;
        return data;
    }
    /**
     * The result holds the copied bytes with its cursor at 0 and the same byte order as this
     * buffer.
     */
    public ByteArray readByteArray(int len)
    {
        int readlen = len;
        if (bytesAvailable() < len)
        {
            readlen = bytesAvailable();
        }
        ByteArray data = new ByteArray();
        data.m_bLittleEndian = this.m_bLittleEndian;
        // Needed when readlen exceeds the new buffer's default 4096 capacity.
        data.ResizeBuf(readlen);

        System.arraycopy(this.m_Data, this.m_nPosition,data.m_Data,0,readlen);
        this.m_nPosition += readlen;
        // Set here because arraycopy bypasses the write methods that would otherwise track the
        // length.
        data.m_nLength = readlen;
        return data;
    }

    /**
     * A len outside 0 to data.length means the whole array, so writeBytes(buf, -1) writes all of
     * buf; len 0 writes nothing.
     */
    public void writeBytes(byte[] data, int len)
    {
        int writelen;
        if ((len >= 0) && (len <= data.length))
            writelen = len;
        else
            writelen = data.length;
        if (writelen > 0)
        {
            ResizeBuf(this.m_nPosition + writelen);
            System.arraycopy(data,0,this.m_Data,this.m_nPosition,writelen);
            this.m_nPosition += writelen;
            if (this.m_nLength < this.m_nPosition)
                this.m_nLength = this.m_nPosition;
        }
    }
    /**
     * Copies the source's unread bytes, from its cursor to its end, without moving the source's
     * cursor.
     */
    public void writeByteArray(ByteArray data)
    {
        int writelen = data.bytesAvailable();
        if (writelen > 0)
        {
            ResizeBuf(this.m_nPosition + writelen);
            System.arraycopy(data.m_Data,data.m_nPosition,this.m_Data,this.m_nPosition,writelen);
            this.m_nPosition += writelen;
            if (this.m_nLength < this.m_nPosition)
                this.m_nLength = this.m_nPosition;
        }
    }

    /**
     * Each of up to three leading bytes with the high bit set adds 7 bits and continues; a fourth
     * byte adds all 8 bits. Example: 0x81 0x00 gives value 1 after the first byte, then 1 << 7 | 0
     * = 128.
     */
    public int readInt29()
    {
        byte b;
        int value;
        int readnum;
        readnum = 0;
        value = 0;
        b = readByte();
        while (((b & 0x80) != 0) && (readnum < 3))
        {
            value = value << 7 | (b & 0x7F);
            b = readByte();
            readnum += 1;
        }
        // After three continuation bytes the last byte carries 8 bits, giving 7 + 7 + 7 + 8 = 29
        // bits in all.
        if (readnum < 3)
            value = value << 7 | (b & 0x7F);
        else
            value = value << 8 | (b & 0xFF);
        return value;
    }

    /**
     * Negative values and values above 0x1FFFFFFF return false and write nothing; others take 1 to
     * 4 bytes, the shortest form that fits.
     */
    public boolean writeInt29(int value)
    {
        if (value < 0 || value > 0x1FFFFFFF)
            return false;// Out of range
        if (value <= 0x7F)
        {
            writeByte((byte) value);
            return true;
        }
        byte[] buf = new byte[4];
        if (value <= 0x3FFF)
        {
            buf[0] = (byte) ((value >> 7) | 0x80);
            buf[1] = (byte) (value & 0x7F);
            writeBytes(buf, 2);
            return true;
        }
        if (value <= 0x1FFFFF)
        {
            buf[0] = (byte) ((value >> 14) | 0x80);
            buf[1] = (byte) (((value >> 7) & 0x7F) | 0x80);
            buf[2] = (byte) (value & 0x7F);
            writeBytes(buf, 3);
            return true;
        }
        // Four-byte form, e.g. 0x200000 becomes 80 C0 80 00, which readInt29 rebuilds as 0x40,
        // then 0x2000, then 0x2000 << 8 = 0x200000.
        buf[0] = (byte) ((value >> 22) | 0x80);
        buf[1] = (byte) (((value >> 15) & 0x7F) | 0x80);
        buf[2] = (byte) (((value >> 8) & 0x7F) | 0x80);
        buf[3] = (byte) (value & 0xFF);
        writeBytes(buf, 4);
        return true;
    }

    /**
     * For 0x1234, little-endian writes 34 12 and big-endian writes 12 34.
     */
    public void writeShort(short value)
    {
        byte[] buf = new byte[2];
        if (!m_bLittleEndian)
        {
            buf[0] = (byte) ((value >> 8) & 0xFF);
            buf[1] = (byte) (value & 0xFF);
        }
        else
        {
            buf[1] = (byte) ((value >> 8) & 0xFF);
            buf[0] = (byte) (value & 0xFF);
        }
        writeBytes(buf, 2);
    }

    /**
     * Returns 0 and leaves the cursor unmoved when fewer than 2 bytes remain; the final cast turns
     * 0xFFFF into -1.
     */
    public short readShort()
    {
        short s = 0;
        if (bytesAvailable() >= 2)
        {
            byte[] buf;
            int value;
            buf = readBytes(2);
            value = 0;
            if (!m_bLittleEndian)
            {
                value |= (buf[0] & 0xFF) << 8;
                value |= (buf[1] & 0xFF);
            }
            else
            {
                value |= (buf[1] & 0xFF) << 8;
                value |= (buf[0] & 0xFF);
            }
            s = (short) value;
        }
        return s;
    }

    public void writeInt(int value)
    {
        byte[] buf = new byte[4];
        if (!m_bLittleEndian)
        {
            buf[0] = (byte) ((value >> 24) & 0xFF);
            buf[1] = (byte) ((value >> 16) & 0xFF);
            buf[2] = (byte) ((value >> 8) & 0xFF);
            buf[3] = (byte) (value & 0xFF);
        }
        else
        {
            buf[3] = (byte) ((value >> 24) & 0xFF);
            buf[2] = (byte) ((value >> 16) & 0xFF);
            buf[1] = (byte) ((value >> 8) & 0xFF);
            buf[0] = (byte) (value & 0xFF);
        }
        writeBytes(buf, 4);
    }

    /**
     * Returns 0 and leaves the cursor unmoved when fewer than 4 bytes remain, which a caller
     * cannot tell apart from a stored 0.
     */
    public int readInt()
    {
        int value;
        if (bytesAvailable() < 4)
        {
            return 0;
        }
        else
        {
            byte[] buf;
            buf = readBytes(4);
            if (!m_bLittleEndian)
            {
                value = (buf[0] & 0xFF) << 24;
                value |= (buf[1] & 0xFF) << 16;
                value |= (buf[2] & 0xFF) << 8;
                value |= (buf[3] & 0xFF);
            }
            else
            {
                value = (buf[3] & 0xFF) << 24;
                value |= (buf[2] & 0xFF) << 16;
                value |= (buf[1] & 0xFF) << 8;
                value |= (buf[0] & 0xFF);
            }
        }
        return value;
    }

    public void writeInt64(long value)
    {
        byte[] buf = new byte[8];
        if (!m_bLittleEndian)
        {
            buf[0] = (byte) ((value >> 56) & 0xFF);
            buf[1] = (byte) ((value >> 48) & 0xFF);
            buf[2] = (byte) ((value >> 40) & 0xFF);
            buf[3] = (byte) ((value >> 32) & 0xFF);

            buf[4] = (byte) ((value >> 24) & 0xFF);
            buf[5] = (byte) ((value >> 16) & 0xFF);
            buf[6] = (byte) ((value >> 8) & 0xFF);
            buf[7] = (byte) (value & 0xFF);
        }
        else
        {
            buf[7] = (byte) ((value >> 56) & 0xFF);
            buf[6] = (byte) ((value >> 48) & 0xFF);
            buf[5] = (byte) ((value >> 40) & 0xFF);
            buf[4] = (byte) ((value >> 32) & 0xFF);

            buf[3] = (byte) ((value >> 24) & 0xFF);
            buf[2] = (byte) ((value >> 16) & 0xFF);
            buf[1] = (byte) ((value >> 8) & 0xFF);
            buf[0] = (byte) (value & 0xFF);
        }
        writeBytes(buf, 8);
    }

    /**
     * Like readInt, gives 0 without consuming anything when fewer than 8 bytes remain.
     */
    public long readInt64()
    {
        long value;
        if (bytesAvailable() < 8)
        {
            return 0;
        }
        else
        {
            byte[] buf;
            buf = readBytes(8);
            if (!m_bLittleEndian)
            {
                value = (long) (buf[0] & 0xFF) << 56;
                value |= (long) (buf[1] & 0xFF) << 48;
                value |= (long) (buf[2] & 0xFF) << 40;
                value |= (long) (buf[3] & 0xFF) << 32;

                // The long casts through shift 24 matter: an int shifted left 24 with its top bit
                // set would turn negative and sign-extend over the high 32 bits when or-ed in,
                // while shifts of 16 or less stay positive as int.
                value |= (long) (buf[4] & 0xFF) << 24;
                value |= (buf[5] & 0xFF) << 16;
                value |= (buf[6] & 0xFF) << 8;
                value |= (buf[7] & 0xFF);
            }
            else
            {
                value = (long) (buf[7] & 0xFF) << 56;
                value |= (long) (buf[6] & 0xFF) << 48;
                value |= (long) (buf[5] & 0xFF) << 40;
                value |= (long) (buf[4] & 0xFF) << 32;

                value |= (long) (buf[3] & 0xFF) << 24;
                value |= (buf[2] & 0xFF) << 16;
                value |= (buf[1] & 0xFF) << 8;
                value |= (buf[0] & 0xFF);
            }
        }
        return value;
    }

    /**
     * Encodes each UTF-16 char on its own into 1 to 3 bytes, with no length prefix or terminator;
     * e.g. 0xE9 becomes 0xC3 0xA9. A surrogate pair becomes two separate 3-byte sequences.
     */
    public void writeUTF8Bytes(String value)
    {
        int len = value.length();
        for (int i = 0; i < len; i++)
        {
            int c = value.charAt(i);
            if (c <= 0x7F)
            {
                writeByte((byte) c);
            }
            else if (c <= 0x7FF)
            {
                writeByte((byte) ((c >> 6) | 0xC0));
                writeByte((byte) ((c & 0x3F) | 0x80));
            }
            else if (c <= 0xFFFF)
            {
                writeByte((byte) ((c >> 12) | 0xE0));
                writeByte((byte) (((c >> 6) & 0x3F) | 0x80));
                writeByte((byte) ((c & 0x3F) | 0x80));
            }
            else
            {
                writeByte((byte) ((c >> 18) | 0xF0));
                writeByte((byte) (((c >> 12) & 0x3F) | 0x80));
                writeByte((byte) (((c >> 6) & 0x3F) | 0x80));
                writeByte((byte) ((c & 0x3F) | 0x80));
            }
        }
    }
    private String fromCharCode(int... codePoints) {
        return new String(codePoints, 0, codePoints.length);
    }
    /**
     * A negative len, or one at least as large as what remains, reads to the end of the data;
     * returns an empty string when nothing remains.
     */
    public String readUTF8Bytes(int len)
    {
        int readlen;
        if ((len < 0) || (len >= bytesAvailable()))
            readlen = bytesAvailable();
        else
            readlen = len;
        if (readlen > 0)
        {
            int max = this.m_nPosition + readlen;
            int c;
            StringBuilder value = new StringBuilder();
            while (this.m_nPosition < max)
            {
                // Masks the signed byte so lead bytes 0x80 and above compare as unsigned.
                c = readByte() & 0xff;
                if (c >= 0x80)
                {
                    // The lead byte picks the sequence size: below 0xE0 two bytes, below 0xF0
                    // three, otherwise four. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                    if (c < 0xE0)
                    {
                        int c2 = ((int) readByte());
                        value.append(fromCharCode(((c & 0x3F) << 6) | ((c2 & 0x7F))));
                    }
                    else if (c < 0xF0)
                    {
                        int c2 = ((int) readByte());
                        int c3 = ((int) readByte());
                        value.append(fromCharCode(((c & 0x1F) << 12) | ((c2 & 0x7F) << 6) | ((c3 & 0x7F))));
                    }
                    else
                    {
                        int c2 = ((int) readByte());
                        int c3 = ((int) readByte());
                        int c4 = ((int) readByte());
                        value.append(fromCharCode(
                                        (
                                                (( c & 0x0F ) << 18) | ((c2 & 0x7F) << 12) | ((c3 & 0x7F) << 6) | ((c4 & 0x7F)))
                                )
                        );
                    }
                }
                else
                {
                    // A zero byte ends the string early; it has already been consumed, so the
                    // cursor sits just past it.
                    if (c == 0)
                        break;
                    value.append(fromCharCode(c));
                }
            }
            return value.toString();
        }
        else
            return "";
    }
}
