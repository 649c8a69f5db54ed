/*
 * Shows and edits the current user's profile using three forms that a lazily created singleton
 * builds once: a read-only view, an edit form and a password form. requestProfile sends a type 11
 * request carrying a user guid. onData parses the XML reply, fills the edit form or the view
 * according to editMode, and then shows that form. Saving the edit form sends a type 12 request
 * with the field values, plus an MD5 hash if a new password was confirmed, and a type 12 reply
 * pops the screen. Forms are read by position, so the append order in the build methods must match
 * every getItem index used elsewhere.
 */
package ru.bravotra.profile;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.XmlParser;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.ui.LabelComponent;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.GroupBox;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.Form;
import ru.bravotra.processor.ui.TextInputField;

public final class ProfileScreen extends AppComponent
implements ResponseCallback, MenuListener
{
	/**
	 * These menu items are shared: back sits on all three forms and save on two, so onItemSelected
	 * must check the parent screen as well as the item.
	 */
	private static final MenuItem backButton = new MenuItem("Назад", null);
	private static final MenuItem saveButton = new MenuItem("Сохранить", null);
	private static final MenuItem changePasswordButton = new MenuItem("Сменить пароль", null);

	private Form profileForm;
	private Form editForm;
	private Form passwordForm;
	
	private static ProfileScreen instance;
	
	/**
	 * Set by the latest requestProfile call and read when a type 11 reply arrives, to choose which
	 * form is filled and shown.
	 */
	private boolean editMode;
	/**
	 * Null until the password form's save accepts two matching entries; submitProfile then sends
	 * its hash. Nothing in this class sets it back to null.
	 */
	private String newPassword;
	
	/**
	 * Builds every form up front, so all later getItem calls find their components; the edit
	 * form's guid label is fixed from settings at this moment.
	 */
	private ProfileScreen()
	{
		super();
		
		buildViewForm();
		buildEditForm();
		
		buildPasswordForm();
	}
	
	private void buildPasswordForm()
	{
		passwordForm = new Form("Смена пароля");
		
		// Password form layout: 0 heading, 1 password, 2 repeat, 3 instructions; onItemSelected
		// and clearPasswordFields rely on indexes 1 and 2.
		LabelComponent headingText = new LabelComponent(null, null, "Введите новый пароль в каждое из полей:");
		passwordForm.append(headingText);
		// input mode 3: password
		TextInputField passwordField = new TextInputField("Пароль:", (byte) 3, 20, false);
		passwordField.setAlign(1);
		passwordForm.append(passwordField);
		TextInputField passwordFieldAgain = new TextInputField("Пароль еще раз:", (byte) 3, 20, false);
		passwordFieldAgain.setAlign(1);
		passwordForm.append(passwordFieldAgain);
		// Setting a password takes two steps: save here only keeps it in newPassword, and save on
		// the edit form sends it.
		headingText = new LabelComponent(null, null, "Для установки введенного нового пароля, кликните левую кнопку и выберите \"Сохранить\", затем еще раз левую кнопку и еще раз \"Сохранить\"");
		passwordForm.append(headingText);
		
		passwordForm.addItem(saveButton);
		passwordForm.addItem(backButton);
		passwordForm.setListener(this);
	}

	/**
	 * Creates the instance on the first call, and again on the first call after reset.
	 */
	public static ProfileScreen getInstance()
	{
		if (ProfileScreen.instance == null)
			ProfileScreen.instance = new ProfileScreen();
		return ProfileScreen.instance;
	}
	
	public final void reload()
	{
		app.showLoadingScreen();
		// Asks for edit mode, so the reply fills and shows the edit form for the stored guid.
		requestProfile(app.loadSetting("userguid", null), true);
	}
	
	/**
	 * Dropping the singleton makes the next getInstance rebuild all forms, which rereads the
	 * stored guid.
	 */
	public final void reset()
	{
		this.profileForm = null;
		this.editForm = null;
		ProfileScreen.instance = null;
	}
	
	/**
	 * With asEditForm true the reply fills and shows editForm, otherwise profileForm.
	 */
	public final void requestProfile(String guid, boolean asEditForm)
	{   
		// request type 11: fetch profile
		HttpRequest request = app.createRequest((byte) 11);
		request.setHeader("fuserguid", guid);
		request.setCallback(this);
        app.submitRequest(request);
        this.editMode = asEditForm;
	}

	/**
	 * Pulls XML events from the reply until the document ends. An error tag reports and returns at
	 * once, so no form is shown. A user tag is parsed only for type 11 replies, while a facility
	 * tag is handled for any reply.
	 */
	public final void onData(HttpRequest request, InputStream data)
	{
		XmlParser parser = new XmlParser();
		String nodeName;
        try
        {
            int eventType;
            parser.setInput(data, null);
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                	case XmlPullParser.START_TAG:
                		nodeName = parser.getName();
                		if ("error".equals(nodeName))
                		{
                			this.handleError(parser);
                			return;
                		}
                		else if ("user".equals(nodeName))
                		{
                			if (request.getType() == 11)
                				this.parseProfile(parser);
                		}
                		else if ("facility".equals(nodeName))
                			this.handleFacility(parser);
                		break;
                }
            }
			// Runs only after the whole document is read, so the form is shown already filled;
			// replies of other types show nothing here.
			if (request.getType() == 11)
			{
				if (editMode)
					this.app.showScreen(this.editForm);
				else
					this.app.showScreen(this.profileForm);
			}
			else if (request.getType() == 12)
				this.app.popScreen();
        }
        catch (IOException ex)
        {
        	app.showError("parser : " + ex.toString());
        	ex.printStackTrace();
        }
        catch (XmlPullParserException ex)
        {
        	app.showError("parser : " + ex.toString());
        	ex.printStackTrace();
        }
        catch (NullPointerException ex)
        {
        	app.showError("parser : " + ex.toString());
        	ex.printStackTrace();
        }
	}

	public final void onFailure(HttpRequest request, int responseCode)
	{
    	app.showError("Во время соединения произошла ошибка сети " + responseCode);
	}

	/**
	 * Each branch pairs a menu item with the form it came from, because the same item means
	 * different things on different forms.
	 */
	public final void onItemSelected(MenuItem item, Screen parentScreen)
	{
		if (item.equals(backButton) && parentScreen.equals(this.editForm))
			this.app.popScreen();
		else if (item.equals(saveButton) && parentScreen.equals(this.editForm))
		{
			this.app.showLoadingScreen();
			this.submitProfile();
		}
		else if (item.equals(backButton) && parentScreen.equals(this.profileForm))
			this.app.popScreen();
		else if (item.equals(changePasswordButton) && parentScreen.equals(this.editForm))
			this.app.showScreen(this.passwordForm);
		else if (item.equals(saveButton) && parentScreen.equals(this.passwordForm))
		{
			// Items 1 and 2 are the two password fields appended in buildPasswordForm.
			String password = ((TextInputField) this.passwordForm.getItem(1)).getText();
			String passwordAgain = ((TextInputField) this.passwordForm.getItem(2)).getText();
			// Whitespace-only input counts as empty, yet an accepted password is kept untrimmed,
			// including any spaces.
			if (password == null || password.trim().length() <= 0)
				this.app.showInfo("Заполните поле \"Пароль\"");
			else if (passwordAgain == null || passwordAgain.trim().length() <= 0)
				this.app.showInfo("Заполните поле Пароль еще раз:\"");
			else if (password.equals(passwordAgain))
			{
				// Only stored locally; nothing is sent until save is chosen on the edit form.
				this.newPassword = password;
				this.app.popScreen();
				clearPasswordFields();
			}
			else
			{
				this.app.showInfo("Введенные пароли не совпадают");
				return;
			}
		}
		else if (item.equals(backButton) && parentScreen.equals(this.passwordForm))
		{
			this.app.popScreen();
			clearPasswordFields();
		}
	}
	
	/**
	 * Empties both entries, so a reopened password form starts blank after a save or a back.
	 */
	private void clearPasswordFields()
	{
		((TextInputField) this.passwordForm.getItem(1)).setText("");
		((TextInputField) this.passwordForm.getItem(2)).setText("");
	}

	/**
	 * Relies on editMode from the matching requestProfile call.
	 */
	private void parseProfile(XmlParser parser)
    {
    	if (this.editMode)
    		this.fillEditForm(parser);
    	else
    		this.fillProfileView(parser);
    }
    
    /**
     * Label indexes 0 to 7 follow the order in buildViewForm; a missing attribute passes null as
     * the label body.
     */
    private void fillProfileView(XmlParser parser)
    {

    	String userGuid = parser.getAttributeValue(null, "userguid");
    	((LabelComponent) this.profileForm.getItem(0)).setBodyText(userGuid);
    	
    	String userName = parser.getAttributeValue(null, "username");
    	((LabelComponent) this.profileForm.getItem(1)).setBodyText(userName);
    	
    	String userFirstName = parser.getAttributeValue(null, "userfirstname");
    	((LabelComponent) this.profileForm.getItem(2)).setBodyText(userFirstName);
    	
    	String userSecondName = parser.getAttributeValue(null, "usersecondname");
    	((LabelComponent) this.profileForm.getItem(3)).setBodyText(userSecondName);
    	
    	// Only codes 1 and 2 are shown (male and female); any other value leaves the label holding
    	// its earlier text.
    	String gender = parser.getAttributeValue(null, "usergender");
    	if ("1".equals(gender))
    		((LabelComponent) this.profileForm.getItem(4)).setBodyText("Мужской");
    	else if ("2".equals(gender))
    		((LabelComponent) this.profileForm.getItem(4)).setBodyText("Женский");
    	
    	String userBirthday = parser.getAttributeValue(null, "userbirthday");
    	((LabelComponent) this.profileForm.getItem(5)).setBodyText(userBirthday);
    	
    	String userLocation = parser.getAttributeValue(null, "userlocation");
    	((LabelComponent) this.profileForm.getItem(6)).setBodyText(userLocation);
    	
    	String userAdditional = parser.getAttributeValue(null, "useradditional");
    	((LabelComponent) this.profileForm.getItem(7)).setBodyText(userAdditional);
    }
    
    /**
     * Index 0, the registration label, is not updated here; the reply's userguid is ignored for
     * this form.
     */
    private void fillEditForm(XmlParser parser)
    {
        String userName = parser.getAttributeValue(null, "username");
        ((TextInputField) this.editForm.getItem(1)).setText(userName);
        
        String userFirstName = parser.getAttributeValue(null, "userfirstname");
        ((TextInputField) this.editForm.getItem(2)).setText(userFirstName);

        String userSecondName = parser.getAttributeValue(null, "usersecondname");
        ((TextInputField) this.editForm.getItem(3)).setText(userSecondName);

        String gender = parser.getAttributeValue(null, "usergender");
        // The code is used directly as the option index, so "0", "1" and "2" select the
        // unspecified, male and female options in the order buildEditForm gives them.
        if (gender != null)
            ((GroupBox) this.editForm.getItem(4)).setSelectedIndex(Byte.parseByte(gender));

        String userBirthday = parser.getAttributeValue(null, "userbirthday");
        ((TextInputField) this.editForm.getItem(5)).setText(userBirthday);
        
        String userLocation = parser.getAttributeValue(null, "userlocation");
        ((TextInputField) this.editForm.getItem(6)).setText(userLocation);
        
        String userAdditional = parser.getAttributeValue(null, "useradditional");
        ((TextInputField) this.editForm.getItem(7)).setText(userAdditional);
    }
    
    private void handleError(XmlParser parser)
    	throws XmlPullParserException, IOException
	{
    	byte errorCode;
    	// Moves from the error start tag to the text inside it.
    	parser.next();
        try
        {
            // For example "<error>5</error>" gives 5, while "300" does not fit a byte and, like
            // any non-numeric text, falls back to 0.
            errorCode = Byte.parseByte(parser.getText());
        }
        catch (NumberFormatException ex)
        {
                errorCode = 0;
        }
        app.showError(ProcessorUtil.getErrorMessage(errorCode));
	}
    
    private void handleFacility(XmlParser parser)
    {
        // Only code "1" is acted on; it stores the server-node attribute under the URL setting,
        // and stores null if that attribute is absent.
        String code = parser.getAttributeValue(null, "code");
        if ("1".equals(code))
        {
            String serverNode = parser.getAttributeValue(null, "server-node");
            app.saveSetting("URL", serverNode);
        }
	}
	
	/**
	 * Sends gender and birthday as headers and the other fields as parameters. Gender goes out as
	 * the selected index, for example 2 becomes "2", the same code fillEditForm reads back.
	 */
	private void submitProfile()
	{
		// request type 12: save profile
		HttpRequest request = app.createRequest((byte) 12);
		
		request.setParameter("username", ((TextInputField) this.editForm.getItem(1)).getText());
		request.setParameter("userfirstname", ((TextInputField) this.editForm.getItem(2)).getText());
		request.setParameter("usersecondname", ((TextInputField) this.editForm.getItem(3)).getText());
		request.setHeader("usergender", String.valueOf(((GroupBox) this.editForm.getItem(4)).getSelectedIndex()));
		request.setHeader("userbirthday", ((TextInputField) this.editForm.getItem(5)).getText());
		request.setParameter("userlocation", ((TextInputField) this.editForm.getItem(6)).getText());
		request.setParameter("useradditional", ((TextInputField) this.editForm.getItem(7)).getText());
		
		if (this.newPassword != null)
		{
			// The hash is also saved as the userhash setting before any reply confirms the change.
			request.setHeader("newuserhash", ProcessorUtil.hashMd5(this.newPassword));
			this.app.saveSetting("userhash", ProcessorUtil.hashMd5(this.newPassword));
		}
		
		request.setCallback(this);
		this.app.submitRequest(request);
	}
	
	/**
	 * Edit form layout: 0 guid label, 1 to 3 text fields, 4 gender group box, 5 to 7 text fields;
	 * fillEditForm and submitProfile use these indexes.
	 */
	private void buildEditForm()
	{
		this.editForm = new Form("Профиль");
		
		LabelComponent headingText;
		TextInputField textBox;
		GroupBox groupBox;
		
		headingText = new LabelComponent(null, "Регистрационный #", this.app.loadSetting("userguid", null));
		this.editForm.append(headingText);
		
		// input mode 0: any text
		textBox = new TextInputField("Псевдоним", (byte) 0, 20, false);
		this.editForm.append(textBox);
		textBox = new TextInputField("Имя", (byte) 0, 40, false);
		this.editForm.append(textBox);
		textBox = new TextInputField("Фамилия", (byte) 0, 40, false);
		this.editForm.append(textBox);
		groupBox = new GroupBox("Пол", new String[] { "Не указан", "Мужской", "Женский" }, 0);
		this.editForm.append(groupBox);
		textBox = new TextInputField("День рождения", (byte) 0, 10, false);
		this.editForm.append(textBox);
		textBox = new TextInputField("Город", (byte) 0, 40, false);
		this.editForm.append(textBox);
		textBox = new TextInputField("Дополнительно", (byte) 0, 80, false);
    	this.editForm.append(textBox);
    	
		// Save, change password and back are the only actions onItemSelected handles for this
		// form.
		this.editForm.addItem(saveButton);
		this.editForm.addItem(changePasswordButton);
		this.editForm.addItem(backButton);
		this.editForm.setListener(this);
	}
	
	/**
	 * Eight labels start with empty bodies and are filled by fillProfileView in the same order;
	 * back is the only action.
	 */
	private void buildViewForm()
	{
		this.profileForm = new Form("Профиль");
		LabelComponent label;
		
		label = new LabelComponent(null, "Регистрационный #", "");
		this.profileForm.append(label);
		
		label = new LabelComponent(null, "Псевдоним", "");
		this.profileForm.append(label);
		label = new LabelComponent(null, "Имя", "");
		this.profileForm.append(label);
		label = new LabelComponent(null, "Фамилия", "");
		this.profileForm.append(label);
		label = new LabelComponent(null, "Пол", "");
		this.profileForm.append(label);
		label = new LabelComponent(null, "День рождения", "");
		this.profileForm.append(label);
		label = new LabelComponent(null, "Город", "");
		this.profileForm.append(label);
		label = new LabelComponent(null, "Дополнительно", "");
		this.profileForm.append(label);
		
		this.profileForm.addItem(backButton);
		this.profileForm.setListener(this);
	}
}
