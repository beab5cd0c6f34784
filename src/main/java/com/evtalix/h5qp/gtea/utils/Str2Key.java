/*
 * Hashes a string into a 32-bit int key by folding its UTF-8 bytes into a fixed seed, with one
 * shift-and-xor step for even byte positions and another for odd ones. Null or empty input gives
 * 0, and the result may be negative.
 */
package com.evtalix.h5qp.gtea.utils;

public final class Str2Key {
    public static final int Make(String str)
    {
        int result = 0;
        if (str != null && str.length() != 0) {
            ByteArray bin = new ByteArray();
            bin.writeUTF8Bytes(str);
            bin.setPosition(0);
            long hash = 0xaaaaaaaaL;
            byte c;
            long t1, t2, t3, t4;
            for(int index = 0; index < bin.length(); index++) {
                // c is a signed byte, so bytes of 0x80 and above enter as negative values that
                // also flip the upper bits of the state.
                c = bin.readByte();
                if((index & 0x01) == 0) {
                    t1 = ((hash << 7) & 0xffffffffL);
                    t2 = ((hash >> 3) & 0xffffffffL);
                    t3 = t1 ^ c;
                    t4 = t3 ^ t2;
                    hash ^= t4;
                } else {
                    t1 = ((hash << 11) & 0xffffffffL);
                    t2 = ((hash >> 5) & 0xffffffffL);
                    t3 = c ^ t2;
                    t4 = t1 + t3;
                    hash ^= ~t4;
                }
                // The state stays 32-bit: bits above it are dropped after every step.
                hash &= 0xffffffffL;
            }
            bin.dispose();
            result = (int)(hash & 0xffffffffL);

        } else {
            result = 0;
        }
        return result;
    }
}
