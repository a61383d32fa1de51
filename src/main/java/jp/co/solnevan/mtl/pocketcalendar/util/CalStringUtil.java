package jp.co.solnevan.mtl.pocketcalendar.util;

import java.io.UnsupportedEncodingException;

/**
 * Strings to and from UTF-8 bytes for the passcode cipher.
 */
class CalStringUtil {

    static byte[] getBytes(String str) throws UnsupportedEncodingException {
        return str.getBytes("UTF-8");
    }

    static String toString(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-8");
    }
}
