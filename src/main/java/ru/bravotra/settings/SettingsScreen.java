package ru.bravotra.settings;

import ru.bravotra.processor.Controller;
import ru.bravotra.processor.property.NetworkProperty;
import ru.bravotra.processor.property.FontProperty;
import ru.bravotra.processor.ui.Command;
import ru.bravotra.processor.ui.CommandListener;
import ru.bravotra.processor.ui.ChoiceItem;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.Form;

/*
 * Settings screen
 */
public final class SettingsScreen extends Controller implements CommandListener {

    // Back command
    private static final Command backCommand = new Command("Назад", null);
    // Save command
    private static final Command saveCommand = new Command("Сохранить", null);
    // Settings form
    private Form form;

    public SettingsScreen() {

        // Create form
        createForm();

    }

    public final void show() {

        // Load inital settings
        loadSettings();

        // Show form on screen
        app.showScreen(form);
    }

    public final void onItemSelected(Command item, Screen screen) {

        if (item.equals(saveCommand) && screen.equals(form)) {

            // Save settings
            saveSettings();

            // Close screen
            app.closeScreen();

        } else if (item.equals(backCommand) && screen.equals(form)) {

            // Close screen
            app.closeScreen();
        }
    }

    // Saves settings
    private void saveSettings() {

        // Sound mode
        int sound = ((ChoiceItem) form.get(0)).getSelectedIndex();
        app.getSoundPlayer().setMode(sound);
        app.saveSetting("MUSIC", String.valueOf(sound));

        // Fonts
        int font = ((ChoiceItem) form.get(1)).getSelectedIndex();
        applyFontSize(font);
        app.saveSetting("FONTS", String.valueOf(font));

        // Color scheme
        int color = ((ChoiceItem) form.get(2)).getSelectedIndex();
        ru.bravotra.processor.property.ColorProperty.set(color);
        app.saveSetting("COLORS", String.valueOf(color));

        // Net cfg
        int netcfg = ((ChoiceItem) form.get(3)).getSelectedIndex();
        NetworkProperty.set(netcfg);
        app.saveSetting("NET", String.valueOf(netcfg));

        // Stored inverted: option 0 means autologin enabled
        app.saveSetting("autologin", "" + (1 - ((ChoiceItem) form.get(4)).getSelectedIndex()));

        app.saveSetting("au_codec", "" + ((ChoiceItem) form.get(5)).getSelectedIndex());
    }

    // Applies font size
    private static void applyFontSize(int size) {

        // Set font size
        FontProperty.set(size);
    }

    // Loads settings and system properties
    private void loadSettings() {

        // Set sound mode
        if (app.getSoundPlayer().isEnabled()) {

            ((ChoiceItem) form.get(0)).setSelectedIndex(0);

        } else {

            ((ChoiceItem) form.get(0)).setSelectedIndex(1);

        }

        // Set font size
        ((ChoiceItem) form.get(1)).setSelectedIndex(FontProperty.get());

        // Set color scheme
        ((ChoiceItem) form.get(2)).setSelectedIndex(ru.bravotra.processor.property.ColorProperty.get());

        ((ChoiceItem) form.get(3)).setSelectedIndex(NetworkProperty.get());

        ((ChoiceItem) form.get(4)).setSelectedIndex(1 - Integer.parseInt(app.loadSetting("autologin", "1")));

        ((ChoiceItem) form.get(5)).setSelectedIndex(Integer.parseInt(app.loadSetting("au_codec", "0")));

    }

    // Creates form
    private void createForm() {

        // Create form
        form = new Form("Настройки");

        // Sound switch
        ChoiceItem sound = new ChoiceItem("Звук",
                new String[]{"Вкл", "Выкл"},
                0);
        form.append(sound);

        // Fonts
        ChoiceItem fonts = new ChoiceItem("Размер шрифта",
                new String[]{"Маленький", "Средний"},
                0);
        form.append(fonts);

        // Color schemes
        ChoiceItem colors = new ChoiceItem("Цветовая схема",
                new String[]{"Стандартная"},
                0);
        form.append(colors);

        // Net cfg
        ChoiceItem netcfg = new ChoiceItem("Сеть",
                new String[]{"Надежный", "Оптимальный"},
                0);
        form.append(netcfg);

        // Remember password
        ChoiceItem loadpass = new ChoiceItem("Помнить пароль?",
                new String[]{"Да, помнить", "Нет, спрашивать"},
                0);
        form.append(loadpass);

        // Codec
        ChoiceItem codec = new ChoiceItem("Аудиокодек",
                new String[]{"amr"},
                Integer.parseInt(app.loadSetting("au_codec", "0")));
        form.append(codec);

        // Commands
        form.addCommand(saveCommand);
        form.addCommand(backCommand);

        // Add listener
        form.setCommandListener(this);
    }
}
