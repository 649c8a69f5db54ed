/*
 * Drives the login form through its checks: an empty number, then an empty password, then a wrong
 * password that the server rejects with error -3, then the right one. After login the main list
 * appears and the contact list shows bob, who was added during setup. Leaving through the exit row
 * takes the account offline, and the record store keeps the password hash.
 */
package ru.bravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravotra.pager.ContactsController;
import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ui.Phone;
import ru.bravotra.processor.ui.SelectList;
import standin.Client;

public class LoginTest {

    private static Client alice, bob;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Bob is registered and added to alice's contacts before any login, so the contact list
        // has exactly one row to compare.
        alice = Client.register(Phone.server, "alice", "1234");
        bob = Client.register(Phone.server, "bob", "99");
        alice.send("create_contact", "add_userguid", bob.guid);
    }

    @Test
    public void checksThenLogsInWithContactsAndExitsOffline() throws Exception {
        Phone.waitForForm("PocketNET");
        Phone.menu(0); // Войти
        assertEquals("Заполните поле \"Номер\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.type(alice.guid);
        Phone.menu(0);
        assertEquals("Заполните поле \"Пароль\"", Phone.waitForAlert());
        // SELECT dismisses the alert, and DOWN moves focus from the number field to the password
        // field.
        Phone.keys(Phone.SELECT, Phone.DOWN);
        Phone.type("12");
        Phone.menu(0);
        assertEquals("Ошибка (-3)", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.waitForForm("PocketNET");
        // Each '*' erases one character, so the two presses remove "12" and the field ends up
        // holding only "1234".
        Phone.keys('*', '*');
        Phone.type("1234");
        Phone.menu(0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof SelectList;
            }
        });
        assertTrue(alice.online());
        ContactsController.getInstance().showContacts();
        assertEquals("[bob]", Phone.rows().toString());
        Phone.keys(Phone.MENU, Phone.UP, Phone.SELECT); // Назад
        Phone.waitForScreen("PocketNET");
        // Six DOWN presses go from the list's selected row to the exit row.
        for (int i = 0; i < 6; i++) {
            Phone.keys(Phone.DOWN);
        }
        Phone.keys(Phone.SELECT); // Выход
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !alice.online();
            }
        });
        // The settings are polled rather than read once, because the save may happen after the
        // logout; record 1 of "Store" must hold the userhash entry.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                RecordStore store = RecordStore.openRecordStore("Store", false);
                String saved = new String(store.getRecord(1));
                store.closeRecordStore();
                return saved.contains("userhash=" + alice.hash);
            }
        });
        assertFalse(alice.online());
    }
}
