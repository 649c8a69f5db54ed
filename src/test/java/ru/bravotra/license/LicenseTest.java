/*
 * Opens the licence screen after alice logs in and checks its issue date, which must be today in
 * dd.MM.yyyy form, and its state, which must be valid. Requesting a code sends exactly one SMS,
 * which the emulator's SMS connection records. Sending with no code raises one alert, and sending
 * a wrong code raises another.
 */
package ru.bravotra.license;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.cldc.sms.Connection;

import ru.bravotra.processor.ui.Phone;
import standin.Client;

public class LicenseTest {

    @BeforeClass
    public static void openLicence() throws Exception {
        Phone.start();
        Client alice = Client.register(Phone.server, "alice", "1234");
        Phone.logIn(alice.guid, alice.hash);
        // Three UP presses from the main list's starting row reach the licence row.
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT); // Лицензия
        Phone.waitForScreen("Лицензия");
    }

    @Test
    public void showsTheServersLicenceRequestsACodeAndARenewalIsRefused() throws Exception {
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals("Дата выпуска|" + today, Phone.text(Phone.item(0)));
        assertEquals("Состояние лицензии|Действительна", Phone.text(Phone.item(3)));
        Phone.menu(0); // Запросить код
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The SMS is sent on another thread, so the test polls until exactly one message
                // has been recorded before it checks the fields.
                return Connection.SENT.size() == 1;
            }
        });
        assertEquals("[4449, dam 201854]", Arrays.toString((String[]) Connection.SENT.elementAt(0)));
        Phone.menu(1); // Отправить код
        assertEquals("Необходимо ввести код продления", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.focus(5);
        Phone.type("123");
        Phone.menu(1);
        assertEquals("Неверный код продления лицензии", Phone.waitForAlert());
    }
}
