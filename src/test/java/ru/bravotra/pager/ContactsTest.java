package ru.bravotra.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.ui.Phone;
import standin.Client;

/** Contacts, search, visibility and the dialog, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    /**
     * Package-visible so that VoiceTest reuses logIn and these clients.
     */
    static Client alice, bob, carol, dave;

    /** alice on the phone, with bob (online) and dave (offline) in her list */
    static void logIn() throws Exception {
        Phone.start();
        alice = Client.register(Phone.server, "alice", "1234");
        bob = Client.register(Phone.server, "bob", "99");
        carol = Client.register(Phone.server, "carol", "98");
        dave = Client.register(Phone.server, "dave", "97");
        carol.send("changeuserinfo", "username", "@carol", "userfirstname", "@Кира", "usersecondname", "@",
                "userlocation", "@Омск", "useradditional", "@", "usergender", "2", "userbirthday", "01.01.1990");
        dave.send("changeuserinfo", "username", "@dave", "userfirstname", "@Дима", "usersecondname", "@",
                "userlocation", "@Омск", "useradditional", "@", "usergender", "1", "userbirthday", "1960");
        alice.send("create_contact", "add_userguid", bob.guid);
        alice.send("create_contact", "add_userguid", dave.guid);
        // dave goes offline after being added, so he is listed with the offline icon.
        dave.send("changestatus", "modificator", "-1");
        Phone.logIn(alice.guid, alice.hash);
        Phone.keys(Phone.SELECT); // Контакты
        Phone.waitForScreen("Контакты");
    }

    @BeforeClass
    public static void start() throws Exception {
        logIn();
    }

    /**
     * Reads each row's image from the list's entries field.
     */
    private static Vector<?> icons() throws Exception {
        Vector<Object> icons = new Vector<Object>();
        for (Object entry : (Vector<?>) Phone.field(Phone.current(), "entries")) {
            icons.add(Phone.field(entry, "image"));
        }
        return icons;
    }

    /** types the value into that field of the search form */
    private static void search(int field, String value) throws Exception {
        Phone.menu(4); // Найти контакт
        Phone.waitForScreen("Поиск");
        Phone.focus(field);
        Phone.type(value);
        Phone.menu(0); // Искать!
    }

    @Test
    public void a_listShowsOnlineContactsFirstWithTheirIcons() throws Exception {
        assertEquals("[bob, dave]", Phone.rows().toString());
        // Icon 5 marks an online contact and icon 4 an offline one.
        assertSame(Images.getIcon(5), icons().get(0));
        assertSame(Images.getIcon(4), icons().get(1));
    }

    @Test
    public void b_findFiltersByFieldsAndAddsTheFoundUser() throws Exception {
        // The ages come from the current year: carol must be between 30 and 50 and dave at least
        // 50, so these results depend on the clock.
        search(6, "30"); // Возраст от: carol (1990) and dave (1960)
        Phone.waitForScreen("Найдено");
        assertEquals("[carol, dave]", Phone.rows().toString());
        Phone.menu(2); // Назад
        Phone.waitForScreen("Контакты");
        search(7, "50"); // Возраст до: carol only
        Phone.waitForScreen("Найдено");
        assertEquals("[carol]", Phone.rows().toString());
        Phone.menu(0); // Добавить в список
        // Goes back from the results, menu item 2.
        Phone.menu(2);
        Phone.waitForScreen("Контакты");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Online carol joins above dave, who stays last while offline.
                return Phone.rows().size() == 3 && Phone.rows().get(2).equals("dave"); // offline last
            }
        });
        // Searching field 1 for "777" matches nobody.
        search(1, "777");
        assertEquals("По Вашему запросу ничего не найдено", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.menu(2);
        Phone.waitForScreen("Контакты");
    }

    @Test
    public void c_whoIsShowsTheProfile() throws Exception {
        Phone.selectRow("carol");
        Phone.menu(1); // Кто это?
        Phone.waitForScreen("Профиль");
        assertEquals("Имя|Кира", Phone.text(Phone.item(2)));
        assertEquals("Пол|Женский", Phone.text(Phone.item(4)));
        Phone.menu(0); // Назад
        Phone.waitForScreen("Контакты");
    }

    @Test
    public void d_editAndDeleteAContact() throws Exception {
        Phone.selectRow("carol");
        Phone.menu(2); // Изменить контакт
        Phone.waitForScreen("Контакт");
        // '*' erases the last letter, DOWN moves to visibility and RIGHT picks the white list.
        Phone.keys('*', Phone.DOWN, Phone.RIGHT); // "caro", white list
        Phone.menu(0); // Сохранить
        Phone.waitForScreen("Контакты");
        assertEquals("caro", Phone.rows().get(((ru.bravotra.processor.ui.ListScreen) Phone.current()).getSelected()));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The server must show the new name with status and visibility 1.
                return ((String) alice.send("login")).contains("displayname=\"caro\" status=\"1\" visibility=\"1\"");
            }
        });
        carol.send("send_message", "to", alice.guid, "message_text", "@после правки");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Icon 20 marks a contact with unread messages.
                return icons().get(Phone.rows().indexOf("caro")) == Images.getIcon(20); // unread
            }
        });
        // The row goes at once, while the server drops carol later, hence the poll.
        Phone.menu(3); // Удалить контакт
        assertEquals("[bob, dave]", Phone.rows().toString());
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !((String) alice.send("login")).contains(carol.guid);
            }
        });
    }

    @Test
    public void e_connectionSetsOwnVisibilityAndStatus() throws Exception {
        // bob adds alice so that his login reply carries her status.
        bob.send("create_contact", "add_userguid", alice.guid);
        assertEquals("1", Client.attribute(bob.send("login"), "status"));
        Phone.menu(5); // Подключение к сети
        Phone.waitForScreen("Подключение");
        // LEFT and DOWN pick "невидимый никому", and "5" types the online message "м".
        Phone.keys(Phone.LEFT, Phone.DOWN); // невидимый никому
        Phone.type("5");
        Phone.menu(0); // Сохранить
        Phone.waitForScreen("Контакты");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return "0".equals(Client.attribute(bob.send("login"), "status"));
            }
        });
        assertEquals("м", Client.attribute(bob.send("login"), "online-message"));
        // The choice is stored as modificator 3.
        assertEquals("3", ProcessorMIDlet.getInstance().loadSetting("modificator", null));
    }

    @Test
    public void f_dialogSendsAndReceivesByThePoll() throws Exception {
        Phone.selectRow("bob");
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Диалог");
        Phone.keys(Phone.SELECT); // Написать
        Phone.type("2");
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Диалог");
        // wait 0 returns at once with the message already queued for bob.
        assertEquals("а", Client.attribute(bob.send("query", "wait", "0"), "text"));
        bob.send("send_message", "to", alice.guid, "message_text", "@привет");
        // dave comes online during the poll, which the list must show on return.
        dave.send("changestatus", "modificator", "0");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                int last = ((Vector<?>) Phone.field(Phone.current(), "items")).size() - 1;
                return Phone.text(Phone.item(last)).endsWith("|привет");
            }
        });
        Phone.menu(4); // Назад
        Phone.waitForScreen("Контакты");
        // carol was deleted in d_, so only bob and dave remain.
        assertEquals(2, Phone.rows().size());
        assertSame(Images.getIcon(5), icons().get(0)); // dave came online
        assertSame(Images.getIcon(5), icons().get(1));
    }

    @Test
    public void g_aMessageFromAStrangerMarksItUnreadAndTheDialogAddsIt() throws Exception {
        // carol is no longer a contact, so her row is shown under her number until the dialog adds
        // her.
        carol.send("send_message", "to", alice.guid, "message_text", "@кто я?");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.rows().contains(carol.guid);
            }
        });
        assertSame(Images.getIcon(20), icons().get(Phone.rows().indexOf(carol.guid)));
        assertTrue(ContactsController.getInstance().hasUnreadMessages());
        Phone.selectRow(carol.guid);
        Phone.keys(Phone.SELECT); // Диалог
        Phone.waitForScreen("Диалог");
        // Opening the dialog adds carol to alice's list on the server.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ((String) alice.send("login")).contains(carol.guid);
            }
        });
        Phone.menu(4); // Назад
        Phone.waitForScreen("Контакты");
        // Once added, the row shows her name instead of her number.
        assertTrue(Phone.rows().contains("carol"));
        assertFalse(ContactsController.getInstance().hasUnreadMessages());
    }

    @Test
    public void h_aLongListKeepsTheSelectedRowOnScreen() throws Exception {
        // 60 rows are more than fit on screen, so the list has to scroll.
        ru.bravotra.processor.ui.ListScreen list = new ru.bravotra.processor.ui.ListScreen("Контакты");
        for (int i = 0; i < 60; i++) {
            list.addItem(Images.getIcon(4), "contact" + i);
        }
        ProcessorMIDlet.getInstance().showScreen(list);
        list.setSelected(30); // the top row
        Phone.keys(Phone.UP);
        assertOnScreen(list, 29);
        list.setSelected(59); // the last row
        assertOnScreen(list, 59);
        ProcessorMIDlet.getInstance().popScreen();
    }

    /**
     * The selected row must lie within scrollOffset to scrollOffset + visibleCount - 1.
     */
    private static void assertOnScreen(ru.bravotra.processor.ui.ListScreen list, int row) throws Exception {
        int top = ((Integer) Phone.field(list, "scrollOffset")).intValue();
        assertEquals(row, list.getSelected());
        assertTrue(top + " " + row, top <= row && row < top + ((Integer) Phone.field(list, "visibleCount")).intValue());
    }
}
