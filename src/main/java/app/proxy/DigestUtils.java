package app.proxy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class DigestUtils {
    public static String toHex(byte[] arr) {
        StringBuilder builder = new StringBuilder();

        for (byte a : arr) {
            // Each byte becomes two uppercase hex digits, negative bytes included (-1 gives "FF").
            // A 16-byte MD5 gives 32 characters.
            builder.append(String.format("%02X", a));
        }

        return builder.toString();
    }

    public static byte[] md5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new RuntimeException("md5", e);
        }
    }
}
