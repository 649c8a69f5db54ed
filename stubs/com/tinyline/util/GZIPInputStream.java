package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the TinyLine gzip reader the client was built with (not served
 * by any registry): HttpSender's constructor call, handed on to java.util.zip.
 */
public class GZIPInputStream extends java.util.zip.GZIPInputStream {

    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }
}
