/*
 * Runs the application's lifecycle and acts as the hub that other components reach through the
 * static getInstance. The constructor registers the single instance, applies the stored sound,
 * font, palette and network settings, and builds the canvas, pop-ups, HTTP dispatcher and SMS
 * sender before the main menu. startApp shows the canvas and starts auto-login on first launch, or
 * returns to the main menu when resumed while logged in. Screens are stacked on the canvas,
 * settings pass through Codec on their way into and out of the settings store, and main menu
 * selections are dispatched by position in onItemSelected. On destroy, a logged-in session sends a
 * logout request and blocks until its callback arrives before the rest is released.
 */
package ru.bravotra.processor;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import ru.bravotra.LoginScreen;
import ru.bravotra.browser.FileBrowser;
import ru.bravotra.license.LicenseController;
import ru.bravotra.pager.ContactsController;
import ru.bravotra.processor.db.SettingsStore;
import ru.bravotra.processor.http.HttpDispatcher;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.music.SoundPlayer;
import ru.bravotra.processor.property.Codec;
import ru.bravotra.processor.property.DeviceProfile;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.property.Palette;
import ru.bravotra.processor.ui.AlertScreen;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.ScreenCanvas;
import ru.bravotra.processor.ui.SelectList;
import ru.bravotra.processor.ui.SplashScreen;
import ru.bravotra.profile.ProfileScreen;
import ru.bravotra.settings.SettingsScreen;
import ru.bravotra.sms.InviteScreen;

/**
 * Main MIDlet of the Processor suite.
 * <p>
 * Everything a usual developer should know about operating with the app:
 * {@link #showScreen(ru.bravotra.processor.ui.Screen)},
 * {@link #popScreen()},
 * {@link #showMainMenu()},
 * {@link #showInfo(String)}, {@link #showError(String)},
 * {@link #showLoadingScreen()}, {@link #restoreScreen(Screen)},
 * {@link #saveSetting(String, String)}, {@link #loadSetting(String, String)}.
 */
public class ProcessorMIDlet extends MIDlet implements MenuListener, ResponseCallback {

    /**
     * Selecting this item pops the top screen; it is checked at the end of onItemSelected, after
     * every menu position.
     */
    private static final MenuItem BACK_COMMAND = new MenuItem("Назад", null);
    private SelectList mainMenu;

    /**
     * Set by the constructor and read through getInstance; AppComponent, ServerRequest and
     * SmsSender use it instead of holding a passed-in reference.
     */
    private static ProcessorMIDlet instance;
    private LoginScreen loginScreen;
    private SettingsScreen settingsScreen;

    private AlertScreen messageBox;
    private SplashScreen loadingScreen;
    private ScreenCanvas canvas;
    /**
     * Static, but created in the constructor and stopped and cleared in destroyApp.
     */
    private static HttpDispatcher httpClient;

    /**
     * Written by onData and onFailure and polled by logout; volatile so the polling loop sees a
     * write made by the callback.
     */
    private volatile boolean waitingForResponse;
    private SmsSender smsSender;
    /**
     * Stays false until the first startApp, so a later resume can be told apart from a first
     * launch.
     */
    private boolean started;

    public ProcessorMIDlet() {
        // Assigned before anything else, so code reached from the rest of the constructor can
        // already find this object through getInstance.
        instance = this;
        started = false;

        // Runs before any screen or pop-up below is constructed.
        loadSettings();

        httpClient = new HttpDispatcher();
        canvas = new ScreenCanvas();
        messageBox = new AlertScreen();
        loadingScreen = new SplashScreen();
        smsSender = new SmsSender();

        initMainMenu();
    }

    private void loadSettings() {
        // Each setting is stored as a decimal string and defaults to 0; parseInt turns it back
        // into the mode or index.
        SoundPlayer.getInstance().
                setSoundMode(Integer.parseInt(
                loadSetting("MUSIC", String.valueOf(0))));
        Fonts.setFontSize(Integer.parseInt(
                loadSetting("FONTS", String.valueOf(0))));
        Palette.setIndex(Integer.parseInt(
                loadSetting("COLORS", String.valueOf(0))));
        DeviceProfile.setProfile(Integer.parseInt(
                loadSetting("NET", String.valueOf(0))));
    }

