package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's address book (JSR-75 PIM, served by no registry):
 * the members InviteScreen calls, with JSR-75's constant values. Its one
 * contact list holds the contacts of a plain text file named by the system
 * property "pocketnet.addressbook", one "name;number" a line (UTF-8), a line
 * ";number" being a contact without a name; with no file the book is empty.
 */
public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String LIST_NAME = "Contacts";

    public static PIM getInstance() {
        return new PIM();
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    /**
     * This stub ignores the mode and throws IllegalArgumentException for an unknown name, unlike
     * JSR-75, which throws PIMException for a list not found.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) throws IOException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new IllegalArgumentException("no such list: " + name);
        }
        final Vector entries = new Vector();
        String path = System.getProperty("pocketnet.addressbook");
        if (path != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    int separator = line.indexOf(';');
                    if (separator >= 0) {
                        entries.addElement(new Entry(line.substring(0, separator).trim(),
                                line.substring(separator + 1).trim()));
                    }
                }
            } finally {
                in.close();
            }
        }
        return new ContactList() {
            public Enumeration items() {
                return entries.elements();
            }

            public boolean isSupportedField(int field) {
                return field == Contact.FORMATTED_NAME || field == Contact.TEL;
            }

            public void close() {
            }
        };
    }

    private static final class Entry implements Contact {
        private final String name;
        private final String number;

        Entry(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public int countValues(int field) {
            if (field == FORMATTED_NAME) {
                return name.length() > 0 ? 1 : 0;
            }
            return field == TEL ? 1 : 0;
        }

        public String getString(int field, int index) {
            if (index != 0 || countValues(field) == 0) {
                throw new IndexOutOfBoundsException("field " + field + " index " + index);
            }
            return field == FORMATTED_NAME ? name : number;
        }
    }
}
