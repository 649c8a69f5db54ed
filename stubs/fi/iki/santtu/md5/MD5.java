package fi.iki.santtu.md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the MD5 library the client was built with (not served by any
 * registry): the members ProcessorUtil.hashMd5 calls, handing the work on to
 * the JDK's MessageDigest.
 */
public class MD5 {

    private MessageDigest digest;

    public void Init() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void Update(String text) {
        try {
            digest.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public byte[] Final() {
        return digest.digest();
    }

    public static String asHex(byte[] hash) {
        StringBuffer hex = new StringBuffer(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            hex.append(Character.forDigit((hash[i] >> 4) & 0x0f, 16));
            hex.append(Character.forDigit(hash[i] & 0x0f, 16));
        }
        return hex.toString();
    }
}
