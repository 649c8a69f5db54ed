package ru.bravotra.processor.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ru.bravotra.processor.ProcessorMIDlet;
import standin.PocketNetServer;

/**
 * Test helper: PocketNET started as the host does (MicroEmulator's Headless),
 * the server stand-in on a free loopback port, the client pointed at it by the
 * "URL" setting; keys go in through the emulator's display, screens are read back.
 */
public final class Phone {

    /**
     * Soft and arrow keys have negative codes; digits and '*' are sent as their own character
     * codes.
     */
    public static final int MENU = -6, CANCEL = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static PocketNetServer server;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** one phone per test JVM: surefire forks a JVM per test class */
    public static synchronized void start() throws Exception {
        // Only the first call in a JVM starts anything; later calls return at once and share the
        // same server and emulator.
        if (server != null) {
            return;
        }
        // user.home points at a fresh temporary directory before the emulator starts, so whatever
        // it keeps under user.home starts empty in each JVM.
        File home = Files.createTempDirectory("pocketnet-home").toFile();
        System.setProperty("user.home", home.getPath());
        server = new PocketNetServer();
        // Port 0 lets the system pick a free port; getPort reads the real one afterwards.
        server.start(0);
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "PocketNET.jad", "ru.bravotra.processor.ProcessorMIDlet"});
        // Settings can only be saved once the MIDlet instance, its canvas and a screen exist.
        waitFor(new Condition() {
            public boolean holds() {
                return ProcessorMIDlet.getInstance() != null && canvas() != null && current() != null;
            }
        });
        ProcessorMIDlet.getInstance().saveSetting("URL", "http://127.0.0.1:" + server.getPort() + "/jc/a.do?");
    }

    /** logs the account in as a remembered password does at start, and waits for the main menu */
    public static void logIn(String guid, String hash) throws Exception {
        ProcessorMIDlet app = ProcessorMIDlet.getInstance();
        app.saveSetting("userguid", guid);
        app.saveSetting("userhash", hash);
        app.saveSetting("autologin", "1");
        new ru.bravotra.LoginScreen().autoLogin();
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof SelectList;
            }
        });
    }

    public static ScreenCanvas canvas() {
        Object current = Display.getDisplay(ProcessorMIDlet.getInstance()).getCurrent();
        return current instanceof ScreenCanvas ? (ScreenCanvas) current : null;
    }

    public static Screen current() {
        return ScreenCanvas.getCurrentScreen(canvas());
    }

    /** presses the keys one by one, as the phone's keypad would */
    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(ProcessorMIDlet.getInstance()).getDisplayAccess().keyPressed(code);
            // Only presses are sent, never releases, 120 ms apart.
            Thread.sleep(120);
        }
    }

    /** digits typed on the keypad */
    public static void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code, so '2' is sent as key 50.
            keys(digits.charAt(i));
        }
    }

    /** opens the left soft key menu and picks its n-th item (0-based) */
    public static void menu(int index) throws Exception {
        BaseScreen screen = (BaseScreen) current();
        keys(MENU);
        // The menu is read after MENU is pressed; its selectedIndex is where the last pick left
        // it.
        int size = ((Vector<?>) field(screen, "menuItems")).size();
        // Without this check an index at or past the item count would keep the loop below running
        // forever.
        if (index >= size) {
            throw new AssertionError("no menu item " + index + " on " + describe(screen));
        }
        // DOWN is expected to wrap from the last item to the first. With 3 items, selection 2 and
        // target 1, that is two presses (2 to 0 to 1).
        for (int i = screen.selectedIndex; i != index; i = (i + 1) % size) {
            keys(DOWN); // the menu keeps its last position
        }
        keys(SELECT);
    }

    /** moves the list's selection to the row with the UP and DOWN keys */
    public static void selectRow(String row) throws Exception {
        int index = rows().indexOf(row);
        // At most 40 presses. A row that isn't listed (indexOf gives -1) or a selection that
        // doesn't move ends the loop without raising anything.
        for (int i = 0; i < 40 && ((ListScreen) current()).getSelected() != index; i++) {
            keys(((ListScreen) current()).getSelected() < index ? DOWN : UP);
        }
    }

    /** moves the form's focus to its item with the UP and DOWN keys */
    public static void focus(int index) throws Exception {
        // Same 40-press limit as selectRow; a focus that can't be reached is left as it is.
        for (int i = 0; i < 40 && ((Integer) field(current(), "focusIndex")).intValue() != index; i++) {
            keys(((Integer) field(current(), "focusIndex")).intValue() < index ? DOWN : UP);
        }
    }

    public static void waitFor(Condition condition) throws Exception {
        // Polls every 50 ms for up to 45 s. A timeout names the screen shown so the failure can be
        // read.
        long deadline = System.currentTimeMillis() + 45000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; current screen: " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    public static void waitForScreen(final String title) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() != null && title.equals(current().getTitle());
            }
        });
    }

    /** waits for a form whose first item holds the text */
    public static void waitForForm(final String text) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof Form && text(item(0)).contains(text);
            }
        });
    }

    /** waits for the message box and returns its text */
    public static String waitForAlert() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof AlertScreen;
            }
        });
        return lines(current(), "lines");
    }

    public static String text(FormItem item) {
        if (item instanceof TextInputField) {
            return ((TextInputField) item).getText();
        }
        // A non-text item reads as its title lines and body lines joined by '|', e.g.
        // "Регистрационный #|100001".
        return lines(item, "titleLines") + "|" + lines(item, "bodyLines");
    }

    public static FormItem item(int index) {
        return ((Form) current()).getItem(index);
    }

    /** the rows of the current list screen */
    public static Vector<String> rows() throws Exception {
        Vector<String> rows = new Vector<String>();
        for (Object entry : (Vector<?>) field(current(), "entries")) {
            rows.add((String) field(entry, "text"));
        }
        return rows;
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the walk climbs the superclasses.
        // Private fields are opened with setAccessible. If no class declares the name,
        // NoSuchFieldException is thrown.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String lines(Object owner, String name) {
        try {
            StringBuilder text = new StringBuilder();
            Vector<?> lines = (Vector<?>) field(owner, name);
            for (Object line : lines) {
                text.append(line);
            }
            return text.toString();
        } catch (Exception e) {
            // Reflection failures become AssertionError, so text() and describe() need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static String describe(Screen screen) {
        if (screen instanceof AlertScreen) {
            return "alert: " + lines(screen, "lines");
        }
        // A null screen is reported as "none".
        return screen == null ? "none" : screen.getClass().getSimpleName() + " " + screen.getTitle();
    }
}
