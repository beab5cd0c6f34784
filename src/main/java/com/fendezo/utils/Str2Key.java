/*
 * Hashes a string's UTF-8 bytes into a 32-bit key, mixing even-indexed and odd-indexed bytes with
 * different shifts. Null or empty input gives 0.
 */
package com.fendezo.utils;

public final class Str2Key {

    public static final int Make(String str) {
        int key = 0;
        if (str!=null && str.length()!=0) {
            ByteArray bin = new ByteArray();
            bin.writeUTF8Bytes(str);
            bin.setPosition(0);
 
            long hash = 2863311530L;
            for (int i=0;i<bin.length();i++) {
                // c is signed, so a byte of 0x80 or above widens to a negative long; the mask
                // after each step cuts the hash back to 32 bits.
                byte c = bin.readByte();
                if ( (i&0x01) ==0) {
                    hash ^= ((hash << 7) & 0xffFFffFFL) ^ c ^ ((hash >> 3) & 0xffFFffFFL);
                } else {
                    hash ^= ~(((hash << 11) & 0xffFFffFFL) + (c ^ ((hash >> 5) & 0xffFFffFFL)));
                }
                hash &= 0xffFFffFFL;
            }

            bin.dispose();

            key = (int)(0xffFFffFFL & hash);
        }
        return key;
    }
}
