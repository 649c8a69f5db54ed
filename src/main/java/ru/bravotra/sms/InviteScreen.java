package ru.bravotra.sms;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.ui.LabelComponent;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.ListScreen;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.Form;
import ru.bravotra.processor.ui.TextInputField;

/**
 * The single instance is created when the class loads, so the form and contact list are built once
 * and kept between visits.
 */
public final class InviteScreen extends AppComponent implements MenuListener {

    // Back command
    private static final MenuItem backCommand = new MenuItem("Назад", null);
    // Send SMS command
    private static final MenuItem sendSmsCommand = new MenuItem("Отправить СМС",
            null);
    // Address book command
    private static final MenuItem addressBookCommand = new MenuItem("Адресная книга",
            null);
    // Select command
    private static final MenuItem selectCommand = new MenuItem("Выбрать", null);
    /**
     * Rows in this list and entries in contacts are added in pairs, so row i shows the name for
     * the number at contacts index i.
     */
    private ListScreen contactList;
    /**
     * It holds one raw phone number per list row, so a contact with two numbers shows up as two
     * rows with the same name.
     */
    private Vector contacts;
    // Singleton instance
    private static InviteScreen instance = new InviteScreen();
    // Extra number form
    private Form form;

    // This class is singleton
    private InviteScreen() {

        // Create form
        createForm();

        // Create contact list
        createContactList();
    }

    // Gets singleton instance
    public static InviteScreen getInstance() {
        return instance;
    }

    // Shows an extra number form
    public final void show() {
        app.showScreen(form);
    }

    // Clears form
    public final void clearForm() {
        form = null;
    }

    // On item selected (form listener)
    public final void onItemSelected(MenuItem item, Screen screen) {

        if (item.equals(selectCommand) && screen.equals(contactList)) {

            // Extract numbers
            if (contacts.size() > 0) {

                // The selected row index is used directly as an index into contacts, because both
                // were filled together.
                String number = (String) contacts.elementAt(contactList.getSelected());
                String digits = "0123456789";

                String digitsOnly = "";
                // Every non-digit is dropped, e.g. "+7 (912) 345-67-89" becomes "79123456789"; the
                // "+" is added back when sending.
                for (int i = 0; i < number.length(); i++) {

                    if (digits.indexOf(number.charAt(i)) != -1) {

                        digitsOnly += number.charAt(i);
                    }
                }

                // Put number into the number field
                ((TextInputField) form.getItem(1)).setText(digitsOnly);
            }

            // Close screen
            app.popScreen();

        } else if (item.equals(backCommand) && screen.equals(form)) {

            // Close screen
            app.popScreen();
            // The instance is reused, so the field is emptied to make the next visit start blank.
            clearNumberField();
        } else if (item.equals(backCommand) && screen.equals(contactList)) {

            // Close contact list and return to the app
            app.popScreen();

        } else if (item.equals(addressBookCommand) && screen.equals(form)) {

            // Load contacts
            loadContacts();

            // Shows contact list
            app.showScreen(contactList);

        } else if (item.equals(sendSmsCommand) && screen.equals(form)) {

            // Get number
            String number = ((TextInputField) form.getItem(1)).getText();

            // Only emptiness is checked; the "+" prefix turns the digits into international form,
            // e.g. "79123456789" becomes "+79123456789".
            if (number != null && number.length() > 0) {

                // Send invitation SMS
                app.sendSms("+" + number, "Privet! Zagruzi PocketNET s http://download.example/wap - moi PocketNET nomer : " +
                        app.loadSetting("userguid", null));

                // Close screen
                app.popScreen();

            } else {

                // The form stays open so the number can be entered.
                app.showInfo("Заполните поле \"Номер\"");
            }
        }
    }


    // Creates a new form
    private void createForm() {

        // Create form
        form = new Form("Пригласить друга");

        // LabelComponent
        LabelComponent label1 = new LabelComponent(null, null,
                "Пригласите друга в PocketNET! Введите номер телефона в поле \"Номер\". Номер необходимо вводить в международном формате (только цифры), например: "
                        + "79123456789.");
        // The label is appended first, so the number field is item 1, as form.getItem(1) expects.
        form.append(label1);

        // Number field
        TextInputField number = new TextInputField("Номер",
                (byte) 2,
                16,
                false);

        number.setInputMode(0);
        form.append(number);

        // LabelComponent
        LabelComponent label2 = new LabelComponent(null, null,
                "Нажмите левую конопку и выберите \"Отправить СМС\"."
                        +
"По введенному номеру будет отправлена СМС со ссылкой на сайт PocketNET и Вашим регистрационным номером. "
                        +
"Стоимость СМС - согласно Вашему тарифному плану.");
        form.append(label2);

        // Address book command
        form.addItem(addressBookCommand);

        // Send sms command
        form.addItem(sendSmsCommand);

        // Commands
        form.addItem(backCommand);

        // Add listener
        form.setListener(this);

    }

    // Creates contact list
    private void createContactList() {

        // Initialize contacts
        contacts = new Vector(50);

        // Creates list
        contactList = new ListScreen("Имена");
        contactList.clear();

        // Add select command
        contactList.addItem(selectCommand);

        // Add back command
        contactList.addItem(backCommand);

        // Add listener
        contactList.setListener(this);
    }

    // Loads contacts from the address book
    private void loadContacts() {

        // Remove all items
        contactList.clear();
        // Both are cleared together to keep rows and numbers aligned and to avoid duplicates on
        // repeated loads.
        contacts.removeAllElements();

        // Any failure reaching the PIM, Errors included, is swallowed, and the list is shown with
        // whatever was loaded.
        try {

            // Get pim instance
            PIM pim = PIM.getInstance();

            // Get list of available contact lists
            String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);

            // Load all contacts
            for (int i = 0; i < lists.length; i++) {

                // A failing contact list is skipped, and the remaining lists are still read.
                try {

                    // Open contact list
                    ContactList list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
                            PIM.READ_ONLY,
                            lists[i]);

                    // Get items
                    Enumeration items = list.items();
                    while (items.hasMoreElements()) {

                        Contact contact = (Contact) items.nextElement();

                        // Get amount of phone numbers
                        int labelCount = contact.countValues(Contact.TEL);

                        // Add items to the contact list
                        for (int j = 0; j < labelCount; j++) {

                            // Contacts without a formatted name get no rows at all, even if they
                            // have numbers.
                            if (list.isSupportedField(Contact.FORMATTED_NAME)
                                    && contact.countValues(Contact.FORMATTED_NAME) > 0) {

                                // Every row uses the first formatted name; only the number varies
                                // per row.
                                contactList.addItem(null,
                                        contact.getString(Contact.FORMATTED_NAME, 0));
                                contacts.addElement(contact.getString(Contact.TEL, j));
                            }
                        }
                    }
                    list.close();
                } catch (Throwable ex) {
                }
            }
        } catch (Throwable ex) {
        }
    }

    // Clears number field
    private void clearNumberField() {
        ((TextInputField) form.getItem(1)).setText("");
    }
}
