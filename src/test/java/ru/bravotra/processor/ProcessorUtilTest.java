/*
 * Checks that the voice codec turns every byte value into characters from 0x40 to 0x7f and back.
 * Decoding yields whole groups of three bytes, so 256 bytes come back as 258, and the first 256
 * must match.
 */
package ru.bravotra.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProcessorUtilTest {

    @Test
    public void voiceCodingKeepsEveryByteValue() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String text = ProcessorUtil.encode(all);
        for (int i = 0; i < text.length(); i++) {
            assertEquals(0x40, text.charAt(i) & 0xc0); // printable 0x40..0x7f
        }
        byte[] decoded = ProcessorUtil.decode(text);
        assertEquals(258, decoded.length); // groups of three: two bytes of padding
        assertArrayEquals(all, Arrays.copyOf(decoded, 256));
    }
}
