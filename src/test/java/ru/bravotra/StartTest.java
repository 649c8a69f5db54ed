/*
 * Checks the first screen: the login form's heading and that digits typed go into the number
 * field. It then goes to the registration form and back, and the typed number must still be there.
 * It also shows that pressing the same key right after a LEFT cursor move starts a new letter, so
 * two presses of 2 give "аа" and not a cycled letter.
 */
package ru.bravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravotra.processor.ui.Phone;

public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startsToTheLoginFormWithItsMenu() throws Exception {
        Phone.waitForForm("PocketNET");
        assertEquals("PocketNET 1.0.0|Введите свой регистрационный номер и пароль:", Phone.text(Phone.item(0)));
        Phone.type("42");
        assertEquals("42", Phone.text(Phone.item(1)));
        Phone.menu(1); // Регистрация
        Phone.waitForForm("Заполните все поля регистрационной формы:");
        assertTrue(Phone.item(1) instanceof ru.bravotra.processor.ui.TextInputField);
        Phone.type("2");
        Phone.keys(Phone.LEFT, '2'); // the same key at once after a cursor move starts a new letter
        assertEquals("аа", Phone.text(Phone.item(1)));
        Phone.menu(1); // Назад
        Phone.waitForForm("Введите свой регистрационный номер и пароль:");
        assertEquals("42", Phone.text(Phone.item(1)));
    }
}
