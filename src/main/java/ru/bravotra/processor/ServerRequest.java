/*
 * Builds one server request as three pieces that the dispatcher reads back: an action string, a
 * credentials string and a binary body. The constructor maps the numeric type to an action name
 * and, for each listed type except login and register, fills the credentials from the stored user
 * guid and hash. setHeader appends encoded name=value pairs to the action, while setParameter and
 * setAttachment append bytes to the body and record each piece's offset and length as a header. A
 * callback must be set before the dispatcher asks for it, since getCallback throws otherwise.
 */
package ru.bravotra.processor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.property.Codec;

/**
 * Server request: the action with its header parameters, an optional body and
 * the user credentials.
 */
final class ServerRequest implements HttpRequest {
    private final ProcessorMIDlet app;

    private StringBuffer path;
    private StringBuffer credentials;
    /**
     * The action name is derived from this once in the constructor; getType reports it unchanged.
     */
    private final byte type;
    private ByteArrayOutputStream body;
    private ResponseCallback listener;
    /**
     * Running byte count of the body, used as the start offset recorded for the next parameter or
     * attachment.
     */
    private int offset;

    ServerRequest(byte requestType) {
        app = ProcessorMIDlet.getInstance();
        this.type = requestType;
        this.path = new StringBuffer();
        this.credentials = new StringBuffer();
        offset = 0;

        // A type that is not listed leaves both the action and the credentials empty.
        switch (this.type) {
            // Login and register take no stored credentials; callers supply them through setCookie
            // instead.
            case 5:
                this.path.append("login");
                break;
            case 4:
                this.path.append("register");
                break;
            case 3:
                this.path.append("changestatus");
                appendCredentials();
                break;
            case 0:
                // Both contact listings use the same action and differ only in the all flag: 0 for
                // type 0 and 1 for type 6.
                this.path.append("get_contacts").append(';').append("all=0");
                appendCredentials();
                break;
            case 6:
                this.path.append("get_contacts").append(';').append("all=1");
                appendCredentials();
                break;
            case 1:
                this.path.append("create_contact");
                appendCredentials();
                break;
            case 2:
                this.path.append("delete_contact");
                appendCredentials();
                break;
            case 13:
                this.path.append("update_contact");
                appendCredentials();
                break;
            case 8:
                this.path.append("messages_info");
                appendCredentials();
                break;
            case 7:
                this.path.append("find_users");
                appendCredentials();
                break;
            case 11:
                this.path.append("getuserinfo");
                appendCredentials();
                break;
            case 14:
                this.path.append("query");
                appendCredentials();
                break;
            case 12:
                this.path.append("changeuserinfo");
                appendCredentials();
                break;
            case 9:
                this.path.append("get_message");
                appendCredentials();
                break;
            case 10:
                this.path.append("send_message");
                appendCredentials();
                break;
			
			case 15:
				this.path.append("homedirs");
				appendCredentials();
				break;
			case 16:
				this.path.append("dir");
				appendCredentials();
				break;
			case 17:
				this.path.append("mkfile");
				appendCredentials();
				break;
			case 18:
				this.path.append("mkdir");
				appendCredentials();
				break;
			case 19:
				this.path.append("file");
				appendCredentials();
				break;
			case 20:
				this.path.append("fileinfo");
				appendCredentials();
				break;
			case 21:
				this.path.append("getlicense");
				appendCredentials();
				break;
			case 22:
				this.path.append("weblink");
				appendCredentials();
				break;
			case 23:
				this.path.append("findcat");
				appendCredentials();
				break;
			case 24:
				this.path.append("copy");
				appendCredentials();
				break;
			case 25:
				this.path.append("getshared");
				appendCredentials();
				break;
			case 26:
				this.path.append("rmfile");
				appendCredentials();
				break;
        }
    }

    public final void setHeader(String headerName, String headerValue) {
        if (headerName != null && headerValue != null) {
            // Each header adds ';name=value' with the value passed through Codec.encode; the name
            // is appended as given.
            this.path.append(';').append(headerName).append('=').append(
					Codec.encode(headerValue));
        } else {
            // A null name or value is rejected instead of being written into the action as text.
            throw new IllegalArgumentException(
				"Can't append param=" + headerName + " value=" + headerValue +
				" to request");
        }
    }

    public final void setParameter(String headerName, String parameterValue) {
        // The value is encoded first and then turned into bytes with the platform default charset,
        // so the recorded length is the encoded byte count, not the character count.
        byte[] chunk = Codec.encode(parameterValue).getBytes();

        if (this.body == null) {
            this.body = new ByteArrayOutputStream();
        }

        try {
            this.body.write(chunk);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Grammar: <type>;param=offset,length;...;...
        StringBuffer headerValue = new StringBuffer(3);
        // Example: an encoded first value of 5 bytes gives the header value '0,5' and moves offset
        // to 5; a following 3-byte value gives '5,3' and moves offset to 8.
        headerValue
            .append(String.valueOf(this.offset))
            .append(',')
            .append(String.valueOf(chunk.length));

        // The offset,length text also passes through Codec.encode inside setHeader.
        setHeader(headerName, headerValue.toString());

        this.offset += chunk.length;
    }

    public final void setAttachment(String headerName, byte[] attachment) {
        if (body == null) {
            body = new ByteArrayOutputStream();
        }

        try {
            // Attachment bytes are written raw, without Codec, into the same body as the
            // parameters, so offsets continue across both.
            body.write(attachment);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Grammar: <type>;param=n,m;...;...;
        StringBuffer headerValue = new StringBuffer(3);
        headerValue.append(String.valueOf(this.offset)).append(',').append(
				String.valueOf(attachment.length));

        setHeader(headerName, headerValue.toString());

        this.offset += attachment.length;
    }

    public final void setCookie(String login, String passw) {
        if (login != null && passw != null) {
            // Appended as login;password, the same shape appendCredentials uses for guid;hash.
            credentials.append(login).append(';').append(passw);
        } else {
            throw new IllegalArgumentException(
				"Can't append login=" + login + " passw=" + passw +
				" to request");
        }
    }

    public final byte[] getPayload() {
        if (body == null) {
            // With no parameters or attachments, the payload is an empty, non-null array.
            return new byte[0];
        }

        return body.toByteArray();
    }

    public final String getAuthToken() {
        return this.credentials.toString();
    }

    public final String getAction() {
        return this.path.toString();
    }

    public final byte getType() {
        return this.type;
    }

    public final void setCallback(ResponseCallback listener) {
        this.listener = listener;
    }

    public final ResponseCallback getCallback() {
        // A request submitted without setCallback fails here with IllegalStateException when its
        // callback is asked for.
        if (this.listener != null) {
            return this.listener;
        }

        throw new IllegalStateException("Can't return responseListener because it's null");
    }

    /**
     * Fills the request's credentials buffer, if it is empty, with:
     * <p>
     * userGuid;userHash
     */
    private void appendCredentials() {
        // Only an empty buffer is filled, so credentials already present are kept.
        if (credentials.length() <= 0) {
            credentials
                .append(app.loadSetting("userguid", null))
                .append(';')
                .append(app.loadSetting("userhash", null));
        }
    }
}
