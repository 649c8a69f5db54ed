package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

/**
 * Stand-in for the phone's microphone and speaker (MicroEmulator can't capture
 * sound, nor play "audio/amr"); it comes ahead of MicroEmulator's Manager on the
 * class path, with the two members the client calls.
 * <ul>
 * <li>createPlayer("capture://audio?encoding=...") gives a player whose
 * "RecordControl" records from a microphone stand-in: the bytes of the audio
 * file named by the system property "pocketnet.microphone" (none set, nothing
 * is recorded).</li>
 * <li>createPlayer(stream, type) gives the speaker: it takes the stream, says on
 * the console what it played (type, bytes), is STARTED while it plays and
 * PREFETCHED after.</li>
 * </ul>
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://audio")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return new StandInPlayer(locator, null);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
            data.write(buffer, 0, n);
        }
        return new StandInPlayer(type, data.toByteArray());
    }

    /** The capture player (data null) or the speaker (data: what it plays). */
    static final class StandInPlayer implements Player, RecordControl {
        private final String type;
        private final byte[] data;
        private volatile int state = UNREALIZED;
        private int loops = 1;
        private OutputStream recordStream;

        StandInPlayer(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() {
            prefetch();
            state = STARTED;
            if (data != null) {
                System.out.println("Speaker: played " + type + ", " + data.length + " bytes"
                        + (loops > 1 ? " x" + loops : ""));
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // end of media all the same
                        }
                        synchronized (StandInPlayer.this) {
                            if (state == STARTED) {
                                state = PREFETCHED;
                            }
                        }
                    }
                }.start();
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public int getState() {
            return state;
        }

        public void setLoopCount(int count) {
            loops = count;
        }

        public Control getControl(String name) {
            return data == null && "RecordControl".equals(name) ? this : null;
        }

        public Control[] getControls() {
            return data == null ? new Control[] {this} : new Control[0];
        }

        public void setRecordStream(OutputStream stream) {
            recordStream = stream;
        }

        public void startRecord() {
        }

        /** the microphone: the bytes of the file named by "pocketnet.microphone" */
        public void commit() throws IOException {
            String file = System.getProperty("pocketnet.microphone");
            if (file != null && recordStream != null) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        recordStream.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
        }

        public long setMediaTime(long time) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}
