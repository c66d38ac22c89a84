package backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Builds the sockets' binary bodies: little-endian ints, zero-padded UTF-8 fields, length-prefixed strings. */
final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bytes i(int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
        return this;
    }

    /** A fixed field: the UTF-8 text cut at a character boundary to fit, then zero bytes. */
    Bytes fixed(String s, int size) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, size);
        while (n < b.length && n > 0 && (b[n] & 0xC0) == 0x80) {
            n--;
        }
        out.write(b, 0, n);
        out.write(new byte[size - n], 0, size - n);
        return this;
    }

    /** An int32 length, then the UTF-8 bytes. */
    Bytes str(String s) {
        return lenBytes(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
    }

    Bytes lenBytes(byte[] b) {
        i(b.length);
        return raw(b);
    }

    Bytes raw(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    byte[] done() {
        return out.toByteArray();
    }

    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A fixed field as the app reads it: UTF-8, zero bytes and spaces trimmed. */
    static String fixedAt(byte[] b, int offset, int size) {
        return new String(Arrays.copyOfRange(b, offset, offset + size), StandardCharsets.UTF_8).trim();
    }
}
