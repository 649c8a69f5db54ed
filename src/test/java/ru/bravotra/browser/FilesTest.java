/*
 * Exercises the file browser against the emulator's file system in a temporary home directory and
 * against the server. Setup writes a small and a 40000-byte file under c/photos, logs alice in and
 * opens the files screen. Tests run in name order because each one leaves the screen where the
 * next one begins. The flow covers browsing phone folders, choosing the download folder,
 * uploading, server folders and file info, downloading, the weblink and deleting, then other
 * users' folders and search.
 */
package ru.bravotra.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ui.Phone;
import standin.Client;

/** The phone's folders and the PocketNET folders, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest {

    private static Client alice, bob;
    /**
     * The root of MicroEmulator's file system, placed under the user.home that Phone.start points
     * at a fresh temporary directory, so the folders made here appear to the phone as the roots c/
     * and e/.
     */
    private static File phone;
    private static byte[] small = "Hello from the phone".getBytes(), big = new byte[40000];

    @BeforeClass
    public static void openFiles() throws Exception {
        Phone.start();
        phone = new File(System.getProperty("user.home"), ".microemulator/filesystem");
        new File(phone, "c/photos").mkdirs();
        new File(phone, "e/downloads").mkdirs();
        for (int i = 0; i < big.length; i++) {
            // Mixes each index with its 256-byte block number; for example i = 300 gives 300*31 +
            // 1 = 9301, stored as its low byte 85, so the content does not simply repeat.
            big[i] = (byte) (i * 31 + i / 256);
        }
        Files.write(new File(phone, "c/photos/small.txt").toPath(), small);
        Files.write(new File(phone, "c/photos/big.bin").toPath(), big);
        alice = Client.register(Phone.server, "alice", "1234");
        bob = Client.register(Phone.server, "bob", "99");
        Phone.logIn(alice.guid, alice.hash);
        // Two DOWN presses from the main list's starting row reach the files row.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT); // Файлы
        Phone.waitForScreen("Файлы");
    }

    /** selects the row and waits for the folder's entries to replace the list */
    private static void open(String title, String row) throws Exception {
        // The rows are captured before the click because reopening under the same title can only
        // be detected by a change in the list.
        final String before = Phone.rows().toString();
        Phone.selectRow(row);
        Phone.keys(Phone.SELECT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return title.equals(Phone.current().getTitle()) && !Phone.rows().toString().equals(before);
            }
        });
    }

    /**
     * Selects a menu row, returns the text of the alert it raises, and dismisses that alert, which
     * leaves the underlying screen current again.
     */
    private static String alert(int menuItem) throws Exception {
        Phone.menu(menuItem);
        String text = Phone.waitForAlert();
        Phone.keys(Phone.SELECT);
        return text;
    }

    /**
     * Extracts the numeric id of the named file from a directory reply; if that name does not
     * match, replaceAll leaves the reply unchanged.
     */
    private static String fileId(Object reply, String name) {
        return ((String) reply).replaceAll(".*<file id=\"(\\d+)\" name=\"" + name + "\".*", "$1");
    }

    @Test
    public void a_phoneFoldersAreBrowsedUpAndDown() throws Exception {
        // The first row of the files screen opens the phone's own storage.
        Phone.keys(Phone.SELECT); // Телефон
        Phone.waitForScreen("Телефон");
        assertEquals("[c/, e/]", Phone.rows().toString());
        open("Телефон", "c/");
        assertEquals("[.., photos/]", Phone.rows().toString());
        open("Телефон", "photos/");
        assertTrue(Phone.rows().containsAll(java.util.Arrays.asList("..", "small.txt", "big.bin")));
        open("Телефон", "..");
        assertEquals("[.., photos/]", Phone.rows().toString());
        open("Телефон", "..");
        assertEquals("[c/, e/]", Phone.rows().toString());
    }

    @Test
    public void b_downloadFolderIsAFolder() throws Exception {
        open("Телефон", "e/");
        // The row selected just after opening e/ is refused as a download folder; only the
        // selected downloads/ folder is accepted.
        assertEquals("Выбранный объект не может быть папкой для загрузки", alert(2));
        Phone.selectRow("downloads/");
        assertEquals("Папка для загрузки была успешно установлена", alert(2));
        // The choice is stored as a file URL setting, and test e later checks the download there.
        assertEquals("file:///e/downloads/", ProcessorMIDlet.getInstance().loadSetting("LOCAL_FOLDER", null));
        open("Телефон", "..");
    }

    @Test
    public void c_uploadToPrivateAndSharedInChunks() throws Exception {
        open("Телефон", "c/");
        Phone.selectRow("photos/");
        // A folder row cannot be uploaded; files are offered only after the folder has been
        // opened.
        assertEquals("Выделеный объект не может быть загружен на сервер", alert(0));
        open("Телефон", "photos/");
        Phone.selectRow("small.txt");
        assertEquals("Файл был успешно загружен на сервер", alert(0)); // Копировать в Private
        Phone.selectRow("big.bin");
        assertEquals("Файл был успешно загружен на сервер", alert(1)); // Копировать в Shared
        String privateId = Client.attribute(alice.send("homedirs"), "id");
        // The shared folder's id is taken as the private folder's id plus one; for example,
        // private 7 gives shared 8.
        Object shared = alice.send("dir", "id", String.valueOf(Integer.parseInt(privateId) + 1));
        // Each upload is read back from the server and compared byte for byte with what was
        // written to disk.
        assertArrayEquals(big, (byte[]) alice.send("file", "id", fileId(shared, "big.bin")));
        Object own = alice.send("dir", "id", privateId);
        assertArrayEquals(small, (byte[]) alice.send("file", "id", fileId(own, "small.txt")));
        Phone.menu(3); // Назад
        Phone.waitForScreen("Файлы");
    }

    @Test
    public void d_pocketNetFoldersAndFileInfo() throws Exception {
        Phone.selectRow("Сеть PocketNET");
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("PocketNET");
        // The server root lists alice's two home folders, and Shared holds only big.bin, uploaded
        // in test c.
        assertEquals("[Private/, Shared/]", Phone.rows().toString());
        open("PocketNET", "Shared/");
        assertEquals("[.., big.bin]", Phone.rows().toString());
        Phone.selectRow("big.bin");
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Инфо");
        // Item 2 of the info form is the size row; Phone.text joins its title and body with a bar.
        assertEquals("Размер |40000", Phone.text(Phone.item(2)));
        Phone.menu(0); // Назад
        Phone.waitForScreen("PocketNET");
    }

    @Test
    public void e_serverFileToPhonePrivateLinkAndDelete() throws Exception {
        // This acts on big.bin, which the info screen returned to, and saves it into e/downloads
        // as chosen in test b.
        assertEquals("Файл был успешно загружен в телефон", alert(1)); // Копировать в телефон
        assertArrayEquals(big, Files.readAllBytes(new File(phone, "e/downloads/big.bin").toPath()));
        assertEquals("Невозможно установить соединение", alert(1)); // the phone already has big.bin
        // Copying to Private shows no alert to wait for, so the server's private listing is polled
        // until big.bin appears.
        Phone.menu(2); // Копировать в Private
        String privateId = Client.attribute(alice.send("homedirs"), "id");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ((String) alice.send("dir", "id", privateId)).contains("big.bin");
            }
        });
        // This alert is dismissed without being read; the link is then fetched directly using the
        // server's weblink answer for the same file.
        alert(0); // Скачать по ссылке
        String id = fileId(alice.send("dir", "id", privateId), "big.bin");
        // The href from the weblink reply is opened over HTTP and must return the same 40000
        // bytes.
        InputStream link = new URL(Client.attribute(alice.send("weblink", "id", id), "href")).openStream();
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        for (int b = link.read(); b != -1; b = link.read()) {
            downloaded.write(b);
        }
        assertArrayEquals(big, downloaded.toByteArray());
        // A cut-off reply to a request of type 22, passed to the browser's data handler, must
        // raise the processing-error alert.
        FileBrowser.getInstance().onData(ProcessorMIDlet.getInstance().createRequest((byte) 22),
                new ByteArrayInputStream("<response><weblink".getBytes())); // the link's answer broke off
        assertEquals("Произошла ошибка во время обработки ответа", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        // Deleting from Shared leaves only the ".." row; the server listing is polled separately
        // because the screen may update before the server does.
        Phone.menu(4); // Удалить файл
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.rows().toString().equals("[..]");
            }
        });
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !((String) alice.send("dir", "id", String.valueOf(Integer.parseInt(privateId) + 1))).contains("big.bin");
            }
        });
        open("PocketNET", "..");
        Phone.menu(5); // Назад
        Phone.waitForScreen("Файлы");
    }

    @Test
    public void f_usersFoldersAndFileSearch() throws Exception {
        // The first category tag is removed from bob's homedirs reply, so the id that is read
        // belongs to the next folder, which the test uses as bob's shared folder.
        String bobShared = Client.attribute(((String) bob.send("homedirs")).replaceFirst("<category[^>]*>", ""), "id");
        // Bob adds song.mp3 with a description, so it appears under users' folders and matches the
        // description search below.
        bob.send("mkfile", "id", "0", "name", "@song.mp3", "desc", "@мирная песня", "parent", bobShared,
                "filecontent", "@abc");
        Phone.menu(0); // Папки пользователей
        Phone.waitForScreen("PocketNET");
        assertEquals("[bob/]", Phone.rows().toString());
        open("PocketNET", "bob/");
        assertEquals("[.., song.mp3]", Phone.rows().toString());
        Phone.selectRow("song.mp3");
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Инфо");
        Phone.menu(0); // Назад: the info comes back to bob's folder
        Phone.waitForScreen("PocketNET");
        assertEquals("[.., song.mp3]", Phone.rows().toString());
        Phone.menu(5); // Назад
        Phone.waitForScreen("Файлы");
        Phone.menu(1); // Искать!
        Phone.waitForScreen("Поиск");
        // Focus moves to item 2, the description field, and key 5 types the first letter of bob's
        // description.
        Phone.focus(2);
        Phone.type("5"); // Описание файла: "м"

        Phone.menu(0);
        Phone.waitForScreen("PocketNET");
        assertEquals("[song.mp3]", Phone.rows().toString());
        Phone.menu(5); // Назад: the results come back to the search form
        Phone.waitForScreen("Поиск");
        Phone.menu(1); // Назад
        Phone.waitForScreen("Файлы");
        Phone.menu(1);
        Phone.waitForScreen("Поиск");
        // With both search fields left empty, this returns to the files screen instead of showing
        // results.
        Phone.menu(0); // both fields empty: back
        Phone.waitForScreen("Файлы");
        assertFalse(Phone.rows().isEmpty());
    }
}
