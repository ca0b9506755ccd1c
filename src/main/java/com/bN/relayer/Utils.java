/*
 * Static byte helpers for relayer packets: texts in fixed-width fields, slice comparison and
 * copying, concatenation, 4-byte numbers, zlib compression through Deflater and Inflater, and AES
 * encryption with the IV stored in front. The only shared state is the SecureRandom used for IVs.
 * compress and decompress are inverses, and so are encrypting and decrypting with the same key.
 * intToBytes_inv and bytes2Long are inverses for non-negative values.
 */
package com.bN.relayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers for the relayer packets. Numbers in the 4-byte header fields are stored least
 * significant byte first. Texts are UTF-8.
 */
public class Utils {

    /**
     * One shared SecureRandom gives every encryption a fresh IV.
     */
    private static final SecureRandom mRandom = new SecureRandom();

    public static String array2string(byte[] data, int length) {
        // length counts bytes, so a multi-byte character cut by it decodes as the replacement
        // character.
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Exactly length bytes: the text cut to length, or filled up with pad.
     */
    public static byte[] stringToBytes(String s, int length, byte pad) {
        byte[] ret = new byte[length];
        // Example: "ab" with length 4 and pad 0 gives a, b, 0, 0; a longer text is cut at byte
        // length, possibly inside a multi-byte character.
        Arrays.fill(ret, pad);
        byte[] b = stringToBytes(s);
        System.arraycopy(b, 0, ret, 0, Math.min(b.length, length));
        return ret;
    }

    /**
     * True when the first length bytes of a equal those of b.
     */
    public static boolean arrayCompare(byte[] a, byte[] b, int length) {
        return arrayCompare(a, b, length, 0);
    }

    /**
     * True when length bytes of a, from offset on, equal the first length bytes of b.
     */
    public static boolean arrayCompare(byte[] a, byte[] b, int length, int offset) {
        // Bounds are checked first, so a short or null array gives false instead of an exception.
        // A length of 0 compares equal whenever both arrays exist and offset is at most a.length.
        if (a == null || b == null || a.length < offset + length || b.length < length)
            return false;
        for (int i = 0; i < length; i++)
            if (a[offset + i] != b[i])
                return false;
        return true;
    }

    /**
     * Copies length bytes of src, from offset on, to the start of dest.
     */
    public static void arrayCopy(byte[] dest, byte[] src, int length, int offset) {
        // Precondition: offset + length lies within src and length within dest, otherwise
        // System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(src, offset, dest, 0, length);
    }

    public static byte[] byteConcat(byte[] a, byte b) {
        byte[] ret = Arrays.copyOf(a, a.length + 1);
        ret[a.length] = b;
        return ret;
    }

    public static byte[] bytesConcat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : arrays)
            out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /**
     * Appends up to length bytes of b from offset on; the last chunk of a buffer is shorter.
     */
    public static byte[] bytesConcat(byte[] a, byte[] b, int offset, int length) {
        // n is clamped to what b still holds. For b of 10 bytes, offset 8 and length 4 give n = 2,
        // and an offset past the end gives 0, returning a plain copy of a.
        int n = Math.max(0, Math.min(length, b.length - offset));
        byte[] ret = Arrays.copyOf(a, a.length + n);
        System.arraycopy(b, offset, ret, a.length, n);
        return ret;
    }

    /**
     * Reads the 4-byte field at offset written by intToBytes_inv.
     */
    public static long bytes2Long(byte[] data, int offset) {
        long ret = 0;
        for (int i = 3; i >= 0; i--)
            ret = (ret << 8) | (data[offset + i] & 0xFF);
        return ret;
    }

    public static byte[] intToBytes_inv(int value) {
        // Example: 513 becomes 0x01, 0x02, 0x00, 0x00.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // finish() marks the input complete, so this loop drains the output in 4096-byte rounds
        // until the end of the stream is written.
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        // end frees the Deflater's native memory now rather than at garbage collection.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Returns null when data is null or not a complete compressed stream.
     */
    public static byte[] decompress(byte[] data) {
        if (data == null)
            return null;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // This return ends a loop on truncated input. With no output, no end of stream and
                // the input used up, or a preset dictionary wanted, further calls would never
                // progress.
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
                    return null;
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            // The Inflater is freed on every path, including the early null returns.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * AES/CBC with the 16-byte server key; the random IV goes before the encrypted bytes. A null
     * key (before registration) leaves the data as it is. Returns null when decrypting fails.
     */
    public static byte[] bytesCriptDecript(byte[] data, byte[] key, boolean encrypt) {
        if (key == null || data == null)
            return data;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            if (encrypt) {
                byte[] iv = new byte[16];
                mRandom.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
                // The output is 16 IV bytes plus the ciphertext padded to whole 16-byte blocks, so
                // 20 bytes of data become 16 + 32 = 48 bytes.
                return bytesConcat(iv, cipher.doFinal(data));
            }
            // Less than 32 bytes cannot hold an IV plus one cipher block, so such input gives null
            // before decryption.
            if (data.length < 32)
                return null;
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, 16));
            // A wrong key or damaged bytes usually fail the padding check, which is a
            // GeneralSecurityException and ends as null below.
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static byte[] bytesCriptDecript(byte[] data, byte[] key) {
        // The two-argument form always decrypts.
        return bytesCriptDecript(data, key, false);
    }
}
