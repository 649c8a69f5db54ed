package ru.bravotra;


import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ui.Phone;
import ru.bravotra.processor.ui.SelectList;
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
        ProcessorMIDlet app = ProcessorMIDlet.getInstance();
        app.saveSetting("userguid", alice.guid);
        app.saveSetting("userhash", alice.hash);
        app.saveSetting("autologin", "1");
        new LoginScreen().autoLogin(); // what startApp runs
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof SelectList && alice.online();
            }
        });
    }
}
