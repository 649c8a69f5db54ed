/*
 * Tests alice's profile screen after her profile has been set on the server before login. Test a
 * checks that the form is filled from the server, edits the first name and the gender, saves, and
 * reopens to see the change. Test b walks the password form's checks and confirms that the new
 * hash takes effect only once the profile itself is saved.
 */
package ru.bravotra.profile;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.ui.Phone;
import standin.Client;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

    private static Client alice;

    @BeforeClass
    public static void openProfile() throws Exception {
        Phone.start();
        alice = Client.register(Phone.server, "alice", "1234");
        // Even empty values are sent with the '@' prefix; usersecondname is "Ли", so item 3 can be
        // checked as non-empty.
        alice.send("changeuserinfo", "username", "@alice", "userfirstname", "@", "usersecondname", "@Ли",
                "userlocation", "@", "useradditional", "@", "usergender", "2", "userbirthday", "");
        Phone.logIn(alice.guid, alice.hash);
        // One DOWN press from the main list's starting row reaches the profile row.
        Phone.keys(Phone.DOWN, Phone.SELECT); // Профиль
        Phone.waitForScreen("Профиль");
    }

    @Test
    public void a_formIsFilledFromTheServerAndSaved() throws Exception {
        assertEquals("Регистрационный #|" + alice.guid, Phone.text(Phone.item(0)));
        assertEquals("alice", Phone.text(Phone.item(1)));
        assertEquals("", Phone.text(Phone.item(2)));
        assertEquals("Ли", Phone.text(Phone.item(3)));
        Phone.focus(2);
        Phone.type("2"); // "а"
        Phone.focus(4);
        // LEFT on the gender item selects Мужской, which is saved as usergender 1 instead of the 2
        // set in setup.
        Phone.keys(Phone.LEFT); // Мужской
        Phone.menu(0); // Сохранить
        Phone.waitForScreen("PocketNET");
        Object info = alice.send("getuserinfo", "fuserguid", alice.guid);
        assertEquals("а", Client.attribute(info, "userfirstname"));
        assertEquals("1", Client.attribute(info, "usergender"));
        // SELECT on the PocketNET list reopens the profile, which must show the saved first name.
        Phone.keys(Phone.SELECT);
        Phone.waitForScreen("Профиль");
        assertEquals("а", Phone.text(Phone.item(2)));
    }

    @Test
    public void b_changePasswordChecksThenTakesEffectOnSave() throws Exception {
        Phone.menu(1); // Сменить пароль
        Phone.waitForScreen("Смена пароля");
        Phone.menu(0); // Сохранить
        assertEquals("Заполните поле \"Пароль\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.type("55");
        Phone.menu(0);
        assertEquals("Заполните поле Пароль еще раз:\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.focus(2);
        Phone.type("56");
        Phone.menu(0);
        assertEquals("Введенные пароли не совпадают", Phone.waitForAlert());
        // '*' erases the last digit of "56", and 5 makes the confirmation "55".
        Phone.keys(Phone.SELECT, '*');
        Phone.type("5");
        Phone.menu(0);
        Phone.waitForScreen("Профиль");
        // Leaving the password form alone changes nothing; only this save makes the change take
        // effect.
        Phone.menu(0); // Сохранить
        Phone.waitForScreen("PocketNET");
        // After the save, alice's old hash no longer logs in, and the server answers with error
        // -3.
        assertEquals("<error>-3</error>", alice.send("login"));
        Client renewed = Client.existing(Phone.server, alice.guid);
        // The new server hash is the MD5 of "55", and the phone's userhash setting now holds that
        // same value.
        assertEquals(ProcessorUtil.hashMd5("55"), renewed.hash);
        assertEquals(renewed.hash, ProcessorMIDlet.getInstance().loadSetting("userhash", null));
    }
}
