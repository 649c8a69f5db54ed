/*
 * Runs account sign-in and sign-up with two forms that share one set of menu items and use this
 * object as their listener. A menu choice is checked on its screen, the password is turned into an
 * MD5 hash, settings are saved and an HTTP request is sent. Registration requests (type 4) come
 * back to onData here, which parses the XML reply, stores settings and opens the main menu once a
 * userguid arrives. Sync requests (type 5) send their reply to ContactsController instead. The
 * constructor builds both forms before autoLogin or onItemSelected can use them.
 */
package ru.bravotra;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import ru.bravotra.pager.ContactsController;
import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.XmlParser;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.ui.LabelComponent;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.Form;
import ru.bravotra.processor.ui.TextInputField;

/**
 * Класс, который отвечает за окно входа в аккаунт
 */
public final class LoginScreen extends AppComponent implements MenuListener, ResponseCallback {
    
    /**
     * Items in order: 0 title label, 1 number field, 2 password field, 3 hint label;
     * onItemSelected reads fields by index 1 and 2, so inserting an item before them breaks login.
     */
    private Form loginForm;
    /**
     * Items in order: 0 title label, 1 nickname, 2 password, 3 password repeat; onItemSelected
     * reads indexes 1 to 3.
     */
    private Form registerForm;
    /**
     * Placed on both forms; its meaning depends on the screen: on loginForm it opens registration,
     * on registerForm it submits the registration.
     */
    private MenuItem registerCommand = new MenuItem("Регистрация", null);
    private MenuItem backCommand = new MenuItem("Назад", null);
    private MenuItem loginCommand = new MenuItem("Войти", null);
    private MenuItem exitCommand = new MenuItem("Завершить работу", null);
    
    /**
     * buildLoginForm reads the saved "userguid" setting, so the number field shows the stored
     * number when the screen is built.
     */
    public LoginScreen() {
        buildLoginForm();
        buildRegisterForm();
    }
    
    /**
     * Выполняет автоматический вход по сохраненным данным, иначе показывает окно входа
     */
    public void autoLogin() {
        // Auto sign-in needs all three settings: a non-empty guid, a non-null hash and autologin
        // equal to "1". For example, guid "123" with a hash but autologin "0" still shows the
        // login form.
        String guid = app.loadSetting("userguid", null);
        if (guid == null || guid.length() <= 0) {
            app.showScreen(loginForm); //пользователь не найден
        } else {
            String hash = app.loadSetting("userhash", null);
            String autologin = app.loadSetting("autologin", "0");
            if (hash != null && "1".equals(autologin)) {
                // The sync reply goes to ContactsController, not to this class's onData.
                sendSyncRequest(guid, hash);
                ContactsController.getInstance();
            } else {
                app.showScreen(loginForm);
            }
        }
    }
    
    /**
     * Drops every form and menu reference; only called just before the application exits.
     */
    private void releaseResources() {
        registerCommand = null;
        loginCommand = null;
        backCommand = null;
        exitCommand = null;
        loginForm = null;
        registerForm = null;
    }
    