    protected void startApp() throws MIDletStateChangeException {
        // A resume while logged in only shows the main menu; the first start, or any start while
        // logged out, shows the canvas and retries auto-login.
        if (started && isLoggedIn()) {
            showMainMenu();
        } else {
            Display.getDisplay(this).setCurrent(canvas);

            if (loginScreen == null) {
                loginScreen = new LoginScreen();
            }

            loginScreen.autoLogin();
            started = true;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Cleanup runs only for a logged-in session: logout blocks until the server answers or
        // fails, then settings are saved and the singletons drop their state; notifyDestroyed runs
        // in either case.
        if (isLoggedIn()) {
            logout();
            SettingsStore.getInstance().save();
            ContactsController.getInstance().releaseResources();
            ProfileScreen.getInstance().reset();
            FileBrowser.getInstance().release();
            LicenseController.getInstance().hide();
            InviteScreen.getInstance().clearForm();

            canvas.destroy();
            httpClient.stop();
            loginScreen = null;
            canvas = null;
            mainMenu = null;
            messageBox = null;
            loadingScreen = null;
            httpClient = null;
        }
        notifyDestroyed();
        System.gc();
    }

    public static ProcessorMIDlet getInstance() {
        return instance;
    }

    /**
     * Shows the screen.
     *
     * @param screen
     */
    public final void showScreen(Screen screen) {
        canvas.pushScreen(screen);
    }

    public final int getCanvasWidth() {
        return canvas.getWidth();
    }

    public final int getCanvasHeight() {
        return canvas.getHeight();
    }

    /**
     * Pops the screen from canvas stack.
     */
    public final void popScreen() {
        canvas.popScreen();
    }

    public final void showMainMenu() {
        showScreen(mainMenu);
    }

    /**
     * Saves data into the persistent storage.
     *
     * @param key the key under which the data will be saved
     * @param value the associated data
     */
    public final void saveSetting(String key, String value) {
        SettingsStore.getInstance().put(key, Codec.encode(value));
    }

    /**
     * Reloads user data from the persistent storage.
     *
     * @param key the key
     * @param defaultValue the default value if nothing was found
     *
     * @return stored user data or the same value if didn't find anything
     */
    public final String loadSetting(String key, String defaultValue) {
        String value = SettingsStore.getInstance().get(key, defaultValue);
        return Codec.decode(value);
    }

    /**
     * Displays error message in a pop-up window. This method overrides
     * previously set alert screen properties such as top and left.
     */
    public final void showError(String errorMessage) {
        getMusicPlayer().playDing();
        messageBox.showMessage(errorMessage, 0);
        // Centres the box horizontally: with a 240-pixel canvas and a 200-pixel content width, the
        // left edge is (240 - 200) / 2 = 20.
        messageBox.setLeft((getCanvasWidth() - AlertScreen.getContentWidth()) / 2);
        // The height is read after the message has been set, so the vertical centring uses the box
        // as it stands for this message.
        messageBox.setTop((getCanvasHeight() - messageBox.getHeight()) / 2);
        showScreen(messageBox);
    }

    /**
     * Displays information message in a pop-up window. This method overrides
     * previously set alert screen properties such as top and left.
     */
    public final void showInfo(String infoMessage) {
        getMusicPlayer().playTap();
        // Same layout as showError, but with the tap sound and message kind 1 instead of the ding
        // sound and kind 0.
        messageBox.showMessage(infoMessage, 1);
        messageBox.setLeft((getCanvasWidth() - AlertScreen.getContentWidth()) / 2);
        messageBox.setTop((getCanvasHeight() - messageBox.getHeight()) / 2);
        showScreen(messageBox);
    }

    public final void showLoadingScreen() {
        // Goes through canvas.showScreen rather than pushScreen, unlike showScreen.
        canvas.showScreen(loadingScreen);
    }

    public final void restoreScreen(Screen s) {
        canvas.showScreen(s);
    }

    public final HttpRequest createRequest(byte requestType) {
        // The action name for each request type is fixed in ServerRequest; the caller adds
        // headers, parameters and a callback before submitting.
        return new ServerRequest(requestType);
    }

    public final void submitRequest(HttpRequest requestShell) {
        // Hands the request to the static dispatcher queue; the answer comes back through the
        // callback set on the request.
        HttpDispatcher.enqueue(requestShell);
    }

    public final void submitLatestRequest(HttpRequest requestShell) {
        HttpDispatcher.submitLatest(requestShell);
    }

    public static boolean isNetworkOpen() {
        return HttpDispatcher.isReady();
    }

    /**
     * @return music player
     */
    public final SoundPlayer getMusicPlayer() {
        return SoundPlayer.getInstance();
    }

    public final boolean openUrl(String url) {
        try {
            return platformRequest(url);
        } catch (ConnectionNotFoundException cnfe) {
            // The missing-connection case is reported to the user and then treated as handled by
            // returning true.
            showError("В вашем телефоне не настроен выход в интернет");
            cnfe.printStackTrace();
            return true;
        }
    }

    public final void exitApp() {
        try {
            // Takes the same path as a platform-initiated destroy, so logout and cleanup run for a
            // logged-in session.
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    public final void onItemSelected(MenuItem item, Screen sender) {
        // Positions 0 to 6 must match the order of the addItem calls in initMainMenu: contacts,
        // profile, files, settings, license, invite and exit. Each branch returns, so only an item
        // that matches none of them reaches the BACK check.
        if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 0) {
            // The controller's app reference is set to this instance before the contacts are
            // shown.
            ContactsController.getInstance().setApp(this);
            ContactsController.getInstance().showContacts();
            return;
        } else if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 1) {
            ProfileScreen.getInstance().reload();
            return;
        } else if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 2) {
            FileBrowser.getInstance().showMainMenu();
            return;
        }else if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 3) {
            // The settings screen is built on first use and reused afterwards.
            if (settingsScreen == null) {
                settingsScreen = new SettingsScreen();
            }
            settingsScreen.show();
            return;
        } else if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 4) {
            LicenseController.getInstance().show();
            return;
        } else if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 5) {
            InviteScreen.getInstance().show();
            return;
        } else if (item.equals(SelectList.SELECT_COMMAND)
                && mainMenu.getSelectedIndex() == 6) {
            exitApp();
            return;
        }

        if (item.equals(BACK_COMMAND)) {
            popScreen();
        }
    }

    public final void onData(HttpRequest context, InputStream responseData) {
        // Clearing the flag here is what lets the polling loop in logout finish.
        getMusicPlayer().stopPlayer();
        waitingForResponse = false;
    }

    /**
     * A failure ends the logout wait the same way a response does, so shutdown proceeds whether or
     * not the server answers successfully.
     */
    public final void onFailure(HttpRequest request, int errorCode) {
        getMusicPlayer().stopPlayer();
        waitingForResponse = false;
    }

    private void initMainMenu() {
        mainMenu = new SelectList("PocketNET");

        // Icons are looked up by index, and the order of items here defines the positions handled
        // in onItemSelected.
        mainMenu.addItem(Images.getIcon(10),
                "Контакты", null);
        mainMenu.addItem(Images.getIcon(11),
                "Профиль", null);
		mainMenu.addItem(Images.getIcon(12),
                "Файлы", null);
        mainMenu.addItem(Images.getIcon(13),
                "Настройки", null);
        mainMenu.addItem(Images.getIcon(14),
                "Лицензия", null);
        mainMenu.addItem(Images.getIcon(16),
                "Пригласить друга", null);
        mainMenu.addItem(Images.getIcon(15),
                "Выход", null);
        mainMenu.setListener(this);
    }

    private void logout() {
        showLoadingScreen();

        // request type 3 is "changestatus"
        HttpRequest logout = createRequest((byte) 3);
        // The status change is sent with modificator -1; for type 3, ServerRequest adds the stored
        // credentials itself.
        logout.setHeader("modificator", "-1");
        logout.setCallback(this);
        submitRequest(logout);

        this.waitingForResponse = true;

        // Polls every 50 ms until a callback clears the flag; an interrupt also ends the wait.
        while (this.waitingForResponse) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                waitingForResponse = false;
            }
        }
    }

    private boolean isLoggedIn() {
        String guserid = loadSetting("userguid", null);
        String ghash = loadSetting("userhash", null);

        // Both the user guid and the hash must be stored and non-empty for the session to count as
        // logged in.
        return (guserid != null && ghash != null && guserid.length() > 0 && ghash.length() > 0);
    }

    public final void sendSms(final String phoneNo, final String message) {
        // Delegates to the SmsSender worker; errors from the actual send are reported from that
        // thread through showError.
        smsSender.send(phoneNo, message);
    }
}
