/*
 * Encodes Java values into a tagged binary form in a ByteArray and decodes them back. Each value
 * starts with a one-byte type tag. Strings, doubles and binary data follow the tag with an Int29
 * byte length and then the bytes. Arrays and maps are first encoded into a scratch ByteArray, so
 * their total byte length can be written ahead of the content. decode reads one value at the
 * current position and recurses for nested values, and encode recurses the same way.
 */
package com.evtalix.h5qp.gtea.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GTP {
    /**
     * These are the type tags written as the first byte of each value. decode reads VALUE_LEN as a
     * bare Int29, but encode never writes it.
     */
    public static final int VALUE_NULL = 0x01;
    public static final int VALUE_BOOL = 0x02;
    public static final int VALUE_BYTE = 0x03;
    public static final int VALUE_INT32 = 0x04;
    public static final int VALUE_INT64 = 0x05;
    public static final int VALUE_DOUBLE = 0x06;
    public static final int VALUE_STRING = 0x07;
    public static final int VALUE_DATE = 0x08;
    public static final int VALUE_BIN = 0x09;

    public static final int VALUE_LEN = 0x0a;

    public static final int VALUE_ARRAY = 0x20;
    public static final int VALUE_DICT = 0x21;

    /**
     * Reads one value at bin's current position and returns it boxed, as a List for an array or a
     * HashMap for a map. VALUE_NULL or an unknown tag returns null after reading only the tag
     * byte.
     */
    public static final Object decode(ByteArray bin) {
        Object result = null;
        byte type = bin.readByte();
        switch (type) {
            case VALUE_NULL:
                break;
            case VALUE_BOOL:
            {
                // Only 0x01 decodes as true; any other byte is false.
                result = new Boolean(bin.readByte() == 0x01);
            }
            break;
            case VALUE_BYTE:
            {
                result = new Byte(bin.readByte());
            }
            break;
            case VALUE_INT32:
            {
                result = new Integer(bin.readInt());
            }
            break;
            case VALUE_INT64:
            {
                result = new Long(bin.readInt64());
            }
            break;
            case VALUE_DOUBLE: {
                // Doubles travel as decimal text, and text that Double.valueOf cannot parse throws
                // NumberFormatException.
                int datalen = bin.readInt29();
                String datastr = bin.readUTF8Bytes(datalen);
                result = Double.valueOf(datastr).doubleValue();
            }
            break;
            case VALUE_STRING: {
                int datalen = bin.readInt29();
                result = bin.readUTF8Bytes(datalen);
            }
            break;
            case VALUE_DATE: {
                Date date = new Date();
                date.setTime(bin.readInt64());
                result = date;
            }
            break;
            case VALUE_BIN: {
                int datalen = bin.readInt29();
                result = bin.readByteArray(datalen);
            }
            break;
            case VALUE_LEN: {
                result = bin.readInt29();
            }
            break;
            case VALUE_ARRAY: {
                int datalen = bin.readInt29();
                // The element block is read out as its own ByteArray and decoded from its start,
                // so the element reads move through data rather than bin.
                ByteArray data = bin.readByteArray(datalen);
                data.setPosition(0);

                int elemnum = data.readInt29();
                ArrayList<Object> alist = new ArrayList<Object>();
                for (int i = 0; i < elemnum; i++) {
                    alist.add(decode(data));
                }
                result = alist;
            }
            break;
            case VALUE_DICT: {
                int dicdatalen = bin.readInt29();
                ByteArray data = bin.readByteArray(dicdatalen);
                data.setPosition(0);

                // the entry count is skipped; entries are read until the data runs out
                data.readInt29();
                Map<String, Object> dict = new HashMap<String, Object>();
                while (data.bytesAvailable() > 0) {
                    Object key = GTP.decode(data);
                    Object value = GTP.decode(data);
                    // Entries are dropped when the key is not a String or the value decodes to
                    // null, and the HashMap keeps no entry order.
                    if ((key != null) && (key instanceof String)) {
                        if (value != null) {
                            dict.put((String) key, value);
                        }
                    }
                }
                result = dict;
            }
            break;
        }
        return result;
    }

    /**
     * Counts code units below 128 as one byte. Surrogate pairs count 3+3 rather than 4; the length
     * must match what writeUTF8Bytes emits.
     */
    public static final int UTF8Len(String str)
    {
        int len = 0;
        for(int i = 0; i < str.length(); i++)
        {
            // Example: "a", U+00E9 and U+20AC count 1 + 2 + 3 = 6 bytes.
            int ch = str.charAt(i);
            if(ch < 128)
            {
                len++;
            }
            else if(ch <= 2047)
            {
                len+=2;
            }
            else if(ch <= 65535)
            {
                len+=3;
            }
        }
        return len;
    }

    /**
     * null is written as VALUE_NULL, so a list keeps its positions.
     */
    public static final boolean encode(Object o, ByteArray bin)
    {
        // The type checks run in order and the first match wins. A value that matches none writes
        // nothing and returns false.
        boolean ret = true;
        if (o == null) {
            bin.writeByte((byte)GTP.VALUE_NULL);
        } else if(o instanceof Boolean) {
            bin.writeByte((byte)GTP.VALUE_BOOL);
            Boolean bo = (Boolean)o;
            if (bo) {
                bin.writeByte((byte)0x01);
            } else {
                bin.writeByte((byte)0x00);
            }
        } else if(o instanceof Byte) {
            bin.writeByte((byte)GTP.VALUE_BYTE);
            bin.writeByte((Byte)o);
        } else if(o instanceof Integer) {
            bin.writeByte((byte)GTP.VALUE_INT32);
            bin.writeInt((Integer)o);
        } else if(o instanceof Long) {
            bin.writeByte((byte)GTP.VALUE_INT64);
            bin.writeInt64((Long)o);
        } else if(o instanceof Double) {
            bin.writeByte((byte)GTP.VALUE_DOUBLE);
            // String concatenation uses Double.toString, so 1.5 is written as length 3 followed by
            // "1.5", and Double.valueOf in decode reads back the same double.
            String str = "" + ((Double)o).doubleValue();
            bin.writeInt29(GTP.UTF8Len(str));
            bin.writeUTF8Bytes(str);
        } else if (o instanceof Date) {
            bin.writeByte((byte)GTP.VALUE_DATE);
            Date dt = (Date)o;
            bin.writeInt64(dt.getTime());
        } else if (o instanceof String) {
            bin.writeByte((byte)GTP.VALUE_STRING);
            String str = (String)o;
            bin.writeInt29(GTP.UTF8Len(str));
            bin.writeUTF8Bytes(str);
        } else if (o instanceof ByteArray) {
            bin.writeByte((byte)GTP.VALUE_BIN);
            ByteArray bao = (ByteArray)o;
            // The length prefix is the buffer's full length(), and its position is moved to 0
            // before it is written.
            bao.setPosition(0);
            bin.writeInt29(bao.length());
            bin.writeByteArray(bao);
        } else if (o instanceof byte[]) {
            bin.writeByte((byte)GTP.VALUE_BIN);
            byte[] bao = (byte[])o;
            bin.writeInt29(bao.length);
            bin.writeBytes(bao, bao.length);
        } else if (o instanceof ArrayList) {
            ArrayList<Object> array = (ArrayList<Object>)o;
            ByteArray elembin = new ByteArray();
            elembin.writeInt29(array.size());
            for (int i = 0; i < array.size(); i++) {
                // An element of an unsupported type is written as null, so the count stays true.
                if (!GTP.encode(array.get(i), elembin)) {
                    GTP.encode(null, elembin);
                }
            }
            elembin.setPosition(0);
            bin.writeByte((byte)GTP.VALUE_ARRAY);
            bin.writeInt29(elembin.length());
            bin.writeByteArray(elembin);
        } else if(o instanceof Map) {
            Map<String, Object> dict = (Map<String, Object>)o;
            ByteArray elembin = new ByteArray();
            ByteArray keybin = new ByteArray();
            ByteArray valuebin = new ByteArray();
            // The count is dict.size(), taken before any entry is skipped below. decode reads
            // entries until the block ends and does not rely on this count.
            elembin.writeInt29(dict.size());
            Iterator iter = dict.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iter.next();
                // keybin and valuebin are reused for every entry, so each is cleared before it is
                // encoded into.
                keybin.clear();
                GTP.encode(entry.getKey(), keybin);
                keybin.setPosition(0);

                valuebin.clear();
                GTP.encode(entry.getValue(), valuebin);
                valuebin.setPosition(0);
                
                // An entry whose key or value wrote nothing because of an unsupported type is left
                // out. A null value writes VALUE_NULL and is kept, though decode then drops it.
                if (keybin.length() > 0 && valuebin.length() > 0) {
                    elembin.writeByteArray(keybin);
                    elembin.writeByteArray(valuebin);
                }
            }
            elembin.setPosition(0);
            bin.writeByte((byte)GTP.VALUE_DICT);
            bin.writeInt29(elembin.length());
            bin.writeByteArray(elembin);
        } else {
            ret = false;
        }
        return ret;
    }
}