    public void onItemSelected(MenuItem menuItem, Screen screen) {
        // Dispatch is by the pair of menu item and screen. Any pair not listed here is ignored.
        if (menuItem.equals(backCommand) && screen.equals(registerForm)) {
            app.popScreen();
        } else if (menuItem.equals(registerCommand) && screen.equals(loginForm)) {
            app.showScreen(registerForm);//переход к окну регистрации
        } else if (menuItem.equals(registerCommand) && screen.equals(registerForm)) {
            // The instanceof checks guard the casts below; if the form layout changes so these
            // indexes are no longer text fields, an IllegalArgumentException is thrown instead of
            // a ClassCastException.
            if (registerForm.getItem(1) instanceof TextInputField
                && registerForm.getItem(2) instanceof TextInputField
                && registerForm.getItem(3) instanceof TextInputField) {
                
                TextInputField nickName = (TextInputField) registerForm.getItem(1);
                String userName = nickName.getText();
                // Checks run in this order: nickname, password, repeat, then match. The first
                // failure shows a message and returns without sending anything.
                if (userName != null && userName.length() > 0) {
                    TextInputField password = (TextInputField) registerForm.getItem(2);
                    String pass = password.getText();
                    if (pass == null || pass.length() <= 0) {
                        app.showInfo("Заполните поле \"Пароль\"");
                        return;
                    }
                    TextInputField repeat = (TextInputField) registerForm.getItem(3);
                    String retype = repeat.getText();
                    if (retype == null || retype.length() <= 0) {
                        app.showInfo("Заполните поле Пароль еще раз:\"");
                        return;
                    }
                    if (pass.equals(retype)) {
                        // One hash is used both as the request header and as the stored
                        // "userhash". The user number is not known yet; it is saved later from the
                        // reply in onData.
                        String md5Pass = ProcessorUtil.hashMd5(pass);
                        
                        sendRegisterRequest(userName, md5Pass);
                        
                        // Сохраняем хэш пароля и начальный статус
                        app.saveSetting("userhash", md5Pass);
                        app.saveSetting("status", String.valueOf(0));
                    } else {
                        app.showInfo("Введенные пароли не совпадают");
                        return;
                    }
                } else {
                    app.showInfo("Заполните поле \"Псевдоним:\"");
                    return;
                }
            } else {
                throw new IllegalArgumentException("Can't find textfield on login form");
            }
        } else if (menuItem.equals(loginCommand) && screen.equals(loginForm)) {
            // Same guard as for registration; login reads only the number and password fields.
            if (loginForm.getItem(1) instanceof TextInputField
                && loginForm.getItem(2) instanceof TextInputField) {
                
                TextInputField userid = (TextInputField) loginForm.getItem(1);
                String userName = userid.getText();
                if (userName != null && userName.length() > 0) {
                    TextInputField password = (TextInputField) loginForm.getItem(2);
                    String pass = password.getText();
                    if ((pass == null || pass.length() <= 0)) {
                        app.showInfo("Заполните поле \"Пароль\"");
                        return;
                    }
                    String md5Pass = ProcessorUtil.hashMd5(pass);
                    
                    // The number is rewritten only when it differs from the stored one. The hash
                    // is always stored, so a later autoLogin can reuse both.
                    if (!userName.equals(app.loadSetting("userguid", null))) {
                        app.saveSetting("userguid", userName);
                    }
                    app.saveSetting("userhash", md5Pass);
                    sendSyncRequest(userName, md5Pass);
                } else {
                    app.showInfo("Заполните поле \"Номер\"");
                    return;
                }
            } else {
                throw new IllegalArgumentException("Can't find textfield on login form");
            }
        } else if (menuItem.equals(exitCommand) && screen.equals(loginForm)) {
            // Освобождаем ссылки перед закрытием приложения
            releaseResources();
            
            app.exitApp();
        }
    }
    
    private void sendRegisterRequest(String userName, String md5Pass) {
        app.showLoadingScreen();
        // запрос регистрации
        HttpRequest req = app.createRequest((byte) 4);
        req.setParameter("username", userName);
        req.setHeader("userhash", md5Pass);
        req.setCallback(this);
        app.submitRequest(req);
    }
    
    private void sendSyncRequest(
        String userGUID,
        String hash) {
        
        app.showLoadingScreen();
        // запрос синхронизации
        HttpRequest req = app.createRequest((byte) 5);
        req.setCookie(userGUID, hash);
        req.setHeader("all", "1");
        req.setCallback(ContactsController.getInstance());
        app.submitRequest(req);
    }
    
    private void buildLoginForm() {
        loginForm = new Form(null);

        loginForm.append(new LabelComponent(null, AppVersion.APP_TITLE, "Введите свой регистрационный номер и пароль:"));

        TextInputField number = new TextInputField("Номер", (byte) 2, 20, false);
        
        // Defaults to an empty string, so the field is blank when no number has been saved.
        number.setText(app.loadSetting("userguid", "")); //подставляем сохраненный номер
        number.setAlign(1);
        
        loginForm.append(number);
        TextInputField password = new TextInputField("Пароль", (byte) 3, 20, false);
        password.setAlign(1);
        loginForm.append(password);
        
        loginForm.append(new LabelComponent(null, null, "Чтобы получить "
            + "регистрационный номер, кликните левую кнопку и выберите \"Регистрация\"."
            + "Удаление неправильно введенного символа - клавиша '*'."));
        
        loginForm.addItem(loginCommand);
        loginForm.addItem(registerCommand);
        loginForm.addItem(exitCommand);
        //add listeners
        loginForm.setListener(this);
    }

