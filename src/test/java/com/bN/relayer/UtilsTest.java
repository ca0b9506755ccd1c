/*
 * Checks that Utils.compress and decompress round-trip and that decompress gives null on bad
 * input. It then checks Utils.bytesCriptDecript: a different output on each encryption, decryption
 * through both the two- and three-argument forms, and the same array returned when the key is
 * null.
 */
package com.bN.relayer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Compression and encryption of the relayer's data. */
public class UtilsTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    /**
     * The text is repeated 30 times so it compresses well, and it includes accented letters that
     * take more than one UTF-8 byte.
     */
    private static final byte[] DATA = "{operazione:\"RICAMBI\", search:\"*\"} è così".repeat(30).getBytes(StandardCharsets.UTF_8);

    @Test
    public void compressRoundTripAndBadData() {
        byte[] z = Utils.compress(DATA);
        assertTrue(z.length < DATA.length);
        assertArrayEquals(DATA, Utils.decompress(z));
        assertArrayEquals(new byte[0], Utils.decompress(Utils.compress(new byte[0])));

        // Plain text, half of a compressed stream and null all give null rather than throwing.
        assertNull(Utils.decompress("testo non compresso".getBytes(StandardCharsets.UTF_8)));
        assertNull(Utils.decompress(Arrays.copyOf(z, z.length / 2)));
        assertNull(Utils.decompress(null));
    }

    @Test
    public void encryptRoundTripAndNullKey() {
        byte[] e1 = Utils.bytesCriptDecript(DATA, KEY, true);
        byte[] e2 = Utils.bytesCriptDecript(DATA, KEY, true);
        // a new IV each time
        assertFalse(Arrays.equals(e1, e2));
        assertArrayEquals(DATA, Utils.bytesCriptDecript(e1, KEY));
        assertArrayEquals(DATA, Utils.bytesCriptDecript(e2, KEY, false));

        byte[] other = Utils.bytesCriptDecript(e1, "fedcba9876543210".getBytes(StandardCharsets.UTF_8));
        // A wrong key may give null or other bytes, but never the original data.
        assertFalse(other != null && Arrays.equals(other, DATA));
        // The first 20 bytes of a ciphertext are too few to decrypt and give null.
        assertNull(Utils.bytesCriptDecript(Arrays.copyOf(e1, 20), KEY));

        // before the registration there is no key: the data goes as it is
        assertSame(DATA, Utils.bytesCriptDecript(DATA, null, true));
        assertSame(DATA, Utils.bytesCriptDecript(DATA, null));
    }
}
