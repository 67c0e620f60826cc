package org;

/**
 * Stand-in for the public-domain org.Base64 class (not on any registry): only the two members
 * the code calls, handing on to java.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** Line breaks and other whitespace in the text are skipped. */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }
}
