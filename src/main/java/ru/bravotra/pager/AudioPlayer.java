/*
 * Shows a small playback panel on a message screen and plays audio held in memory. A caller hands
 * in the bytes with setStream, then startPlayer builds an MMAPI player for them using the codec
 * number stored under the au_codec setting. paint and drawControls read the player's state on
 * every repaint to choose the status label and to decide whether the play label is drawn.
 * handleKey turns the two key codes into either a restart of a prefetched player or a full
 * shutdown that ends with CLOSE_COMMAND sent to the listener.
 */
package ru.bravotra.pager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MessageScreen;

/**
 * Audio player that plays audio data from a byte array stream
 */
final class AudioPlayer extends MessageScreen {
    /**   Play command */
    public static final MenuItem PLAY_COMMAND = new MenuItem("воспр", null);
    /**   Close command */
    public static final MenuItem CLOSE_COMMAND = new MenuItem("закрыть", null);

    /**   javax.microedition.media.Player object */
    private Player player;

    /**   status line */
    private String statusText = "";

    /**   audio data */
    private ByteArrayInputStream stream;

    /**   height of one text line */
    private static int lineHeight = Fonts.getFont(15).getHeight();

    public AudioPlayer() {
    }

    public static int getPanelHeight() {
        // lineHeight was fixed when the class loaded, while the other term reads the current font
        // on each call; with a 12-pixel font throughout, the panel is 12 + 48 + 4 = 64 pixels
        // tall.
        return lineHeight + (Fonts.getFont(15).getHeight() * 4) + 4;
    }

    /**
     * Draw player status and command buttons
     */
    private void drawControls(Graphics g) {
        g.setColor(Palette.getColor(34));
        g.setFont(Fonts.getFont(15));

        // MMAPI returns a player to PREFETCHED when it is stopped or reaches the end of media, so
        // the play label appears only when there is something to restart.
        if (player != null && player.getState() == Player.PREFETCHED) {
            g.drawString(PLAY_COMMAND.getLabel(),
                    toAbsX(1),
                    toAbsY((Fonts.getFont(15).getHeight() * 4) + 1),
                    Graphics.TOP | Graphics.LEFT);
        }
        // The close label is always drawn, right-aligned on the same row as the play label, four
        // font lines down plus one pixel.
        g.drawString(CLOSE_COMMAND.getLabel(),
                toAbsX(getContentWidth() - 1),
                toAbsY((Fonts.getFont(15).getHeight() * 4) + 1),
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws audio player
     */
    public final void paint(Graphics g) {
        g.setColor(Palette.getColor(35));
        g.fillRect(toAbsX(0), toAbsY(0), getContentWidth(), getPanelHeight());

        g.setColor(Palette.getColor(4));
        // The status strip starts two font lines down, is one line plus two pixels tall, and is
        // inset one pixel on each side.
        g.fillRect(toAbsX(1),
                toAbsY(1 + (Fonts.getFont(15).getHeight() * 2)),
                getContentWidth() - 2,
                Fonts.getFont(15).getHeight() + 2);

        // With no player, the previous text stays; that is the empty string until a player has
        // existed.
        if (player != null) {
            statusText = (player.getState() == Player.PREFETCHED)
                    ? "останов" : "воспроизведение";
        }
        g.setColor(Palette.getColor(5));

        g.drawString(statusText,
                toAbsX(getContentWidth() / 2),
                toAbsY((Fonts.getFont(15).getHeight() * 2)
                        + 2),
                Graphics.TOP | Graphics.HCENTER);

        drawControls(g);
    }

    /**
     * Drops the audio data
     */
    public final void resetStream() {
        stream = null;
    }

    public final void setStream(byte[] data) {
        // Each call wraps the array in a new stream positioned at its start; startPlayer must be
        // called afterwards for the data to be played.
        stream = new ByteArrayInputStream(data);
    }

    /**
     * Maps audio format integer interpretation to mime-type string
     */
    private static String getMimeType(int format) {
        String s = "";

        // Codec 0 maps to AMR, 1 to MPEG and 2 to WAV; any other value leaves the empty string.
        switch (format) {
            case 0:
                s += "audio/amr";
                break;
            case 1:
                s += "audio/mpeg";
                break;
            case 2:
                s += "audio/x-wav";
                break;
        }

        return s;
    }

    /**
     * Creates and starts player
     */
    public final void startPlayer() {

        boolean needToRelease = false;

        try {
            // The codec number comes from persistent settings and defaults to 0, which is AMR,
            // when none is stored.
            int codecType = Integer.parseInt(ProcessorMIDlet.getInstance().
                    loadSetting("au_codec", "0"));
            player = Manager.createPlayer(stream, getMimeType(codecType));
            // realize is called explicitly first; start then moves the player through PREFETCHED
            // to STARTED.
            player.realize();
            player.start();
        } catch (MediaException me) {
            needToRelease = true;
        } catch (IOException ioe) {
            needToRelease = true;
        } catch (SecurityException se) {
            needToRelease = true;
        }

        // On any of the three handled failures, the player field is closed and cleared, so paint
        // and handleKey afterwards treat the panel as having no player.
        if (needToRelease && player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Handles key presses
     */
    public final void handleKey(int key) {
        if (listener == null) {
            throw new NullPointerException("CommandListener in MessageBox is null");
        }

        // Key -5 goes through hide, which restarts the player only when it sits in PREFETCHED; in
        // any other state it only repaints.
        if (key == -5) { // 'Play' hit
            hide();
        } else if (key == -7) { // 'Close' hit
            // Stopping is attempted only while STARTED; a MediaException from stop is ignored so
            // that the player is still released below.
            if (player != null && player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (MediaException e) {
                }
            }
            if (player != null) {
                // deallocate and close run before the listener is told about the close, so its
                // resources are freed first.
                player.deallocate();
                player.close();
            }

            // Fire!
            listener.onItemSelected(CLOSE_COMMAND, this);
        }
    }

    /**
     * Starts a prefetched player, then refreshes the screen
     */
    public final void hide() {
        // Starting from PREFETCHED resumes playback; both exceptions are swallowed so the repaint
        // below still happens.
        if (player != null && player.getState() == Player.PREFETCHED) {
            try {
                player.start();
            } catch (IllegalStateException e) {
            } catch (MediaException e) {
            }
        }

        repaint();
    }
}
