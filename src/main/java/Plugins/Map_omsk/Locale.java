/*
 * Turns the raw name bytes read from the map data into Java strings, decoding them as windows-1251
 * text.
 */
package Plugins.Map_omsk;

import java.io.UnsupportedEncodingException;

/**
 * Text encoding of the map files: street names are stored in windows-1251.
 */
public class Locale {
    /**
     * Decodes the bytes of one name from windows-1251.
     */
    static String decodeString(byte[] name) throws UnsupportedEncodingException {
	return new String(name, "windows-1251");
    }
}
