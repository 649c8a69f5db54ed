package ru.bravotra.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.db.SettingsStore;
import ru.bravotra.processor.music.SoundPlayer;
import ru.bravotra.processor.property.DeviceProfile;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.ui.GroupBox;
import ru.bravotra.processor.ui.Phone;
import standin.Client;

public class SettingsTest {

    @BeforeClass
    public static void openSettings() throws Exception {
        Phone.start();
        Client alice = Client.register(Phone.server, "alice", "1234");
        Phone.logIn(alice.guid, alice.hash);
        ((Hashtable<?, ?>) Phone.field(SettingsStore.getInstance(), "values")).remove("autologin"); // as after registration
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT); // Настройки
        Phone.waitForScreen("Настройки");
    }

    private static int choice(int item) {
        // Throws ClassCastException if the form item at that position is not a GroupBox.
        return ((GroupBox) Phone.item(item)).getSelectedIndex();
    }

    @Test
    public void savedSettingsApplyAndLastInTheStore() throws Exception {
        assertEquals(1, choice(4)); // Нет, спрашивать: the password is not remembered yet
        for (int item = 0; item < 5; item++) {
            Phone.focus(item);
            Phone.keys(Phone.RIGHT); // Выкл, Средний, (one scheme), Оптимальный, Да
        }
        Phone.menu(0); // Сохранить
        Phone.waitForScreen("PocketNET");
        assertFalse(SoundPlayer.getInstance().isSoundOn());
        assertEquals(1, Fonts.getFontSize());
        assertEquals("5000", DeviceProfile.getLongCode());
        ProcessorMIDlet app = ProcessorMIDlet.getInstance();
        assertEquals("1", app.loadSetting("autologin", null));
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Настройки");
        assertEquals("[1, 1, 0, 1, 0, 0]", "[" + choice(0) + ", " + choice(1) + ", " + choice(2) + ", "
                + choice(3) + ", " + choice(4) + ", " + choice(5) + "]");
        SettingsStore.getInstance().save();
        // A second instance built through the private constructor reads what save() wrote rather
        // than the singleton's in-memory values, so these asserts check what was persisted.
        Constructor<SettingsStore> reopen = SettingsStore.class.getDeclaredConstructor();
        reopen.setAccessible(true);
        SettingsStore stored = reopen.newInstance();
        assertEquals("1", stored.get("MUSIC", null));
        assertEquals("1", stored.get("FONTS", null));
        assertEquals("1", stored.get("NET", null));
        assertEquals("1", stored.get("autologin", null));
    }
}
