/*
 * Checks the invite screen on the emulated phone. Sending with an empty number gives an alert. The
 * address book stub, fed from a temporary file, lists only named contacts, and choosing one fills
 * the number field with its digits. Sending then puts the invitation into the emulator's SMS
 * record. A second test sends through SmsSender directly.
 */
package ru.bravotra.sms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

import ru.bravotra.processor.SmsSender;
import ru.bravotra.processor.ui.Phone;
import standin.Client;

/**
 * Name order makes the address book test run first; the second test counts on that message already
 * being the first element of SENT, so it waits for a size of 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InviteTest {

    private static Client alice;

    @BeforeClass
    public static void openInvite() throws Exception {
        File book = File.createTempFile("book", ".txt");
        // The middle line has no name, so it must not appear among the rows asserted below.
        Files.write(book.toPath(), "Анна;+7 (912) 345-67-89\n;+7 999 000-00-00\nБорис;8-800-555-35-35\n".getBytes("UTF-8"));
        System.setProperty("pocketnet.addressbook", book.getPath());
        Phone.start();
        alice = Client.register(Phone.server, "alice", "1234");
        Phone.logIn(alice.guid, alice.hash);
        Phone.keys(Phone.UP, Phone.UP, Phone.SELECT); // Пригласить друга
        Phone.waitForScreen("Пригласить друга");
    }

    @Test
    public void numberFromTheAddressBookGetsTheInvitation() throws Exception {
        Phone.menu(1); // Отправить СМС
        assertEquals("Заполните поле \"Номер\"", Phone.waitForAlert());
        Phone.keys(Phone.SELECT);
        Phone.menu(0); // Адресная книга
        Phone.waitForScreen("Имена");
        assertEquals("[Анна, Борис]", Phone.rows().toString());
        Phone.selectRow("Борис");
        Phone.menu(0); // Выбрать
        Phone.waitForScreen("Пригласить друга");
        // "8-800-555-35-35" comes back as "88005553535", with the separators dropped from the
        // chosen number.
        assertEquals("88005553535", Phone.text(Phone.item(1)));
        Phone.menu(1);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Connection.SENT.size() == 1;
            }
        });
        // The sent address gets a "+" in front of the digits shown in the field.
        assertEquals("[+88005553535, Privet! Zagruzi PocketNET s http://download.example/wap - moi PocketNET nomer : "
                + alice.guid + "]", Arrays.toString((String[]) Connection.SENT.elementAt(0)));
    }

    @Test
    public void smsSentAsSoonAsTheSenderStartsGoesOut() throws Exception {
        new SmsSender().send("+79120000000", "first");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Connection.SENT.size() == 2;
            }
        });
        assertEquals("[+79120000000, first]", Arrays.toString((String[]) Connection.SENT.elementAt(1)));
    }
}
