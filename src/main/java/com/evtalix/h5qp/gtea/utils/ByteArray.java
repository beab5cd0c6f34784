/*
 * Growable byte buffer with one cursor, m_nPosition, shared by reads and writes, plus a logical
 * length and a capacity. Writes store at the cursor, grow the backing array by factors of 1.5
 * through ResizeBuf and extend the length only when they pass its end; reads consume from the
 * cursor. Fixed-width integers follow the m_bLittleEndian flag, which defaults to little-endian. A
 * variable-length 29-bit integer form and a UTF-8 string form are also provided. Because the
 * cursor is shared, data just written is read back only after setPosition moves the cursor back,
 * for example to 0.
 */
package com.evtalix.h5qp.gtea.utils;

public final class ByteArray {
    /**
     * Backing array of size m_nBuffSize; only the first m_nLength bytes hold data.
     */
    private byte[] m_Data = null;
    private int m_nBuffSize = 0;
    private int m_nLength = 0;
    /**
     * Always between 0 and m_nLength after any public call that moves it.
     */
    private int m_nPosition = 0;
    private boolean m_bLittleEndian = true;
    
    public ByteArray() {
        m_nPosition = 0;
        m_nLength = 0;
        m_nBuffSize = 1024 * 4;
        m_Data = new byte[m_nBuffSize];
    }
    
    /**
     * Copies bytes 0 to m_nLength whatever the cursor position is, so unread and already-read
     * bytes are both included.
     */
    public byte[] cloneRawData() {
        byte[] data = new byte[m_nLength];
        System.arraycopy(m_Data, 0, data, 0, m_nLength);
        return data;
    }
    
    /**
     * Capacity grows by half until it covers size, e.g. a request for 8000 from 4096 goes 4096,
     * 6144, 9216. Only the first m_nLength bytes are copied into the new array.
     */
    private void ResizeBuf(int size) {
        if (size > m_nBuffSize) {
            while (m_nBuffSize < size)
                m_nBuffSize = m_nBuffSize * 3 / 2;
            byte[] data = new byte[m_nBuffSize];
            System.arraycopy(m_Data, 0, data, 0, m_nLength);
            m_Data = data;
        }
    }
    
    public int bytesAvailable() {
        return m_nLength - m_nPosition;
    }
    
    public int length() {
        return m_nLength;
    }

    public boolean getLittleEndian() {
        return this.m_bLittleEndian;
    }
    public void setLittleEndian(boolean v) {
        this.m_bLittleEndian = v;
    }
    
    public int getPosition() {
        return m_nPosition;
    }
    /**
     * Positions past the end are clamped to m_nLength, so the cursor cannot move into capacity
     * beyond the data.
     */
    public void setPosition(int p) {
        if (p >= m_nLength)
            m_nPosition = m_nLength;
        else
            m_nPosition = p;
    }
    
    /**
     * Keeps the backing array and capacity. Old bytes stay in memory and are overwritten by later
     * writes.
     */
    public void clear() {
        m_nPosition = 0;
        m_nLength = 0;
    }
    
    public void dispose() {
        m_nPosition = 0;
        m_nLength = 0;
        m_nBuffSize = 0;
        m_Data = null;
    }
    
    /**
     * There is no check against m_nLength, so callers must make sure bytesAvailable() is positive
     * first.
     */
    public byte readByte() {
        return m_Data[m_nPosition++];
    }
    
    /**
     * Writing at a cursor inside the data overwrites in place; the length grows only when the
     * cursor passes its end.
     */
    public void writeByte(byte value) {
        ResizeBuf(m_nPosition + 1);
        m_Data[m_nPosition++] = value;
        if (m_nLength < m_nPosition)
            m_nLength = m_nPosition;
    }
        
    /**
     * The count is cut to bytesAvailable(), so the returned array can be shorter than len.
     */
    public byte[] readBytes(int len) {
        int readlen = len;
        if (bytesAvailable() < len)
            readlen = bytesAvailable();
        byte[] data = new byte[readlen];
        System.arraycopy(m_Data, m_nPosition, data, 0, readlen);
        m_nPosition += readlen;
        return data;
    }

