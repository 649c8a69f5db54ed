/*
 * An in-memory server that the emulated phone and test clients talk to over HTTP. handle serves
 * weblink downloads for GET requests and otherwise parses x-action and x-auth into a Request for
 * answer. answer checks the guid;hash pair and dispatches by action name, falling through to files
 * for folder and file actions. String answers are wrapped in an XML response and gzipped when the
 * request carries zip=1, while byte arrays go out raw. answer is synchronized on the server, and
 * query waits on that same monitor until sendMessage's notifyAll or its deadline, so a long poll
 * releases the lock while it waits.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ru.bravotra.processor.property.Codec;

/**
 * Stand-in for the PocketNET server, which can't be had: the JDK's HTTP server
 * on 127.0.0.1, speaking what the client sends and reads (shared/PROTOCOL.md).
 * Users, contacts, messages, folders and files live in memory; every answer is
 * computed from what was sent before. The port is the system property
 * "pocketnet.port" (0: any free port). It also serves the addresses it gives
 * in "weblink" (GET /weblink/&lt;file id&gt;).
 */
public final class PocketNetServer implements HttpHandler {

    /** error codes, as ProcessorUtil.getErrorMessage reads them */
    static final int NOT_UNDERSTOOD = -1, NOT_ALLOWED = -3, WRONG_CODE = -9;

    static final class User {
        String guid, hash, username = "", firstName = "", secondName = "", birthday = "",
                location = "", additional = "", statusMessage = "";
        int gender, modificator;
        boolean online;
        Date registered = new Date();
        Folder privateFolder, sharedFolder;
        final Map<String, ContactRecord> contacts = new LinkedHashMap<String, ContactRecord>();
        final List<String[]> inbox = new ArrayList<String[]>();
    }

    static final class ContactRecord {
        String id, guid, displayName;
        int visibility;
    }

    static final class Folder {
        String id, name, description;
        User owner;
        final List<StoredFile> files = new ArrayList<StoredFile>();
    }

    static final class StoredFile {
        String id, name, description;
        Folder folder;
        byte[] content;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Folder> folders = new HashMap<String, Folder>();
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private int nextGuid = 100001, nextId = 1;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        PocketNetServer server = new PocketNetServer();
        server.start(Integer.getInteger("pocketnet.port", 8765).intValue());
        System.out.println("PocketNET server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/", this);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/weblink/")) {
                StoredFile file;
                synchronized (this) {
                    file = files.get(path.substring("/weblink/".length()));
                }
                reply(exchange, file == null ? 404 : 200, "application/octet-stream",
                        file == null ? new byte[0] : file.content);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestHeaders().getFirst("x-action"),
                    exchange.getRequestHeaders().getFirst("x-auth"), body);
            Object answer = answer(request);
            if (answer instanceof byte[]) {
                reply(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else {
                byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer
                        + "</response>").getBytes("UTF-8");
                if ("1".equals(request.header("zip"))) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(xml);
                    gzip.close();
                    reply(exchange, 200, "text/xml; gzip", zipped.toByteArray());
                } else {
                    reply(exchange, 200, "text/xml", xml);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    /** x-action, x-auth and the body of one request */
    static final class Request {
        final String action;
        final Map<String, String> headers = new HashMap<String, String>();
        final String auth;
        final byte[] body;

        Request(String xAction, String auth, byte[] body) {
            String[] parts = (xAction == null ? "" : xAction).split(";");
            action = parts[0];
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    headers.put(parts[i].substring(0, eq), Codec.decode(parts[i].substring(eq + 1)));
                }
            }
            this.auth = auth;
            this.body = body;
        }

        String header(String name) {
            return headers.get(name);
        }

        /** the body bytes named by "offset,length" */
        byte[] bytes(String name) {
            String range = headers.get(name);
            if (range == null) {
                return null;
            }
            int comma = range.indexOf(',');
            int offset = Integer.parseInt(range.substring(0, comma));
            int length = Integer.parseInt(range.substring(comma + 1));
            byte[] result = new byte[length];
            System.arraycopy(body, offset, result, 0, length);
            return result;
        }

        /** a body parameter: its bytes are Codec-encoded text */
        String parameter(String name) {
            byte[] raw = bytes(name);
            return raw == null ? null : Codec.decode(new String(raw, java.nio.charset.StandardCharsets.US_ASCII));
        }
    }

