/*
 * Serializes values to a tagged binary form and back. Each value is one type byte followed by its
 * payload. Strings, doubles and binaries carry an Int29 length. Lists and maps are wrapped in a
 * length-prefixed block that begins with an element count. encode and decode mirror each other and
 * recurse for nested lists and maps.
 */
package com.fendezo.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class GTP {

	public static final int VALUE_NULL = 1;
	public static final int VALUE_BOOL = 2;
	public static final int VALUE_BYTE = 3;
	public static final int VALUE_INT32 = 4;
	public static final int VALUE_INT64 = 5;
	public static final int VALUE_DOUBLE = 6;
	public static final int VALUE_STRING = 7;
	public static final int VALUE_DATE = 8;
	public static final int VALUE_BIN = 9;
	public static final int VALUE_LEN = 10;
	/**
	 * Lists and maps use codes 32 and 33, apart from the scalar codes 1 to 10.
	 */
	public static final int VALUE_ARRAY = 16+16;
	public static final int VALUE_DICT = 16+17;
	
	public static final Object decode(ByteArray bin) {
		Object	o = null;
		byte	type = bin.readByte();
		// A type byte with no matching case leaves o null, and its payload is not consumed.
		switch (type) {
		case VALUE_STRING:
			int strlen = bin.readInt29();
			o = bin.readUTF8Bytes(strlen);
			break;
			
		case VALUE_INT32:
			o = new Integer(bin.readInt());
			break;

		case VALUE_INT64:
			o = new Long(bin.readInt64());
			break;

		case VALUE_BOOL:
			// Any byte other than 1 decodes as false; encode writes only 1 or 0.
			o = new Boolean(bin.readByte()==1);
			break;
			
		case VALUE_BYTE:
			o = new Byte(bin.readByte());
			break;

		case VALUE_DOUBLE:
			{
				int slen = bin.readInt29();
				String s = bin.readUTF8Bytes(slen);
				// Doubles travel as their decimal text, as encode writes them.
				o = Double.valueOf(s);
			}
			break;
			
		case VALUE_DATE:
			{
				Date dt = new Date();
				dt.setTime(bin.readInt64());
				o = dt;
			}
			break;
			
		case VALUE_BIN:
			{
				int datalen = bin.readInt29();
				ByteArray data = bin.readByteArray(datalen);
				o = data;
			}
			break;
			
		// array|len|count,element,element ...
		case VALUE_ARRAY:
			{
				// The element block is cut out of bin first, so bin moves past the whole list even
				// if an element inside decodes to nothing.
				int datalen = bin.readInt29();
				ByteArray data = bin.readByteArray(datalen);
				data.setPosition(0);
				int elemnum = data.readInt29();
				
				ArrayList alist = new ArrayList();
				for (int i=0;i<elemnum;i++) {
					Object elem = decode(data);
					alist.add(elem);
				}
				o = alist;
			}
			break;
			
		// dict|len|count,key,value,key,value ...
		case VALUE_DICT:
			{
				int datalen = bin.readInt29();
				ByteArray data = bin.readByteArray(datalen);
				data.setPosition(0);
				
				// element count is skipped; pairs are read until the data ends
				data.readInt29();
				Map dict = new HashMap();
				// Only pairs with a String key and a non-null value are kept; the others are read
				// and then dropped.
				while(data.bytesAvailable()>0) {
					Object key = decode(data);
					Object value = decode(data);
					if (key!=null && key instanceof String) {
						if (value!=null) {
							dict.put((String)key, value);
						}
					}
				}
				o = dict;
			}
			break;

		case VALUE_LEN:
			{
				int valuelen = bin.readInt29();
				// Decodes to an Integer that holds the length itself.
				o = valuelen;
			}
			break;
			
		case VALUE_NULL:
			o = null;
			break;
		}
		return o;
	}
	
	/**
	 * The encoded byte count for the length prefix, char by char as writeUTF8Bytes writes them.
	 */
	public static final int UTF8Len(String str){
		int length = 0;
		for(int i=0;i<str.length();i++){
			int ch = (int)str.charAt(i);
			// Every char takes one of the three branches, e.g. A counts 1, é (U+00E9) counts 2 and
			// 中 counts 3. A supplementary character, stored as two surrogate chars, counts 3 + 3 =
			// 6.
			if(ch<0x80)
				length += 1;
			else if(ch <= 0x7ff)
				length += 2;
			else if (ch <= 0xffff)
				length += 3;
		}
		return length;
	}
	/**
	 * Returns false and writes nothing for types it does not know. A caller can check the output
	 * length to see whether anything was written. null is written as VALUE_NULL, so a list keeps
	 * its positions.
	 */
	public static final boolean encode(Object o,ByteArray bin) {
		boolean	bRtn = false;
		if (o == null) {
			bin.writeByte((byte) VALUE_NULL);
			bRtn = true;
		} else if (o instanceof Boolean) {
			bin.writeByte((byte) VALUE_BOOL);
			// bool|1 or 0
			Boolean b = (Boolean) o;
			if (b) {
				bin.writeByte((byte) 1);
			} else {
				bin.writeByte((byte) 0);
			}
			bRtn = true;
		} else if (o instanceof Byte) {
			bin.writeByte((byte) VALUE_BYTE);
			bin.writeByte((Byte) o);
			bRtn = true;
		} else if (o instanceof Integer) {
			bin.writeByte((byte) VALUE_INT32);
			bin.writeInt((Integer) o);
			bRtn = true;
		} else if (o instanceof Long) {
			bin.writeByte((byte) VALUE_INT64);
			bin.writeInt64((Long) o);
			bRtn = true;
		} else if (o instanceof Double) {
			bin.writeByte((byte) VALUE_DOUBLE);
			// For example, 1.5 becomes the text 1.5, which is three bytes after the length.
			String s = ((Double)o).doubleValue() + "";
			bin.writeInt29(UTF8Len(s));
			bin.writeUTF8Bytes(s);
			bRtn = true;
		} else if (o instanceof Date) {
			bin.writeByte((byte) VALUE_DATE);
			Date dt = (Date) o;
			bin.writeInt64((long) dt.getTime());
			bRtn = true;
		} else if (o instanceof String) {
			bin.writeByte((byte) VALUE_STRING);
			String str = (String) o;
			bin.writeInt29(UTF8Len(str));
			bin.writeUTF8Bytes(str);
			bRtn = true;
		} else if (o instanceof ByteArray) {
			bin.writeByte((byte) VALUE_BIN);
			ByteArray bao = (ByteArray)o;
			// The source's position is reset to 0, and the length written is its full length().
			bao.setPosition(0);
			bin.writeInt29(bao.length());
			bin.writeByteArray(bao);
			bRtn = true;
		} else if (o instanceof byte[]) {
			bin.writeByte((byte) VALUE_BIN);
			byte[] bao = (byte[])o;
			bin.writeInt29(bao.length);
			bin.writeBytes(bao, bao.length);
			bRtn = true;
		} else if (o instanceof List) {
			List array = (List) o;
			
			// elements
			ByteArray	elembin = new ByteArray();
			elembin.writeInt29(array.size());
			for (int i=0;i<array.size();i++) {
				// An element of an unsupported type is written as null, so the count stays true.
				if (!encode(array.get(i), elembin))
					encode(null, elembin);
			}
			elembin.setPosition(0);
			// list|len|elements
			bin.writeByte((byte) VALUE_ARRAY);
			bin.writeInt29(elembin.length());
			bin.writeByteArray(elembin);
			
			bRtn = true;
		} else if (o instanceof Map) {
			Map dict = (Map) o;

			// elements
			ByteArray elembin = new ByteArray();
			ByteArray keybin = new ByteArray();
			ByteArray valuebin = new ByteArray();

			elembin.writeInt29(dict.size());
			Set<Entry> entrys = dict.entrySet();
			Iterator<Entry> iter = entrys.iterator();
            while (iter.hasNext()) {  
                // Key and value are encoded into their own buffers first, so a pair is written
                // only when both produced bytes. A skipped pair still counts in dict.size(), which
                // decode does not read. A null value is written as VALUE_NULL, and decode drops it
                // again.
                Entry<String,Object> entry = (Entry)iter.next();
                
                keybin.clear();
                GTP.encode(entry.getKey(),keybin);
                keybin.setPosition(0);
                
                valuebin.clear();
                GTP.encode(entry.getValue(),valuebin);
                valuebin.setPosition(0);
                
                if(keybin.length()>0&&valuebin.length()>0){
    				elembin.writeByteArray(keybin);
    				elembin.writeByteArray(valuebin);
                }
            } 
			
			elembin.setPosition(0);
			// map|len|elements
			bin.writeByte((byte) VALUE_DICT);
			bin.writeInt29(elembin.length());
			bin.writeByteArray(elembin);

			bRtn = true;
		}
		return bRtn;
	}

}
