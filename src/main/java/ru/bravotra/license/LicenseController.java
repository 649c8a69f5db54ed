/*
 * Shows and renews an application license through a single form built once in the constructor.
 * show() sends a license request with no code, and onData() parses the XML reply into the form's
 * labels before displaying it. Menu selections on that form either send a fixed SMS, pop the
 * screen, or resend the request with the typed code. Server errors and network failures are
 * reported through app.showError instead of the form.
 */
package ru.bravotra.license;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.XmlParser;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.ui.Form;
import ru.bravotra.processor.ui.LabelComponent;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.TextInputField;

public final class LicenseController 
	extends AppComponent 
	implements MenuListener, ResponseCallback {
	private static final MenuItem
		sendCodeCommand = new MenuItem("Отправить код", null),
		requestCodeCommand = new MenuItem("Запросить код", null),
		backCommand = new MenuItem("Назад", null);
	/**
	 * Single shared instance; the static block creates it after the MenuItem fields above are
	 * initialized, since buildForm adds those items to the form.
	 */
	private static final LicenseController instance;
	private LicenseInfo licenseInfo;
	private Form form;
	
	static {
		new MenuItem("Отправить СМС", null);
		instance = new LicenseController();
	}
	 
	private LicenseController() {
		buildForm();
	}
	
	/**
	 * Возвращает экземпляр класса <code>LicenseController</code>
	 * 
	 * @return  экземпляр класса <code>LicenseController</code>
	 */
	public static LicenseController getInstance() {
		return instance;
	}
	
	/**
	 * A null code makes sendUpdateCode omit the updatecode header, so this fetches the current
	 * license state without renewing.
	 */
	public final void show() {
		app.showLoadingScreen();
		sendUpdateCode((String)null);
	}
	
	public final void hide() {
		form = null;
	}
	
	public final void onItemSelected(MenuItem item, Screen screen) {
		// Each branch also requires the event to come from this controller's form, so once hide()
		// clears the field no item matches.
		if(item.equals(backCommand) && screen.equals(form))
			app.popScreen();
		else if(item.equals(requestCodeCommand) && screen.equals(form))
			app.sendSms("4449", "dam 201854");
		else if(item.equals(sendCodeCommand) && screen.equals(form)) {
			// Index 5 is the code field because buildForm appends four labels (0 to 3), the
			// renewal hint label (4), then the input field (5).
			String code = ((TextInputField) form.getItem(5)).getText().trim();
			if(code.length() > 0) {
				// An empty or blank entry shows an error and keeps the form open; otherwise the
				// form is popped behind a loading screen until the reply arrives.
				app.popScreen();
				app.showLoadingScreen();
				sendUpdateCode(code.trim());
			}
			else
				app.showError("Необходимо ввести код продления");
		}
	}

	/**
	 * Scans the whole reply; license and facility elements update state, and the first error
	 * element ends processing.
	 */
	public final void onData(HttpRequest request, InputStream data) {
		XmlParser parser = new XmlParser();		
		try {
			parser.setInput(data, null);
			//1 - конец документа, 2 - открывающий тег
			while(parser.next() != 1) {
				if(parser.getEventType() == 2) {
					if("license".equals(parser.getName()))
						parseLicense(parser);
					else if("error".equals(parser.getName())) {
						parseError(parser);
						// Returning here skips showing the form, so the user sees only the error
						// message.
						return;
					}
					else if("facility".equals(parser.getName()))
						parseFacility(parser);
				}
			}				
		} catch (XmlPullParserException e) {
			// A malformed or broken stream still falls through to show the form with whatever was
			// parsed before the failure.
			e.printStackTrace();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		app.showScreen(form);		
	}
	
	private void parseFacility(XmlParser parser) {
		// The server URL setting is only overwritten when the facility code attribute is exactly
		// "1".
		if("1".equals(parser.getAttributeValue(null, "code"))) {
			String serverUrl = parser.getAttributeValue(null, "server-node");
			app.saveSetting("URL", serverUrl);
		}
	}
	
	public final void onFailure(HttpRequest request, int error) {
		app.showError(new StringBuffer()
			.append("Во время соединения произошла ошибка сети ")
			.append(error)
			.toString());			
	}
	
	private void parseError(XmlParser parser)
		throws XmlPullParserException, IOException {
		// Moves from the error start tag to its text content, which holds the numeric code.
		parser.next();
		// Text that does not parse as a byte, such as "abc" or "300", leaves code 0 for the
		// message lookup.
		byte errorCode = 0;
		try {
			errorCode = Byte.parseByte(parser.getText());
		}
		catch(NumberFormatException e) {   }
		app.showError(ProcessorUtil.getErrorMessage(errorCode));
	}
	
	private void parseLicense(XmlParser parser) {
		String issueDate = parser.getAttributeValue(null, "issue-date");
		String openDate = parser.getAttributeValue(null, "open-date");
		String expiryDate = parser.getAttributeValue(null, "expiry-date");
		String id = parser.getAttributeValue(null, "licenseid");
		// Only an exact "false" marks the license expired; a missing or other value counts as
		// valid.
		boolean isExpired = "false".equals(parser.getAttributeValue(null, "isValid"));
		licenseInfo = new LicenseInfo(issueDate, openDate, expiryDate, isExpired, id);
		((LabelComponent)form.getItem(0)).setBodyText(licenseInfo.getIssueDate());
		((LabelComponent)form.getItem(1)).setBodyText(licenseInfo.getOpenDate());
		((LabelComponent)form.getItem(2)).setBodyText(licenseInfo.getExpiryDate());
		((LabelComponent)form.getItem(3)).setBodyText(licenseInfo.getStatus());
		((TextInputField)form.getItem(5)).setText("");
	}
	
	/**
	 * Строит форму представления информации по лицензии.
	 */
	private void buildForm() {
		form = new Form("Лицензия");
		LabelComponent issueLabel = new LabelComponent(null, "Дата выпуска", "");
		form.append(issueLabel);
		LabelComponent openLabel = new LabelComponent(null, "Дата открытия", "");
		form.append(openLabel);
		LabelComponent closeLabel = new LabelComponent(null, "Дата закрытия", "");
		form.append(closeLabel);
		LabelComponent statusLabel = new LabelComponent(null, "Состояние лицензии", "");
		form.append(statusLabel);
		LabelComponent passwordLabel = new LabelComponent(null, "Продление лицензии", 
				"В меню выберите \"Запросить код\" или отправьте СМС с текстом \"dam<пробел>201854\" на номер 4449. В ответ Вам придет код для продления лицензии.");
		form.append(passwordLabel);		
		TextInputField codeField = new TextInputField("Введите код здесь:", 
			(byte) 0, 12, false);
		form.append(codeField);
		LabelComponent costLabel = new LabelComponent(null, null, 
				"В меню выберите \"Отправить код\" и получите продление срока действия лицензии на 30 дней!");		
		form.append(costLabel);
		LabelComponent smsCost = new LabelComponent(null, "Стоимость СМС", 
				"Россия - $3.00\r\n" +
				"Украина - $2.61\r\n" +
				"Казахстан - $2.92");		
		form.append(smsCost);
		form.addItem(requestCodeCommand);
		form.addItem(sendCodeCommand);
		form.addItem(backCommand);
		form.setListener(this);
	}

	/**
	 * Формирует запрос на обновление лицензии и отправляет на сервер. 
	 * @param updateCode обновляющий код из SMS
	 */
	private void sendUpdateCode(String updateCode) {
		// The callback must be set before submitting so onData or onFailure reaches this
		// controller.
		HttpRequest request = app.createRequest((byte) 21);
		if(updateCode != null)
			request.setHeader("updatecode", updateCode);
		request.setCallback(this);
		app.submitRequest(request);
	}
}
