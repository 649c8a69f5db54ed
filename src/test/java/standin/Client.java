package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.property.Codec;

/**
 * Test helper: another PocketNET client, sending raw requests to the stand-in
 * as the protocol has them (x-action headers, body parameters by offset,length).
 */
public final class Client {

    private final PocketNetServer server;
    public final String guid;
    public final String hash;

    private Client(PocketNetServer server, String guid, String hash) {
        this.server = server;
        this.guid = guid;
        this.hash = hash;
    }

    public static Client register(PocketNetServer server, String name, String password) {
        String hash = ProcessorUtil.hashMd5(password);
        // Registration goes out with an empty guid and hash, so its auth value is just ";".
        String reply = (String) new Client(server, "", "").send("register", "userhash", hash, "username", "@" + name);
        // The guid is the digits between the userguid tags. If the reply holds none, replaceAll
        // leaves the whole reply in its place.
        return new Client(server, reply.replaceAll(".*<userguid>(\\d+)</userguid>.*", "$1"), hash);
    }

    /** sends the action; names starting with '@' in the values are body parameters */
    public Object send(String action, String... namesAndValues) {
        StringBuilder xAction = new StringBuilder(action);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Arguments come in name/value pairs. An odd count ends with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            if (value.startsWith("@")) {
                // The encoded text is appended to the body, and the header carries
                // "offset,length". A 5-byte value after an empty body gives "0,5"; the next one
                // starts at 5.
                byte[] bytes = Codec.encode(value.substring(1)).getBytes(StandardCharsets.US_ASCII);
                value = body.size() + "," + bytes.length;
                body.write(bytes, 0, bytes.length);
            }
            xAction.append(';').append(namesAndValues[i]).append('=').append(Codec.encode(value));
        }
        // The request goes straight to answer(), with no HTTP in between. The auth is "guid;hash".
        return server.answer(new PocketNetServer.Request(xAction + ";zip=1", guid + ";" + hash, body.toByteArray()));
    }

    /** the client of an account made on the phone */
    public static Client existing(PocketNetServer server, String guid) {
        return new Client(server, guid, server.users.get(guid).hash);
    }

    /** the decoded value of the first attribute of that name in a reply */
    public static String attribute(Object reply, String name) {
        // The leading space keeps a name from matching inside a longer one, e.g. "username" inside
        // "fusername".
        java.util.regex.Matcher value = java.util.regex.Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher((String) reply);
        return value.find() ? Codec.decode(value.group(1)) : null;
    }

    public boolean online() {
        return server.users.get(guid).online;
    }
}
