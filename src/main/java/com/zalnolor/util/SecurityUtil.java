package com.zalnolor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecurityUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private SecurityUtil() {
    }

    /**
     * Digest of data with the named algorithm ("MD5", "SHA-1", "SHA-256", ...).
     * An unknown algorithm is a programming error, so it is thrown unchecked.
     */
    public static byte[] getMesssageDigest(String algorithm, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm, e);
        }
    }

    /**
     * Lower-case hex, two characters per byte; null gives "".
     */
    public static String BinaryToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
