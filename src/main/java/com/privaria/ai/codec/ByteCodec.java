/*
 * Static helpers that convert an int to and from four little-endian bytes, and render byte arrays
 * as uppercase hex text with a separator between bytes.
 */
package com.privaria.ai.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteCodec {

    //Integer转4byte小字节序内存布局
    public static byte[] intToBytes(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
    }

    //4byte小字节序内存布局转Integer
    public static int bytesToInt(byte[] b) {
        int value= 0;

        // Reads only b[0] to b[3], so b needs at least four bytes; for example, {0x01, 0x02, 0, 0}
        // gives 0x0201 = 513.
        for(int i = 0; i < 4; i++) {
            int shift= i * 8;
            value +=(b[i] & 0xFF) << shift;
        }
        return value;
    }

    private static final char[] HEXCHAR= "0123456789ABCDEF".toCharArray();

    //byte数组转16进制字符串
    public static String bytesToHex(byte[] bytes, String symbol){
        if(bytes== null) {
            return null;
        }
        if(bytes.length== 0) {
            return "";
        }

        char[] hexChars= HEXCHAR;
        int symbol_len= symbol.length();
        char[] symbol_chars= symbol.toCharArray();

        // Each byte takes two hex digits, and a separator goes between neighbours: two bytes with
        // ":" give "0A:FF", length 5. The symbol must be non-null because its length is read.
        char[] out= new char[2* bytes.length +(bytes.length- 1)* symbol_len];
        for(int j=0;j< bytes.length; j++){
            int v= bytes[j]& 0xFF;
            int pos =(2+ symbol_len)* j;
            out[pos] = hexChars[v >>> 4];
            out[pos+ 1] = hexChars[v & 0x0F];
            if(j < bytes.length- 1){
                for(int k= 0; k< symbol_chars.length; k++){
                    out[pos+2+k] = symbol_chars[k];
                }
            }
        }
        return new String(out);
    }

}
