/*
 * Performs a worker's POST requests. send resolves the URL, openConnection sets the headers,
 * writeBody streams the payload, and execute reads the response and hands it to the request's
 * callback. A 200 response stream, unzipped when the content type mentions gzip, goes to onData;
 * any other status goes to onFailure. IOException, SecurityException and InterruptedException
 * become -2, -3 and -4. cancel sets aborted, which execute checks between steps, and either closes
 * the open connection or reports -5 at once.
 */
package ru.bravotra.processor.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ru.bravotra.processor.ProcessorMIDlet;

final class HttpSender {

    /**
     * Set when a connection opens, and cleared on each failure and abort path in execute.
     */
    private boolean busy;
    private boolean aborted;
    /**
     * True from openConnection until closeConnection runs; cancel uses it to choose between
     * closing the connection and failing the request directly.
     */
    private boolean connectionOpen;

    private String url;

    private long bytesSent;
    /**
     * Percent of the payload written so far, updated after each chunk.
     */
    private int progress;

    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;

    private HttpRequest request;

    HttpSender(String url) {
        if (url == null)
            throw new NullPointerException();

        this.url = url;

        busy = false;
        aborted = false;
        connectionOpen = false;

        request = null;

        bytesSent = 0;
        progress = 0;
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Returns true when a 200 response reached onData, and false on an abort seen before that, any
     * other status, or an exception.
     */
    public final boolean send(HttpRequest request) {

        // The resolved URL is stored back in url, so it is also what the next send passes to
        // resolveUrl.
        url = resolveUrl();

        aborted = false;
        this.request = request;

        return execute(this.request);
    }

    /**
     * With no connection open, the request is failed here with -5 and dropped; otherwise the
     * connection is closed.
     */
    public final void cancel() {

        aborted = true;

        if (connectionOpen) {
            closeConnection();
        } else {

            busy = false;

            if (request != null) {
                request.getCallback().onFailure(request, -5);
                request = null;
            }
        }
    }

    /**
     * The connection argument is not read. A new connection is opened to url and marked open, and
     * the byte count is reset.
     */
    private HttpConnection openConnection(HttpConnection connection, HttpRequest request)
            throws IOException {

        connection = (HttpConnection) Connector.open(url);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("x-auth", request.getAuthToken());
        connection.setRequestProperty("x-action", request.getAction() + ";zip=1");
        connection.setRequestProperty("x-version", "1.0");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Connection", "close");

        connectionOpen = true;

        busy = true;

        this.bytesSent = 0;

        return connection;
    }

    /**
     * Writes the payload in 1024-byte chunks and then closes the stream. For 2500 bytes this means
     * writes of 1024, 1024 and 452, with progress 40, 81 and 100. execute calls it only for a
     * non-empty payload.
     */
    private OutputStream writeBody (HttpConnection connection, OutputStream output, HttpRequest request)
            throws IOException, InterruptedException {

        output = connection.openOutputStream();

        byte[] buffer = request.getPayload();

        int from = 0;
        int to = 0;

        // write the payload in chunks of 1024 bytes
        do {
            if (from + 1024 <= buffer.length) {

                to = 1024;
                output.write(buffer, from, to);
                from += to;

            } else {
                to = buffer.length - from;
                output.write(buffer, from, to);
                from += to;
            }

            bytesSent = from;
            progress = (int) (bytesSent * 100 / buffer.length);

            System.out.println(progress + ", " + buffer.length + " : " + from);

        } while (from < buffer.length);

        output.close();

        return output;
    }

    private boolean execute(HttpRequest request) {

        boolean success = true;

        try {

            connection = openConnection(connection, request);

            // aborted is checked after each blocking step, so a cancel arriving in between stops
            // the send and returns false.
            if(!aborted && request.getPayload().length > 0) {
                 output = writeBody (connection, output, request);
            } else if(aborted) {
                busy = false;

                return false;
            }

            if(aborted) {
                busy = false;

                return false;
            }

            int code = connection.getResponseCode();

            if (!aborted && code == 200) {
                input = connection.openInputStream();

                if (aborted) {
                    busy = false;

                    return false;
                }

                String encoding = connection.getHeaderField("content-type");

                if(encoding != null && encoding.indexOf("gzip") != -1) {
                    input = new com.tinyline.util.GZIPInputStream(input);
                }

                request.getCallback().onData(request, input);

                input.close();

                busy = true;
            } else {

                // An aborted request that got a 200 also lands here, but only a non-200 status is
                // reported.
                if (code != 200) {
                    request.getCallback().onFailure(request, code);
                }

                busy = false;
                success = false;
            }

        } catch (IOException e) {
            busy = false;
            success = false;
            request.getCallback().onFailure(request, -2);
        } catch (SecurityException e) {
            busy = false;
            success = false;
            request.getCallback().onFailure(request, -3);
        } catch (InterruptedException e) {
            busy = false;
            success = false;
            request.getCallback().onFailure(request, -4);
        } finally {
            // As a finally block, this runs on the early returns too, so closeConnection is called
            // and the request reference is cleared.
            closeConnection();

            this.request = null;
        }

        return success;
    }

    /**
     * When connectionOpen is already false, only the connection itself is closed. Otherwise the
     * flag is cleared and input, output and connection are closed in that order. IOException is
     * printed, not thrown.
     */
    private void closeConnection() {
        try {

            if (!connectionOpen) {
                if (connection != null) {
                    connection.close();
                }
            } else {

                connectionOpen = false;

                if (input != null)
                    input.close();

                if (output != null)
                    output.close();

                if (connection == null)
                    return;

                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the "URL" setting through ProcessorMIDlet, passing the current url as the second
     * argument.
     */
    private String resolveUrl() {
        return ProcessorMIDlet.getInstance().loadSetting("URL", this.url);
    }
}