    /**
     * The copy gets this buffer's endianness and starts at position 0 with length readlen, ready
     * for reading.
     */
    public ByteArray readByteArray(int len) {        
        int readlen = len;
        if (bytesAvailable() < len)
            readlen = bytesAvailable();
        ByteArray data = new ByteArray();
        data.m_bLittleEndian = this.m_bLittleEndian;
        data.ResizeBuf(readlen);
        System.arraycopy(m_Data, m_nPosition, data.m_Data, 0, readlen);
        m_nPosition += readlen;
        data.m_nLength = readlen;
        return data;
    }
    
    /**
     * A len that is negative or larger than the array means the whole array, so writeBytes(buf,
     * -1) writes all of buf.
     */
    public void writeBytes(byte[] data, int len) {
        int writelen;
        if (len >= 0 && len <= data.length)
            writelen = len;
        else
            writelen = data.length;
        if (writelen > 0) {
            ResizeBuf(m_nPosition + writelen);
            System.arraycopy(data, 0, m_Data, m_nPosition, writelen);
            m_nPosition += writelen;
            if (m_nLength < m_nPosition)
                m_nLength = m_nPosition;
        }
    }
    
    /**
     * Copies the source's unread bytes from its cursor onward; the source's cursor is not
     * advanced.
     */
    public void writeByteArray(ByteArray data) {
        int writelen = data.bytesAvailable();
        if (writelen > 0) {
            ResizeBuf(m_nPosition + writelen);
            System.arraycopy(data.m_Data, data.m_nPosition, m_Data, m_nPosition, writelen);
            m_nPosition += writelen;
            if (m_nLength < m_nPosition)
                m_nLength = m_nPosition;
        }
    }
    
    /**
     * Up to three bytes with the high bit set add 7 bits each; a fourth byte adds all 8 bits.
     * Bytes 0x81 0x00 give (1 << 7) | 0 = 128.
     */
    public int readInt29() {
        int readnum = 0;
        int value = 0;
        byte current = readByte();

        while ((current & 0x80) != 0 && readnum < 3) {
            value = (value << 7) | (current & 0x7f);
            readnum++;
            current = readByte();
        }
        if (readnum < 3)
            value = (value << 7) | (current & 0x7f);
        else
            value = (value << 8) | (current & 0xff);
        return value;
    }
    
    /**
     * Inverse of readInt29. For 0x200000 the four-byte branch writes 0x80, 0xC0, 0x80, 0x00, and
     * readInt29 rebuilds 0x40, then 0x2000, then (0x2000 << 8) = 0x200000. Returns whether
     * anything was written.
     */
    public boolean writeInt29(int value) {
        boolean written = false;
        // Values above 0x1fffffff and negative values are refused and nothing is written.
        if (value >= 0 && value <= 0x1fffffff) {
            if (value <= 0x7f) {
                writeByte((byte)value);
                written = true;
            } else {
                byte[] buf = new byte[4];
                if (value <= 0x3fff) {
                    buf[0] = (byte)((value >> 7 & 0x7f) | 0x80);
                    buf[1] = (byte)(value & 0x7f);
                    writeBytes(buf, 2);
                    written = true;
                } else if (value <= 0x1fffff) {
                    buf[0] = (byte)((value >> 14 & 0x7f) | 0x80);
                    buf[1] = (byte)((value >> 7 & 0x7f) | 0x80);
                    buf[2] = (byte)(value & 0x7f);
                    writeBytes(buf, 3);
                    written = true;
                } else {
                    buf[0] = (byte)((value >> 22 & 0x7f) | 0x80);
                    buf[1] = (byte)((value >> 15 & 0x7f) | 0x80);
                    buf[2] = (byte)((value >> 8 & 0x7f) | 0x80);
                    buf[3] = (byte)(value & 0xff);
                    writeBytes(buf, 4);
                    written = true;
                }
            }
        }
        return written;
    }
            