    synchronized Object answer(Request request) {
        if ("register".equals(request.action)) {
            return register(request);
        }
        User user = authenticate(request.auth);
        if (user == null) {
            return error(NOT_ALLOWED);
        }
        String action = request.action;
        if ("login".equals(action)) {
            return login(user);
        } else if ("changestatus".equals(action)) {
            return changeStatus(user, request);
        } else if ("query".equals(action)) {
            return query(user, request);
        } else if ("find_users".equals(action)) {
            return findUsers(user, request);
        } else if ("create_contact".equals(action)) {
            return createContact(user, request.header("add_userguid"));
        } else if ("delete_contact".equals(action)) {
            return user.contacts.remove(request.header("id")) == null ? error(NOT_UNDERSTOOD) : "<ok/>";
        } else if ("update_contact".equals(action)) {
            return updateContact(user, request);
        } else if ("getuserinfo".equals(action)) {
            return userInfo(users.get(request.header("fuserguid")));
        } else if ("changeuserinfo".equals(action)) {
            return changeUserInfo(user, request);
        } else if ("send_message".equals(action)) {
            return sendMessage(user, users.get(request.header("to")), request.parameter("message_text"));
        } else if ("getlicense".equals(action)) {
            return license(user, request.header("updatecode"));
        }
        return files(user, request);
    }

    private Object files(User user, Request request) {
        String action = request.action;
        if ("homedirs".equals(action)) {
            return category(user.privateFolder, user.privateFolder.name)
                    + category(user.sharedFolder, user.sharedFolder.name);
        } else if ("dir".equals(action)) {
            Folder folder = folders.get(request.header("id"));
            if (folder == null || !(folder.owner == user || folder == folder.owner.sharedFolder)) {
                return error(NOT_ALLOWED);
            }
            StringBuilder xml = new StringBuilder();
            for (StoredFile file : folder.files) {
                xml.append(file(file));
            }
            return xml.toString();
        } else if ("getshared".equals(action)) {
            StringBuilder xml = new StringBuilder();
            for (User other : users.values()) {
                if (other != user) {
                    xml.append(category(other.sharedFolder, other.username));
                }
            }
            return xml.toString();
        } else if ("findcat".equals(action)) {
            return findFiles(user, request.parameter("name"), request.parameter("desc"));
        } else if ("mkfile".equals(action)) {
            return makeFile(user, request);
        }
        StoredFile file = files.get(request.header("id"));
        if (file == null || !readable(user, file)) {
            return error(NOT_ALLOWED);
        }
        if ("file".equals(action)) {
            return file.content;
        } else if ("weblink".equals(action)) {
            return "<weblink href=\"" + Codec.encode("http://127.0.0.1:" + getPort() + "/weblink/" + file.id) + "\"/>";
        } else if ("copy".equals(action)) {
            Folder destination = folders.get(request.header("destination"));
            if (destination == null || destination.owner != user) {
                return error(NOT_ALLOWED);
            }
            addFile(destination, file.name, file.description, file.content.clone());
            return "<ok/>";
        } else if ("rmfile".equals(action)) {
            if (file.folder.owner != user) {
                return error(NOT_ALLOWED);
            }
            file.folder.files.remove(file);
            files.remove(file.id);
            return "<ok/>";
        }
        return error(NOT_UNDERSTOOD);
    }

