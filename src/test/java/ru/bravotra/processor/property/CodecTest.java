/*
 * Checks Codec's percent encoding: a value containing Cyrillic letters and the separators ; = & ,
 * % encodes only to URL-safe characters and decodes back unchanged. Null stays null, and text with
 * nothing encoded in it decodes to itself.
 */
package ru.bravotra.processor.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodecTest {

    @Test
    public void roundTripKeepsSeparatorsOutOfTheValue() {
        String value = "Привет; a=b & c,d 100% ~ok";
        String encoded = Codec.encode(value);
        assertTrue(encoded, encoded.matches("[A-Za-z0-9._~%-]*"));
        assertEquals(value, Codec.decode(encoded));
    }

    @Test
    public void plainValuesAndNullPassUnchanged() {
        assertNull(Codec.decode(null));
        assertNull(Codec.encode(null));
        assertEquals("", Codec.decode(""));
        assertEquals("0", Codec.decode("0"));
        assertEquals("http://203.0.113.42/jc/a.do?", Codec.decode("http://203.0.113.42/jc/a.do?"));
    }
}
