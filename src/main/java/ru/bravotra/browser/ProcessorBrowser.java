/*
 * Browses folders and files on a remote server by sending HTTP requests through the processor and
 * waiting for the answers. Most operations build a request with this object as callback, set busy,
 * submit it, then sleep in 50 ms steps until onData or onFailure clears busy. onData parses the
 * XML reply into the shared entries vector, or for reads keeps the raw bytes in data; any error
 * sets failed and lastError. A history stack of folder ids and a mode field let ".." return to the
 * list where browsing started.
 */
package ru.bravotra.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.XmlParser;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;

public final class ProcessorBrowser
        extends AbstractBrowser
        implements ResponseCallback {
    /**
     * Entries parsed from the latest XML reply; the vector is emptied at the start of each parse.
     */
    private Vector entries;
    /**
     * Ids of folders opened since the last top-level listing, with the current folder on top.
     */
    private Stack history;
    private ProcessorMIDlet processor;
    /**
     * Server id of a file being written in chunks, taken from the reply to the first chunk; it is
     * null between writes.
     */
    private String fileId;
    /**
     * 0 after listRoots, 1 after findFiles, 2 after listSharedFolders; it decides what ".." shows
     * from the first folder level.
     */
    private int mode;
    /**
     * Last search terms, reused when ".." leads back to the search results.
     */
    private String searchName;
    private String searchDescription;

    public ProcessorBrowser(final ProcessorMIDlet processor) {
        this.processor = processor;
        entries = new Vector();
        history = new Stack();
        clearHistory();
        mode = 0;
    }

    public final FileEntry[] listRoots()
            throws Exception {

        // A new top-level listing drops the history, so ".." from a first-level folder returns to
        // this list.
        mode = 0;
        clearHistory();
        sendListRoots();
        waitForResponse();
        if (failed) {
            throw takeError();
        } else {
            return buildEntries();
        }
    }

    public final FileEntry[] changeDirectory(String id)
            throws Exception {

        System.out.println("id=" + id);
        if ("..".equals(id)) {
            // With one id or none in history the caller is at the first folder level, so ".."
            // repeats the top-level request of the current mode. Mode 1 without stored terms
            // throws IllegalArgumentException.
            if (history.size() <= 1) {
                switch (mode) {
                    case 0:
                    default:
                        return listRoots();
                    case 1:
                        if (searchName != null && searchDescription != null) {
                            return findFiles(searchName, searchDescription);
                        } else {
                            throw new IllegalArgumentException();
                        }
                    case 2:
                        return listSharedFolders();
                }
            }
            // Drop the current folder and reopen its parent, which stays on the stack: for history
            // [a, b] this pops b and reopens a.
            history.pop();
            id = (String) history.peek();
        } else {
            history.push(id);
        }
        sendOpenRequest(id);
        waitForResponse();
        if (failed) {
            throw takeError();
        } else {
            // Folder listings get the ".." entry in front, unlike top-level lists.
            return buildEntriesWithParent();
        }
    }

    public final byte[] readFile(final String id)
            throws Exception {
        sendReadRequest(id);
        waitForResponse();
        if (failed) {
            throw takeError();
        } else {
            return getContentOrEmpty();
        }
    }

    public final void writeFile(final FileEntry file)
            throws Exception {
        final byte[] readyContent = file.getContent();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Content over 16384 bytes is sent in 16384-byte chunks. The first chunk creates the file
        // with id "0", and later chunks append to the id from its reply. For 40000 bytes the loop
        // sends 0-16383 and 16384-32767, then stops at offset 32768 because 32768 + 16384 is not
        // below 40000.
        if (readyContent.length > 16384) {
            int offset;
            for (offset = 0; offset + 16384 < readyContent.length; offset += 16384) {
                out.reset();
                out.write(readyContent, offset, 16384);
                // Each chunk replaces the entry's content, so after the call the entry holds only
                // the last chunk sent.
                file.setContent(out.toByteArray());
                if (fileId != null) {
                    sendWriteRequest(file, fileId, true);
                } else {
                    sendWriteRequest(file, "0", false);
                }
                waitForResponse();
                if (failed) {
                    // fileId is cleared on failure so the next write starts a new file.
                    fileId = null;
                    throw takeError();
                }
            }

            // The remaining 1 to 16384 bytes, 7232 in the 40000-byte case, are appended to the id
            // from the first chunk's reply.
            if (offset < readyContent.length) {
                out.reset();
                out.write(readyContent, offset, readyContent.length - offset);
                file.setContent(out.toByteArray());
                sendWriteRequest(file, fileId, true);
                waitForResponse();
                if (failed) {
                    fileId = null;
                    throw takeError();
                }
            }
            fileId = null;
        } else {
            file.setContent(readyContent);
            // Small content goes in a single request that creates the file.
            sendWriteRequest(file, "0", false);
            waitForResponse();
            fileId = null;
            if (failed) {
                throw takeError();
            }
        }
    }

    /**
     * Unlike the other operations, delete and move neither set busy nor wait; their replies still
     * arrive at onData or onFailure.
     */
    public final void deleteEntry(final String id) {
        sendDelete(id);
    }

    public final void moveEntry(final FileEntry file, final String destinationId) {
        // The entry's path is used as its server id, since parsed entries are built with the id as
        // path.
        sendMoveRequest(file.getPath(), destinationId);
    }

    public final FileEntry[] findFiles(final String searchName, final String searchDescription)
            throws Exception {
        mode = 1;
        clearHistory();
        this.searchName = searchName;
        this.searchDescription = searchDescription;
        sendFindRequest(searchName, searchDescription);
        waitForResponse();
        if (failed) {
            throw takeError();
        }
        return buildEntries();
    }

    public final FileEntry[] listSharedFolders()
            throws Exception {
        mode = 2;
        clearHistory();
        sendListSharedFolders();
        waitForResponse();
        if (failed) {
            throw takeError();
        } else {
            return buildEntries();
        }
    }

    public final void onData(final HttpRequest request, final InputStream in) {
        // Type 19 is the read request built by sendReadRequest, whose reply is raw file bytes; all
        // other replies are parsed as XML.
        if (request.getType() != 19) {
            final XmlParser xpp = new XmlParser();
            try {
                // Each reply replaces the previous list rather than adding to it.
                if (entries.size() > 0) {
                    entries.removeAllElements();
                }
                xpp.setInput(in, null);
                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    System.out.println("<" + xpp.getName() + ">");
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        if ("category".equals(xpp.getName())) {
                            parseCategory(xpp);
                        } else if ("file".equals(xpp.getName())) {
                            parseFile(xpp, request);
                        } else if ("error".equals(xpp.getName())) {
                            // An error element ends parsing at once; parseError has already
                            // cleared busy and recorded the failure.
                            parseError(xpp);
                            return;
                        } else if ("facility".equals(xpp.getName())) {
                            parseFacility(xpp);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                failed = true;
                lastError = e;
            } catch (IOException e) {
                failed = true;
                lastError = e;
            }
        } else {
            try {
                data = readAll(in);
            } catch (IOException e) {
                failed = true;
                lastError = e;
            }
        }
        // Cleared only after entries or data are stored, so the polling caller reads complete
        // results.
        busy = false;
    }

    /**
     * Any transport failure becomes a bare IOException; the error code is not kept.
     */
    public final void onFailure(final HttpRequest request, final int errorCode) {
        busy = false;
        failed = true;
        lastError = new IOException();
    }

    private void clearHistory() {
        history.removeAllElements();
    }

    private void parseFacility(final XmlParser xpp) {
        final String code = xpp.getAttributeValue(null, "code");
        // Facility code "1" carries a server-node address that is saved as the URL setting.
        if ("1".equals(code)) {
            final String url = xpp.getAttributeValue(null, "server-node");
            processor.saveSetting("URL", url);
        }
    }

    private void parseError(final XmlParser xpp)
            throws XmlPullParserException, IOException {
        // Move to the text inside the error element; text that is not a number maps to error code
        // 0 before the message lookup.
        xpp.next();
        byte error;
        try {
            error = Byte.parseByte(xpp.getText());
        } catch (NumberFormatException e) {
            error = 0;
        }
        busy = false;
        failed = true;
        lastError = new IOException(ProcessorUtil.getErrorMessage(error));
    }

    private void parseFile(final XmlParser xpp, final HttpRequest request) {
        final String id = xpp.getAttributeValue(null, "id");
        // Replies to write requests (type 17) only supply the created file's id for later appends.
        // Other replies add the file as a type 1 entry whose path is its id.
        if (request.getType() == 17) {
            fileId = id;
        } else {
            final String name = xpp.getAttributeValue(null, "name");
            final String description = xpp.getAttributeValue(null, "decription");
            final String size = xpp.getAttributeValue(null, "size");
            final FileEntry entry = new FileEntry(id, name, 1);
            entry.setDescription(description);
            entry.setSize(size);
            entries.addElement(entry);
        }
    }

    private void parseCategory(final XmlParser xpp) {
        final String id = xpp.getAttributeValue(null, "id");
        System.out.println("guid=" + id);
        // A trailing '/' is added to category names, the same form the file-system browser uses
        // for folders.
        final String name = xpp.getAttributeValue(null, "name") + '/';
        System.out.println("name=" + name);
        final String description = xpp.getAttributeValue(null, "decription");
        System.out.println("desc = " + description);
        final FileEntry entry = new FileEntry(id, name, 0);
        entry.setDescription(description);
        entries.addElement(entry);
    }

    private void sendWriteRequest(final FileEntry file, final String id, final boolean append) {
        final HttpRequest request = processor.createRequest((byte) 17);
        request.setHeader("id", id);
        // Id "0" asks for a new file, so only such requests carry name, description and parent;
        // appends need just the id.
        if ("0".equals(id)) {
            request.setParameter("name", file.getName());
            request.setParameter("desc", file.getDescription());
            request.setHeader("parent", file.getParent());
        }
        request.setAttachment("filecontent", file.getContent());
        if (append) {
            request.setHeader("append", "1");
        }
        request.setCallback(this);
        // busy is raised before submitting so that a fast reply cannot clear it before it is set.
        busy = true;
        processor.submitRequest(request);
    }

    private void sendReadRequest(final String id) {
        final HttpRequest request = processor.createRequest((byte) 19);
        request.setHeader("id", id);
        request.setCallback(this);
        busy = true;
        processor.submitRequest(request);
    }

    private void sendOpenRequest(final String id) {
        final HttpRequest request = processor.createRequest((byte) 16);
        request.setHeader("id", id);
        request.setCallback(this);
        busy = true;
        processor.submitRequest(request);
    }

    private void waitForResponse() {
        // Sleeps in 50 ms steps until a callback clears busy; an interrupt is printed and the wait
        // goes on.
        while (busy) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendListSharedFolders() {
        final HttpRequest request = processor.createRequest((byte) 25);
        request.setCallback(this);
        busy = true;
        processor.submitRequest(request);
    }

    private void sendListRoots() {
        final HttpRequest request = processor.createRequest((byte) 15);
        request.setCallback(this);
        busy = true;
        processor.submitRequest(request);
    }

    private void sendMoveRequest(final String source, final String destination) {
        final HttpRequest request = processor.createRequest((byte) 24);
        request.setHeader("id", source);
        request.setHeader("destination", destination);
        request.setCallback(this);
        processor.submitRequest(request);

    }

    private void sendFindRequest(final String searchName, final String searchDescription) {
        final HttpRequest request = processor.createRequest((byte) 23);
        request.setParameter("name", searchName);
        request.setParameter("desc", searchDescription);
        request.setCallback(this);
        busy = true;
        processor.submitRequest(request);
    }

    private void sendDelete(final String id) {
        final HttpRequest request = processor.createRequest((byte) 26);
        request.setHeader("id", id);
        request.setCallback(this);
        processor.submitRequest(request);
    }

    private FileEntry[] buildEntriesWithParent() {
        final FileEntry[] result = new FileEntry[entries.size() + 1];
        // Slot 0 is the shared ".." entry, which shifts the parsed entries up by one.
        result[0] = parentEntry;
        for (int i = 0; i < entries.size(); i++) {
            result[i + 1] = (FileEntry) entries.elementAt(i);
        }
        return result;
    }

    private FileEntry[] buildEntries() {
        final FileEntry[] result = new FileEntry[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            result[i] = (FileEntry) entries.elementAt(i);
        }
        return result;
    }

    private byte[] getContentOrEmpty() {
        // A read that stored no bytes gives an empty array instead of null.
        if (data != null) {
            return data;
        } else {
            return new byte[0];
        }
    }
}
