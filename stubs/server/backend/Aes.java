package backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's body cipher (its AesUtil): AES/CBC with PKCS#7 padding (a plain JVM calls it PKCS5Padding),
 * key = the first 16 bytes of the key string, IV = the same 16 bytes, uppercase hex on the wire.
 */
final class Aes {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String HEX = "0123456789ABCDEF";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Aes() {
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        if (key.getBytes(StandardCharsets.UTF_8).length < 16) {
            throw new IllegalArgumentException("key shorter than 16 bytes");
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return c;
    }

    static String encrypt(String key, byte[] clear) {
        try {
            return hex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(clear));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String encrypt(String key, String clear) {
        return encrypt(key, clear.getBytes(StandardCharsets.UTF_8));
    }

    /** The clear bytes, or null when the text is no hex or the key does not fit it. */
    static byte[] decrypt(String key, String hexText) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key).doFinal(unhex(hexText.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex");
            }
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    /** A random key string of letters and digits (16 of them make an AES key). */
    static String randomKey(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    static int randomInt(int from, int to) {
        return from + RANDOM.nextInt(to - from);
    }
}
