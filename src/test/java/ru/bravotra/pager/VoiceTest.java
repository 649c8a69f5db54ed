/*
 * Tests voice messages in bob's dialog, using a file as the microphone. Setup writes 700 known
 * bytes to a temporary .amr file named by the pocketnet.microphone property, logs alice in through
 * ContactsTest and opens the dialog. Tests run in name order: listening with no voice yet, closing
 * a player that has nothing to play, recording then cancelling or sending, and playing a received
 * message.
 */
package ru.bravotra.pager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.ui.Phone;

/** Voice messages through the microphone and speaker stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceTest {

    private static byte[] voice = new byte[700];

    @BeforeClass
    public static void openDialog() throws Exception {
        for (int i = 0; i < voice.length; i++) {
            // i*7 passes 127, so values wrap; for example i = 20 gives 140, which is stored as
            // -116, so negative byte values are included too.
            voice[i] = (byte) (i * 7);
        }
        File microphone = File.createTempFile("voice", ".amr");
        Files.write(microphone.toPath(), voice);
        System.setProperty("pocketnet.microphone", microphone.getPath());
        ContactsTest.logIn();
        Phone.selectRow("bob");
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Диалог");
    }

    private static String lastMessage() throws Exception {
        // The newest message is the form's last item, at the items vector's size minus one.
        int last = ((Vector<?>) Phone.field(Phone.current(), "items")).size() - 1;
        return Phone.text(Phone.item(last));
    }

    @Test
    public void a_noVoiceYet() throws Exception {
        Phone.menu(3); // Прослушать всё
        assertEquals("Голосовых сообщений нет", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Диалог");
    }

    @Test
    public void a_playerWithNoPlayerStillCloses() throws Exception {
        // The controller's player screen is shown directly, without any message being loaded, so
        // it has no player to start.
        ru.bravotra.processor.ProcessorMIDlet.getInstance().showScreen(
                (AudioPlayer) Phone.field(ContactsController.getInstance(), "voicePlayer"));
        Phone.keys(Phone.SELECT, Phone.CANCEL); // воспр, закрыть: no player could be made
        Phone.waitForScreen("Диалог");
    }

    @Test
    public void b_sayRecordsAndSendsOrCancels() throws Exception {
        Phone.menu(1); // Сказать
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof RecordScreen;
            }
        });
        // The first recording is cancelled, and the reply check below proves it never reaches bob.
        Phone.keys(Phone.CANCEL);
        Phone.waitForScreen("Диалог");
        Phone.menu(1);
        // Records for half a second before sending.
        Thread.sleep(500);
        Phone.keys(Phone.SELECT); // передать
        Phone.waitForScreen("Диалог");
        String encoded = ProcessorUtil.encode(voice);
        // The dialog shows the sent voice as a label followed by the length of the encoded text.
        assertTrue(lastMessage(), lastMessage().endsWith("|{голос}," + encoded.length()));
        String reply = (String) ContactsTest.bob.send("query", "wait", "0");
        // Splitting on "<message " and subtracting one counts the messages waiting for bob, which
        // must be one.
        assertEquals(1, reply.split("<message ").length - 1); // the cancelled one was not sent
        // Bob receives the recording as text: the {voice} marker followed by the encoded bytes.
        assertEquals("{voice}" + encoded, standin.Client.attribute(reply, "text"));
    }

    @Test
    public void c_receivedVoicePlays() throws Exception {
        ContactsTest.bob.send("send_message", "to", ContactsTest.alice.guid,
                "message_text", "@{voice}" + ProcessorUtil.encode(voice));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return lastMessage().endsWith("|{голос}");
            }
        });
        Phone.menu(2); // Прослушать последнее
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.current() instanceof AudioPlayer && Phone.field(Phone.current(), "player") != null;
            }
        });
        // Decoding can add padding after the 700 bytes, so only the first 700 bytes of the
        // player's data are compared.
        byte[] played = (byte[]) Phone.field(Phone.field(Phone.current(), "player"), "data");
        assertArrayEquals(voice, Arrays.copyOf(played, voice.length));
        Phone.keys(Phone.CANCEL); // закрыть
        Phone.waitForScreen("Диалог");
    }
}
