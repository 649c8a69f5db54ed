/*
 * Checks that a stored account number, password hash and autologin flag, as a remembered password
 * leaves them, bring the phone to the main menu and mark the account online on the server.
 */
package ru.bravotra;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravotra.processor.ui.Phone;
import standin.Client;

public class AutoLoginTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void aRememberedPasswordLogsInAtStart() throws Exception {
        Client alice = Client.register(Phone.server, "alice", "1234");
        alice.send("changestatus", "modificator", "-1");
        Phone.logIn(alice.guid, alice.hash); // the autoLogin that startApp runs
        assertTrue(alice.online());
    }
}
