/*
 * Checks how a request builds its action string and payload. Header values are percent-encoded,
 * and body parts are named by their offset and length in the payload: "Ян" encodes to 12 ASCII
 * bytes, so the attachment starts at offset 12 and its third byte is at index 14. Credentials set
 * on one request must survive another request being created afterwards.
 */
package ru.bravotra.processor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerRequestTest {

    @Test
    public void headersAreEncodedAndBodyPartsNamedByOffsetAndLength() throws Exception {
        ServerRequest request = new ServerRequest((byte) 4);
        request.setHeader("userhash", "a;b=c");
        request.setParameter("username", "Ян");
        request.setAttachment("filecontent", new byte[] {1, 2, 3});
        assertEquals("register;userhash=a%3Bb%3Dc;username=0%2C12;filecontent=12%2C3", request.getAction());
        byte[] payload = request.getPayload();
        assertEquals("%D0%AF%D0%BD", new String(payload, 0, 12, "US-ASCII"));
        assertEquals(3, payload[14]);
    }

    @Test
    public void eachRequestKeepsItsOwnCredentials() throws Exception {
        ServerRequest login = new ServerRequest((byte) 5);
        login.setCookie("100001", "hash");
        new ServerRequest((byte) 4); // registration, made before the login went out
        assertEquals("100001;hash", login.getAuthToken());
    }
}