    private String register(Request request) {
        String name = request.parameter("username");
        String hash = request.header("userhash");
        if (name == null || name.length() == 0 || hash == null || hash.length() == 0) {
            return error(NOT_UNDERSTOOD);
        }
        User user = new User();
        user.guid = String.valueOf(nextGuid++);
        user.hash = hash;
        user.username = name;
        user.online = true;
        user.privateFolder = addFolder(user, "Private", "Личная папка");
        user.sharedFolder = addFolder(user, "Shared", "Общая папка");
        users.put(user.guid, user);
        return "<userguid>" + user.guid + "</userguid><private id=\"" + user.privateFolder.id
                + "\"/><shared id=\"" + user.sharedFolder.id + "\"/>";
    }

    private User authenticate(String auth) {
        if (auth == null || auth.indexOf(';') < 0) {
            return null;
        }
        User user = users.get(auth.substring(0, auth.indexOf(';')));
        return user != null && user.hash.equals(auth.substring(auth.indexOf(';') + 1)) ? user : null;
    }

    private String login(User user) {
        user.online = true;
        StringBuilder xml = new StringBuilder();
        for (ContactRecord record : user.contacts.values()) {
            User other = users.get(record.guid);
            xml.append("<contact-record").append(attribute("userguid", record.guid))
                    .append(attribute("id", record.id)).append(attribute("username", other.username))
                    .append(attribute("displayname", record.displayName))
                    .append(attribute("status", status(other, user)))
                    .append(attribute("visibility", String.valueOf(record.visibility)))
                    .append(attribute("online-message", other.statusMessage)).append("/>");
        }
        return xml + "<modificator" + attribute("value", String.valueOf(user.modificator)) + "/>"
                + "<online-message" + attribute("value", user.statusMessage) + "/>"
                + "<private id=\"" + user.privateFolder.id + "\"/><shared id=\"" + user.sharedFolder.id + "\"/>";
    }

    private String changeStatus(User user, Request request) {
        int modificator = Integer.parseInt(request.header("modificator"));
        if (modificator == -1) {
            user.online = false;
        } else {
            user.online = true;
            user.modificator = modificator;
        }
        String message = request.parameter("message");
        if (message != null) {
            user.statusMessage = message;
        }
        return "<ok/>";
    }

    /**
     * Whether owner is seen online by viewer: its modificator (0 all, 1 white
     * list, 2 all but the black list, 3 nobody) and viewer's place on owner's list.
     */
    String status(User owner, User viewer) {
        if (!owner.online) {
            return "0";
        }
        ContactRecord record = record(owner, viewer.guid);
        int place = record == null ? 0 : record.visibility;
        boolean seen = owner.modificator == 0 || (owner.modificator == 1 && place == 1)
                || (owner.modificator == 2 && place != 2);
        return seen ? "1" : "0";
    }

    /** owner's contact record for that user, or null */
    private static ContactRecord record(User owner, String guid) {
        for (ContactRecord record : owner.contacts.values()) {
            if (record.guid.equals(guid)) {
                return record;
            }
        }
        return null;
    }