    /**
     * In little-endian mode 0x1234 is written as 0x34 then 0x12.
     */
    public void writeShort(short value) {
        byte[] buf = new byte[2];
        if (!m_bLittleEndian) {
          buf[0] = (byte)(value >> 8 & 0xff);
          buf[1] = (byte)(value & 0xff);
        } else {
          buf[1] = (byte)(value >> 8 & 0xff);
          buf[0] = (byte)(value & 0xff);
        }
        writeBytes(buf, 2);
    }

    /**
     * Returns 0 without moving the cursor when fewer than 2 bytes remain, so a stored 0 and a
     * short buffer look the same.
     */
    public short readShort() {
        short result = 0;
        if (bytesAvailable() >= 2) {
            byte[] buf = readBytes(2);
            int value = 0;
            if (!m_bLittleEndian) {
                value |= (buf[0] & 0xff) << 8;
                value |= (buf[1] & 0xff);
            } else {
                value |= (buf[1] & 0xff) << 8;
                value |= (buf[0] & 0xff);
            }
            result = (short)value;
        }
        return result;
    }   
    
    public void writeInt(int value) {
        byte[] buf = new byte[4];
        if (!m_bLittleEndian) {
            buf[0] = (byte)(value >> 24 & 0xff);
            buf[1] = (byte)(value >> 16 & 0xff);
            buf[2] = (byte)(value >> 8 & 0xff);
            buf[3] = (byte)(value & 0xff);
        } else {
            buf[3] = (byte)(value >> 24 & 0xff);
            buf[2] = (byte)(value >> 16 & 0xff);
            buf[1] = (byte)(value >> 8 & 0xff);
            buf[0] = (byte)(value & 0xff);
        }
       writeBytes(buf, 4);
    }

    /**
     * Same rule as readShort: with fewer than 4 bytes left it returns 0 and consumes nothing.
     */
    public int readInt() {
        if (bytesAvailable() < 4)
            return 0;
        else {
            byte[] buf = readBytes(4);
            int value;
            if (!m_bLittleEndian) {
                value = (buf[0] & 0xff) << 24;
                value |= (buf[1] & 0xff) << 16;
                value |= (buf[2] & 0xff) << 8;
                value |= (buf[3] & 0xff);
            } else {
                value = (buf[3] & 0xff) << 24;
                value |= (buf[2] & 0xff) << 16;
                value |= (buf[1] & 0xff) << 8;
                value |= (buf[0] & 0xff);
            }
            return value;
        }
    }   

    public void writeInt64(long value) {
        byte[] buf = new byte[8];
        if (!m_bLittleEndian) {
            buf[0] = (byte)((value >> 56) & 0xff);
            buf[1] = (byte)((value >> 48) & 0xff);
            buf[2] = (byte)((value >> 40) & 0xff);
            buf[3] = (byte)((value >> 32) & 0xff);
            buf[4] = (byte)((value >> 24) & 0xff);
            buf[5] = (byte)((value >> 16) & 0xff);
            buf[6] = (byte)((value >> 8) & 0xff);
            buf[7] = (byte)(value & 0xff);
        } else {
            buf[7] = (byte)((value >> 56) & 0xff);
            buf[6] = (byte)((value >> 48) & 0xff);
            buf[5] = (byte)((value >> 40) & 0xff);
            buf[4] = (byte)((value >> 32) & 0xff);
            buf[3] = (byte)((value >> 24) & 0xff);
            buf[2] = (byte)((value >> 16) & 0xff);
            buf[1] = (byte)((value >> 8) & 0xff);
            buf[0] = (byte)(value & 0xff);
        }
        writeBytes(buf, 8);
    }
    
