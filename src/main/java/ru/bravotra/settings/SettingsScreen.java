/*
 * Builds a settings form of six option groups (sound, font size, color scheme, network profile,
 * password memory, audio codec). Each time it is shown, the form is filled from the current state.
 * On save, each choice is applied and persisted. Groups are read back by position, so the append
 * order in createForm fixes the index that loadSettings and saveSettings use. Save and back both
 * close the screen, but only save writes anything.
 */
package ru.bravotra.settings;

import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.property.DeviceProfile;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.GroupBox;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.Form;

/*
 * Settings screen
 */
public final class SettingsScreen extends AppComponent implements MenuListener {

    // Back command
    private static final MenuItem backCommand = new MenuItem("Назад", null);
    // Save command
    private static final MenuItem saveCommand = new MenuItem("Сохранить", null);
    // Settings form
    private Form form;

    /**
     * The form is built once here and reused on every show, and building it already reads the
     * stored au_codec value through app.
     */
    public SettingsScreen() {

        // Create form
        createForm();

    }

    /**
     * Loading on every show overwrites any unsaved selections left from an earlier visit with the
     * live values.
     */
    public final void show() {

        // Load inital settings
        loadSettings();

        // Show form on screen
        app.showScreen(form);
    }

    public final void onItemSelected(MenuItem item, Screen screen) {

        // The commands are static and shared, so the screen is checked too, and only this form's
        // events act.
        if (item.equals(saveCommand) && screen.equals(form)) {

            // Save settings
            saveSettings();

            // Close screen
            app.popScreen();

        } else if (item.equals(backCommand) && screen.equals(form)) {

            // Close screen
            app.popScreen();
        }
    }

    // Saves settings
    private void saveSettings() {

        // Sound mode
        int sound = ((GroupBox) form.getItem(0)).getSelectedIndex();
        // Index 0 means on and 1 means off, the same mapping loadSettings uses when it reads
        // isSoundOn.
        app.getMusicPlayer().setSoundMode(sound);
        // Each choice is stored as a decimal string, which loadSettings parses back with
        // Integer.parseInt.
        app.saveSetting("MUSIC", String.valueOf(sound));

        // Fonts
        int font = ((GroupBox) form.getItem(1)).getSelectedIndex();
        // Index 0 is small and 1 is medium, the same order as the options in createForm.
        applyFontSize(font);
        app.saveSetting("FONTS", String.valueOf(font));

        // Color scheme
        int color = ((GroupBox) form.getItem(2)).getSelectedIndex();
        // The color group offers a single scheme.
        ru.bravotra.processor.property.Palette.setIndex(color);
        app.saveSetting("COLORS", String.valueOf(color));

        // Net cfg
        int netcfg = ((GroupBox) form.getItem(3)).getSelectedIndex();
        // Index 0 is the reliable profile and 1 the optimal one, following the option order.
        DeviceProfile.setProfile(netcfg);
        app.saveSetting("NET", String.valueOf(netcfg));

        // Stored inverted: option 0 means autologin enabled
        app.saveSetting("autologin", "" + (1 - ((GroupBox) form.getItem(4)).getSelectedIndex()));

        // The codec index is only persisted, not applied here; loadSettings and createForm read it
        // back with a default of 0.
        app.saveSetting("au_codec", "" + ((GroupBox) form.getItem(5)).getSelectedIndex());
    }

    // Applies font size
    private static void applyFontSize(int size) {

        // Set font size
        Fonts.setFontSize(size);
    }

    // Loads settings and system properties
    private void loadSettings() {

        // Set sound mode
        if (app.getMusicPlayer().isSoundOn()) {

            ((GroupBox) form.getItem(0)).setSelectedIndex(0);

        } else {

            ((GroupBox) form.getItem(0)).setSelectedIndex(1);

        }

        // Set font size
        ((GroupBox) form.getItem(1)).setSelectedIndex(Fonts.getFontSize());

        // Set color scheme
        ((GroupBox) form.getItem(2)).setSelectedIndex(ru.bravotra.processor.property.Palette.getIndex());

        ((GroupBox) form.getItem(3)).setSelectedIndex(DeviceProfile.getProfile());

        ((GroupBox) form.getItem(4)).setSelectedIndex(1 - Integer.parseInt(app.loadSetting("autologin", "0")));

        ((GroupBox) form.getItem(5)).setSelectedIndex(Integer.parseInt(app.loadSetting("au_codec", "0")));

    }

    // Creates form
    private void createForm() {

        // Create form
        form = new Form("Настройки");

        // Sound switch
        GroupBox sound = new GroupBox("Звук",
                new String[]{"Вкл", "Выкл"},
                0);
        // Append order sets the item indexes: sound 0, fonts 1, colors 2, network 3, password 4,
        // codec 5.
        form.append(sound);

        // Fonts
        GroupBox fonts = new GroupBox("Размер шрифта",
                new String[]{"Маленький", "Средний"},
                0);
        form.append(fonts);

        // Color schemes
        GroupBox colors = new GroupBox("Цветовая схема",
                new String[]{"Стандартная"},
                0);
        form.append(colors);

        // Net cfg
        GroupBox netcfg = new GroupBox("Сеть",
                new String[]{"Надежный", "Оптимальный"},
                0);
        form.append(netcfg);

        // Remember password
        GroupBox loadpass = new GroupBox("Помнить пароль?",
                new String[]{"Да, помнить", "Нет, спрашивать"},
                0);
        form.append(loadpass);

        // Codec
        GroupBox codec = new GroupBox("Аудиокодек",
                new String[]{"amr"},
                Integer.parseInt(app.loadSetting("au_codec", "0")));
        // Integer.parseInt throws NumberFormatException if the stored au_codec text is not an
        // integer, which would abort form creation.
        form.append(codec);

        // Commands
        form.addItem(saveCommand);
        // Save is added before back.
        form.addItem(backCommand);

        // Add listener
        form.setListener(this);
    }
}