    /** the long poll: waits up to "wait" ms for a message, then hands over what has come */
    private String query(User user, Request request) {
        long deadline = System.currentTimeMillis() + parseLong(request.header("wait"));
        while (user.inbox.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        StringBuilder xml = new StringBuilder();
        for (String[] message : user.inbox) {
            xml.append("<message").append(attribute("userguid", message[0]))
                    .append(attribute("text", message[1])).append(attribute("timestamp", message[2])).append("/>");
        }
        user.inbox.clear();
        for (ContactRecord record : user.contacts.values()) {
            xml.append("<contact-record").append(attribute("userguid", record.guid))
                    .append(attribute("status", status(users.get(record.guid), user))).append("/>");
        }
        return xml.toString();
    }

    private String findUsers(User user, Request request) {
        String guid = request.header("fuserguid");
        int gender = (int) parseLong(request.header("fgender"));
        long minAge = parseLong(request.header("fuserminage"));
        long maxAge = parseLong(request.header("fusermaxage"));
        StringBuilder xml = new StringBuilder();
        for (User other : users.values()) {
            int age = age(other.birthday);
            if (other != user && (empty(guid) || guid.equals(other.guid))
                    && (gender == 0 || gender == other.gender)
                    && (minAge == 0 || (age >= 0 && age >= minAge))
                    && (maxAge == 0 || (age >= 0 && age <= maxAge))
                    && contains(other.username, request.parameter("fusername"))
                    && contains(other.firstName, request.parameter("fuserfirstname"))
                    && contains(other.secondName, request.parameter("fusersecondname"))
                    && contains(other.location, request.parameter("flocation"))
                    && contains(other.additional, request.parameter("fadditional"))) {
                xml.append("<user").append(attribute("userguid", other.guid))
                        .append(attribute("username", other.username))
                        .append(attribute("status", status(other, user))).append("/>");
            }
        }
        return xml.toString();
    }

    /** full years since a birthday written dd.mm.yyyy, yyyy-mm-dd or yyyy; -1 when unknown */
    static int age(String birthday) {
        java.util.regex.Matcher date = java.util.regex.Pattern
                .compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})|(\\d{4})(?:-(\\d{1,2})-(\\d{1,2}))?").matcher(birthday.trim());
        if (!date.matches()) {
            return -1;
        }
        int year = Integer.parseInt(date.group(3) != null ? date.group(3) : date.group(4));
        int month = date.group(2) != null ? Integer.parseInt(date.group(2)) : date.group(5) != null ? Integer.parseInt(date.group(5)) : 1;
        int day = date.group(1) != null ? Integer.parseInt(date.group(1)) : date.group(6) != null ? Integer.parseInt(date.group(6)) : 1;
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        int monthNow = now.get(Calendar.MONTH) + 1;
        if (monthNow < month || (monthNow == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    private String createContact(User user, String guid) {
        User other = users.get(guid);
        if (other == null || other == user) {
            return error(NOT_UNDERSTOOD);
        }
        ContactRecord record = record(user, guid);
        if (record == null) {
            record = new ContactRecord();
            record.id = String.valueOf(nextId++);
            record.guid = guid;
            record.displayName = other.username;
            user.contacts.put(record.id, record);
        }
        return "<contact-record" + attribute("userguid", guid) + attribute("id", record.id)
                + attribute("displayname", record.displayName)
                + attribute("visibility", String.valueOf(record.visibility))
                + attribute("status", status(other, user))
                + attribute("online-message", other.statusMessage) + "/>";
    }

    private String updateContact(User user, Request request) {
        ContactRecord record = user.contacts.get(request.header("id"));
        if (record == null) {
            return error(NOT_UNDERSTOOD);
        }
        record.visibility = Integer.parseInt(request.header("visibility"));
        record.displayName = request.parameter("displayname");
        return "<ok/>";
    }

    private String userInfo(User user) {
        if (user == null) {
            return error(NOT_UNDERSTOOD);
        }
        return "<user" + attribute("userguid", user.guid) + attribute("username", user.username)
                + attribute("userfirstname", user.firstName) + attribute("usersecondname", user.secondName)
                + attribute("usergender", String.valueOf(user.gender)) + attribute("userbirthday", user.birthday)
                + attribute("userlocation", user.location) + attribute("useradditional", user.additional) + "/>";
    }

    private String changeUserInfo(User user, Request request) {
        user.username = request.parameter("username");
        user.firstName = request.parameter("userfirstname");
        user.secondName = request.parameter("usersecondname");
        user.location = request.parameter("userlocation");
        user.additional = request.parameter("useradditional");
        user.gender = Integer.parseInt(request.header("usergender"));
        user.birthday = request.header("userbirthday");
        if (!empty(request.header("newuserhash"))) {
            user.hash = request.header("newuserhash");
        }
        return "<ok/>";
    }

    /** queues the message for its receiver, unless the receiver ignores the sender */
    private String sendMessage(User from, User to, String text) {
        if (to == null || text == null) {
            return error(NOT_UNDERSTOOD);
        }
        ContactRecord record = record(to, from.guid);
        if (record != null && record.visibility == 3) {
            return "<ok/>";
        }
        to.inbox.add(new String[] {from.guid, text, new SimpleDateFormat("HH:mm").format(new Date())});
        notifyAll();
        return "<ok/>";
    }

    /** the account's licence: issued and opened at registration, for 30 days; no renewal code is taken */
    private String license(User user, String updateCode) {
        if (updateCode != null) {
            return error(WRONG_CODE);
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date expiry = new Date(user.registered.getTime() + 30L * 24 * 3600 * 1000);
        return "<license" + attribute("issue-date", format.format(user.registered))
                + attribute("open-date", format.format(user.registered))
                + attribute("expiry-date", format.format(expiry)) + attribute("licenseid", "L" + user.guid)
                + attribute("isValid", String.valueOf(new Date().before(expiry))) + "/>";
    }

    private String findFiles(User user, String name, String description) {
        StringBuilder xml = new StringBuilder();
        for (StoredFile file : files.values()) {
            if (readable(user, file) && contains(file.name, name) && contains(file.description, description)) {
                xml.append(file(file));
            }
        }
        return xml.toString();
    }

    private String makeFile(User user, Request request) {
        byte[] content = request.bytes("filecontent");
        String id = request.header("id");
        if ("0".equals(id)) {
            Folder folder = folders.get(request.header("parent"));
            if (folder == null || folder.owner != user || content == null) {
                return error(NOT_ALLOWED);
            }
            id = addFile(folder, request.parameter("name"), request.parameter("desc"), content).id;
        } else {
            StoredFile file = files.get(id);
            if (file == null || file.folder.owner != user || !"1".equals(request.header("append"))) {
                return error(NOT_ALLOWED);
            }
            byte[] joined = new byte[file.content.length + content.length];
            System.arraycopy(file.content, 0, joined, 0, file.content.length);
            System.arraycopy(content, 0, joined, file.content.length, content.length);
            file.content = joined;
        }
        return "<file" + attribute("id", id) + "/>";
    }

    private boolean readable(User user, StoredFile file) {
        return file.folder.owner == user || file.folder == file.folder.owner.sharedFolder;
    }

    private Folder addFolder(User owner, String name, String description) {
        Folder folder = new Folder();
        folder.id = String.valueOf(nextId++);
        folder.name = name;
        folder.description = description;
        folder.owner = owner;
        folders.put(folder.id, folder);
        return folder;
    }

    private StoredFile addFile(Folder folder, String name, String description, byte[] content) {
        StoredFile file = new StoredFile();
        file.id = String.valueOf(nextId++);
        file.name = name;
        file.description = description;
        file.content = content;
        file.folder = folder;
        folder.files.add(file);
        files.put(file.id, file);
        return file;
    }

    private static String category(Folder folder, String name) {
        return "<category" + attribute("id", folder.id) + attribute("name", name)
                + attribute("decription", folder.description) + "/>";
    }

    private static String file(StoredFile file) {
        return "<file" + attribute("id", file.id) + attribute("name", file.name)
                + attribute("decription", file.description)
                + attribute("size", String.valueOf(file.content.length)) + "/>";
    }

    /** attribute values go through Codec, as the client's XmlParser decodes them */
    private static String attribute(String name, String value) {
        return " " + name + "=\"" + Codec.encode(value == null ? "" : value) + "\"";
    }

    private static String error(int code) {
        return "<error>" + code + "</error>";
    }

    private static boolean empty(String value) {
        return value == null || value.length() == 0;
    }

    private static boolean contains(String value, String part) {
        return empty(part) || (value != null && value.toLowerCase().contains(part.toLowerCase()));
    }

    private static long parseLong(String value) {
        try {
            return empty(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