    public long readInt64() {
        if (bytesAvailable() < 8)
            return 0;
        else {
            byte[] buf = readBytes(8);
            long value;
            if (!m_bLittleEndian) {
                // Each byte is widened to long before shifting, because Java masks an int shift
                // count to 5 bits and a shift by 56 would act as a shift by 24.
                value = (long)(buf[0] & 0xff) << 56;
                value |= ((long)(buf[1] & 0xff) << 48);
                value |= ((long)(buf[2] & 0xff) << 40);
                value |= ((long)(buf[3] & 0xff) << 32);
                value |= ((long)(buf[4] & 0xff) << 24);
                value |= ((long)(buf[5] & 0xff) << 16);
                value |= ((long)(buf[6] & 0xff) << 8);
                value |= (buf[7] & 0xff);
            } else {
                value = (long)(buf[7] & 0xff) << 56;
                value |= ((long)(buf[6] & 0xff) << 48);
                value |= ((long)(buf[5] & 0xff) << 40);
                value |= ((long)(buf[4] & 0xff) << 32);
                value |= ((long)(buf[3] & 0xff) << 24);
                value |= ((long)(buf[2] & 0xff) << 16);
                value |= ((long)(buf[1] & 0xff) << 8);
                value |= (buf[0] & 0xff);
            }
            return value;
        } 
    }
    
    /**
     * charAt yields UTF-16 units no larger than 0xffff, so a character outside the basic plane is
     * written as two 3-byte sequences, one per surrogate. No length prefix or terminator is
     * written.
     */
    public void writeUTF8Bytes(String value) {
        int len = value.length();
        for (int i = 0; i < len; i++) {
            int c = value.charAt(i);
            if (c <= 0x7f)
                writeByte((byte)c);
            else if (c <= 0x7ff) {
                writeByte((byte)(c >> 6 | 192));
                writeByte((byte)(c & 63 | 128));
            } else if (c <= 0xffff) {
                writeByte((byte)(c >> 12 | 224));
                writeByte((byte)(c >> 6 & 63 | 128));
                writeByte((byte)(c & 63 | 128));
            } else {
                writeByte((byte)(c >> 18 | 240));
                writeByte((byte)(c >> 12 & 63 | 128));
                writeByte((byte)(c >> 6 & 63 | 128));
                writeByte((byte)(c & 63 | 128));
            }
        }
    }
    
    /**
     * Builds a string from code points; a value above 0xffff becomes a surrogate pair, and an
     * invalid code point throws IllegalArgumentException.
     */
    private String fromCharCode(int ... codePoints) {
        return new String(codePoints, 0, codePoints.length);
    }
    
    /**
     * len is honoured only when it is between 0 and bytesAvailable(); any other value reads
     * everything left. Each lead byte picks the sequence length: below 224 two bytes, below 240
     * three, otherwise four. For example 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
     */
    public String readUTF8Bytes(int len) {
        int readlen;
        if (len >= 0 && len < bytesAvailable())
            readlen = len;
        else
            readlen = bytesAvailable();
        if (readlen > 0) {
            int max = m_nPosition + readlen;
            int value = 0;
            StringBuilder s = new StringBuilder();
            while (m_nPosition < max) {
                int c = readByte() & 0xff;
                if (c >= 128) {
                    if (c < 224) {
                        int c2 = readByte();
                        value = (c & 63) << 6 | (c2 & 127);
                        s.append(fromCharCode(value));
                    } else if (c < 240) {
                        int c2 = readByte();
                        int c3 = readByte();
                        value = (c & 31) << 12 | (c2 & 127) << 6 | (c3 & 127);
                        s.append(fromCharCode(value));
                    } else {
                        int c2 = readByte();
                        int c3 = readByte();
                        int c4 = readByte();
                        value = (c & 15) << 18 | (c2 & 127) << 12 | (c3 & 127) << 6 | (c4 & 127);
                        s.append(fromCharCode(value));
                    }
                }
                else if (c == 0)
                    break;
                else
                    s.append(fromCharCode(c));
            }
            return s.toString();
        }
        return "";
    }
}
