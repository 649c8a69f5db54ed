/*
 * Describes a request to the senders: HttpSender builds a POST from getAuthToken, getAction and
 * getPayload, and reports the outcome through getCallback.
 */
package ru.bravotra.processor.http;

public interface HttpRequest {

    public void setHeader(String name, String value);

    public void setCookie(String name, String value);

    public void setParameter(String name, String value);

    public void setAttachment(String name, byte[] content);

    public byte[] getPayload();

    public String getAction();

    public byte getType();

    public String getAuthToken();

    public void setCallback(ResponseCallback callback);

    public ResponseCallback getCallback();
}
