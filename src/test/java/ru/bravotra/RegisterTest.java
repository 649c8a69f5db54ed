/*
 * Drives the login screen's parser error path and then the registration form. Methods run in name
 * order, so the broken-answer case sees the fresh login form before registration moves the phone
 * on to the main list. Registration checks each empty field and a password mismatch in turn. It
 * then expects account 100001 to be shown, to exist on the server with the typed name, and to be
 * saved as the userguid setting.
 */
package ru.bravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ui.Phone;
import ru.bravotra.processor.ui.SelectList;
import standin.Client;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Opens the soft key menu and selects its first row, which on the registration form submits
     * it.
     */
    private static void register() throws Exception {
        Phone.keys(Phone.MENU, Phone.SELECT);
    }

    @Test
    public void aBrokenAnswerShowsAnError() throws Exception {
        Phone.waitForForm("PocketNET");
        // A cut-off XML reply, passed straight to the login screen's data handler with a request
        // of type 4, must raise an alert that begins with the parser's prefix.
        new LoginScreen().onData(ProcessorMIDlet.getInstance().createRequest((byte) 4),
                new ByteArrayInputStream("<response><userguid>1000".getBytes())); // the connection broke off
        assertTrue(Phone.waitForAlert().startsWith("parser : "));
        Phone.keys(Phone.SELECT);
        Phone.waitForForm("PocketNET");
    }

    @Test
    public void checksTheFormThenRegistersAndShowsTheNewNumber() throws Exception {
        Phone.waitForForm("PocketNET");
        Phone.menu(1); // Регистрация
        Phone.waitForForm("регистрационной формы:");
        register();
        assertEquals("Заполните поле \"Псевдоним:\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        // The pause lets the typed letter be committed, so the next key starts a new letter
        // instead of cycling this one; the result is the name "ад", which is checked on the server
        // below.
        Phone.type("2"); // Т9: "а"
        Thread.sleep(900);
        Phone.type("3");
        register();
        assertEquals("Заполните поле \"Пароль\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT, Phone.DOWN);
        Phone.type("12");
        register();
        assertEquals("Заполните поле Пароль еще раз:\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT, Phone.DOWN);
        Phone.type("13");
        register();
        assertEquals("Введенные пароли не совпадают", Phone.waitForAlert());
        // '*' erases the last digit of the confirmation "13", and 2 turns it into "12", matching
        // the password.
        Phone.keys(Phone.SELECT, '*');
        Phone.type("2");
        register();
        assertEquals("Запомните Ваш уникальный номер 100001", Phone.waitForAlert());
        assertEquals("ад", Client.attribute(Client.existing(Phone.server, "100001").send("getuserinfo", "fuserguid", "100001"), "username"));
        assertEquals("100001", ProcessorMIDlet.getInstance().loadSetting("userguid", null));
        Phone.keys(Phone.SELECT);
        assertTrue(Phone.current() instanceof SelectList);
    }
}
