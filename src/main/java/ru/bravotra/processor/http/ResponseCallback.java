/*
 * HttpSender reports each request's result here: a response stream or an error code.
 */
package ru.bravotra.processor.http;

import java.io.InputStream;

public interface ResponseCallback {

    void onData(HttpRequest request, InputStream stream);

    void onFailure(HttpRequest request, int error);
}
