/*
 * Browses the device file system through the JSR-75 FileConnection API, running each operation on
 * one background worker thread. A public method stores its input in shared fields (path, target,
 * data). A request method then sets busy, records the pending action and notifies LOCK, and the
 * caller sleeps in 50 ms steps until busy clears. The worker waits for an action, runs the
 * matching perform method, then resets the action and clears busy. Calls must not overlap, since
 * they share these fields.
 */
package ru.bravotra.browser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileSystemBrowser
        extends AbstractBrowser
        implements Runnable {
    /**
     * Monitor guarding pendingAction between callers and the worker; it is static, so all
     * instances share it.
     */
    private static final Object LOCK = new Object();
    private boolean supported;
    /**
     * Static separator used to split paths and classify names; each constructor sets it to '/'.
     */
    public static char SEPARATOR;
    /**
     * Action code for the worker, or -1 when none is pending.
     */
    private int pendingAction;
    private Thread worker;
    private boolean running;
    FileEntry[] roots;
    FileEntry[] children;
    StringBuffer path;
    private static final int LIST_ROOTS = 0;
    private static final int LIST_CHILDREN = 1;
    private static final int READ = 2;
    private static final int WRITE = 3;
    /**
     * Full file URL to read or write, set by the caller before the request.
     */
    String target;

    public FileSystemBrowser() {
        running = false;
        SEPARATOR = '/';
        // The optional file API counts as present only when the platform reports its version
        // property. Without it no worker starts, and listing, reading and writing throw
        // BrowserException.
        supported = System.getProperty("microedition.io.file.FileConnection.version") != null;
        if (!supported) {
            return;
        }
        // Must be -1 before the worker starts: the field defaults to 0, which is LIST_ROOTS, and
        // would start a listing at once.
        pendingAction = -1;
        startWorker();
        path = new StringBuffer();
        resetPath();
    }

    public final FileEntry[] listRoots()
            throws Exception {
        if (supported) {
            requestRoots();
            waitIdle();
            if (failed) {
                throw takeError();
            } else if (roots.length > 0) {
                return roots;
            } else {
                throw new BrowserException("");
            }
        } else {
            throw new BrowserException("");
        }
    }

    public final FileEntry[] changeDirectory(final String name)
            throws Exception {
        if (supported) {
            if ("..".equals(name)) {
                final int index
                        = path.toString()
                        .lastIndexOf(SEPARATOR, path.length() - 2);
                if (path.charAt(index - 1) == SEPARATOR) {
                    return listRoots();
                }
                path.delete(index + 1, path.length());
            } else {
                path.append(name);
            }
            requestList();
            waitIdle();
            if (failed) {
                throw takeError();
            } else {
                return children;
            }
        } else {
            throw new BrowserException("");
        }
    }

    public final FileEntry[] findFiles(final String name, final String description) {
        return null;
    }

    public final FileEntry[] listSharedFolders()
            throws Exception {
        return new FileEntry[0];
    }

    public final byte[] readFile(final String id)
            throws Exception {
        if (supported) {
            this.target = id;
            requestRead();
            waitIdle();
            if (failed) {
                throw takeError();
            } else if (data != null) {
                return data;
            } else {
                return new byte[0];
            }
        } else {
            throw new BrowserException("");
        }
    }

    public final void writeFile(final FileEntry file)
            throws Exception {
        if (supported) {
            target = file.getParent() + file.getName();
            data = file.getContent();
            requestWrite();
            waitIdle();
            if (failed) {
                throw takeError();
            }
        } else {
            throw new BrowserException("");
        }
    }

    public final void deleteEntry(final String id) {
    }

    public final void moveEntry(final FileEntry file, final String destination) {
    }

    /**
     * Worker loop: it handles one pending action at a time and runs each to completion before
     * waiting again.
     */
    public final void run() {
        while (running) {
            waitForSignal();
            dispatch(pendingAction);
        }
    }

    private void waitForSignal() {
        synchronized (LOCK) {
            try {
                // The loop skips wakeups that carry no request. An interrupt ends the wait early,
                // and dispatch then runs with -1, which does nothing.
                while (pendingAction == -1) {
                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startWorker() {
        running = true;
        worker = new Thread(this);
        worker.start();
    }

    private void waitIdle() {
        // Polls instead of waiting on LOCK; busy is volatile, so the worker's clear is seen here.
        while (busy) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestRoots() {
        synchronized (LOCK) {
            resetPath();
            // busy is raised inside the lock before notify, so waitIdle cannot see it false before
            // the worker has run.
            busy = true;
            pendingAction = LIST_ROOTS;
            LOCK.notify();
        }
    }

    private void requestWrite() {
        synchronized (LOCK) {
            busy = true;
            pendingAction = WRITE;
            LOCK.notify();
        }
    }

    private void requestList() {
        synchronized (LOCK) {
            busy = true;
            pendingAction = LIST_CHILDREN;
            LOCK.notify();
        }
    }

    private void requestRead() {
        synchronized (LOCK) {
            busy = true;
            pendingAction = READ;
            LOCK.notify();
        }
    }

    private void dispatch(final int action) {
        switch (action) {
            case LIST_ROOTS:
                performListRoots();
                break;
            case LIST_CHILDREN:
                performList();
                break;
            case READ:
                performRead();
                break;
            case WRITE:
                performWrite();
                break;
            default:
                break;
        }
        // Cleared after the perform method has stored its results, so a caller woken by busy going
        // false reads finished values.
        pendingAction = -1;
        busy = false;
    }

    private void performWrite() {
        try {
            final FileConnection file = (FileConnection) Connector.open(target);
            // Only new files are written; an existing target fails with an IOException carrying
            // its URL.
            if (!file.exists()) {
                file.create();
                final OutputStream out = file.openOutputStream();
                out.write(data);
                out.close();
            } else {
                failed = true;
                lastError = new IOException(target);
            }
            file.close();
        } catch (IOException e) {
            failed = true;
            lastError = e;
        } catch (SecurityException e) {
            failed = true;
            lastError = e;
        }
    }

    private void performRead() {
        try {
            final FileConnection fc = (FileConnection) Connector.open(target);
            if (fc.exists()) {
                data = readAll(fc.openInputStream());
            } else {
                data = null;
            }
            fc.close();
        } catch (IOException e) {
            failed = true;
            lastError = e;
        } catch (SecurityException e) {
            failed = true;
            lastError = e;
        }
    }

    private void performListRoots() {
        try {
            roots = toEntries(FileSystemRegistry.listRoots());
        } catch (SecurityException e) {
            failed = true;
            lastError = e;
        }
    }

    private void performList() {
        try {
            final FileConnection connection
                    = (FileConnection) Connector.open(path.toString());
            final FileEntry[] loaded = toEntries(connection.list());
            connection.close();
            // Slot 0 holds the shared ".." entry so the caller can go back up; the loaded entries
            // follow from index 1.
            children = new FileEntry[loaded.length + 1];
            children[0] = FileSystemBrowser.parentEntry;
            System.arraycopy(loaded, 0, children, 1, loaded.length);
        } catch (IOException e) {
            failed = true;
            lastError = e;
        } catch (SecurityException e) {
            failed = true;
            lastError = e;
        }
    }

    private FileEntry[] toEntries(final Enumeration source) {
        final Vector vector = new Vector();
        while (source.hasMoreElements()) {
            final String name = (String) source.nextElement();
            final String path = this.path.toString() + name;
            // names ending with the separator are folders (0), the rest files (1)
            final int type = name.endsWith(String.valueOf(FileSystemBrowser.SEPARATOR))
                    ? 0 : 1;
            vector.addElement(new FileEntry(path, name, type));
        }
        final FileEntry[] result = new FileEntry[vector.size()];
        vector.copyInto(result);
        return result;
    }

    private void resetPath() {
        path.delete(0, path.length());
        path.append("file:///");
    }
}