    private void buildRegisterForm() {
        registerForm = new Form(null);
        registerForm.append(new LabelComponent(null, AppVersion.APP_TITLE, "Заполните все поля регистрационной формы:"));

        TextInputField nickName = new TextInputField("Псевдоним:", (byte) 0, 20, false);
        
        nickName.setAlign(1);
        registerForm.append(nickName);
        TextInputField password = new TextInputField("Пароль:", (byte) 3, 20, false);
        
        password.setAlign(1);
        registerForm.append(password);
        TextInputField repeat = new TextInputField("Пароль еще раз:", (byte) 3, 20, false);
        repeat.setAlign(1);
        registerForm.append(repeat);
        registerForm.append(new LabelComponent(null, null, "Все поля обязательны "
            + "к заполнению. Для продолжения кликните левую кнопку и выберите \"Регистрация\"."
            + "Удаление неправильно введенного символа - клавиша '*'."
            + "Переключение большие/маленькие - одно нажатие '#', Русский/Английский - двойное нажатие '#'."
            ));

        
        registerForm.addItem(registerCommand);
        registerForm.addItem(backCommand);
        //add listeners
        registerForm.setListener(this);
    }
    
    /**
     * Walks the pull-parser events and acts only on start tags it knows; other tags and their text
     * are skipped. For example, a reply holding a userguid tag with text 42 to a type 4 request
     * saves "42", opens the main menu and shows the number.
     */
    public void onData(HttpRequest req, InputStream input) {
        XmlParser parser = new XmlParser();
        try {
            parser.setInput(input, null);
            String userguid = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("userguid".equals(parser.getName())) {
                        userguid = parser.nextText();
                    } else if ("modificator".equals(parser.getName())) {
                        String mod = parser.getAttributeValue(null, "value");
                        app.saveSetting("modificator", mod);
                    } else if ("online-message".equals(parser.getName())) {
                        String mod = parser.getAttributeValue(null, "value");
                        System.out.println("xmsg : " + mod);
                    } else if ("private".equals(parser.getName())) {
                        String s = parser.getAttributeValue(null, "id");
                        app.saveSetting("private", s);
                    } else if ("shared".equals(parser.getName())) {
                        String s = parser.getAttributeValue(null, "id");
                        app.saveSetting("shared", s);
                    } else if ("error".equals(parser.getName())) {
                        // Moves one event forward to read the tag's text as the error code. Text
                        // that is not a number, or is outside the byte range such as "200", gives
                        // code 0.
                        parser.next();
                        byte errCode = 0;
                        try {
                            errCode = Byte.parseByte(parser.getText());
                        } catch (NumberFormatException ex) {
                            errCode = 0;
                        }
                        app.showError(ProcessorUtil.getErrorMessage(errCode));
                        // Returning here ignores any userguid already read or still to come, so an
                        // error reply never opens the main menu.
                        return;
                    } else if ("facility".equals(parser.getName())) {
                        parseFacility(parser);
                    }
                }
            }
            //user found?
            if (userguid != null) {
                app.saveSetting("userguid", userguid);
                app.showMainMenu();
                if (req.getType() == 4) {
                    app.showInfo("Запомните Ваш уникальный номер " + userguid);
                }
            } else {
                app.showError("Неверные параметры ответа guid=" + userguid);
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            app.showError("parser : " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            app.showError("parser : " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Covers network-level failures of both request types sent with this callback, showing the
     * numeric code to the user.
     */
    public void onFailure(HttpRequest req, int code) {
        app.showError("Во время соединения произошла ошибка сети " + code);
    }
    
    private void parseFacility(XmlParser parser) {
        String code = parser.getAttributeValue(null, "code");
        // Only facility code "1" is used: its server-node attribute is stored as the "URL"
        // setting, and other codes are ignored.
        if ("1".equals(code)) {
            String url = parser.getAttributeValue(null, "server-node");
            app.saveSetting("URL", url);
        }
    }
    
}
