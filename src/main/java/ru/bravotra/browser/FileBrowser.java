/*
 * Drives a menu-based file browser with two sides: the phone's file system behind localFs and a
 * remote store behind remoteFs, each listed in its own ListScreen. One shared instance builds
 * every screen in its constructor and registers itself as their listener, so each user action
 * arrives in onItemSelected, which branches on the pair of command and screen. The entries array
 * holds the listing most recently passed to showLocalEntries or showRemoteEntries, and selection
 * indexes from phoneMenu or networkMenu are read against it. Transfers move bytes between the two
 * browsers through a FileEntry's content and parent, while weblink, facility and error replies
 * arrive later through onData.
 */
package ru.bravotra.browser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.XmlParser;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.ui.Form;
import ru.bravotra.processor.ui.LabelComponent;
import ru.bravotra.processor.ui.ListScreen;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.TextInputField;

/**
 * Controls the navigation over PocketNET
 * 
 */
public final class FileBrowser extends AppComponent implements MenuListener,
		ResponseCallback {

	/**
	 * Shared by every screen; the last branch of onItemSelected pops the current screen for any
	 * screen not matched by an earlier BACK_CMD branch.
	 */
	private static final MenuItem BACK_CMD = new MenuItem("Назад", null);

	private static final MenuItem COPY_PRIVATE_CMD = new MenuItem(
			"Копировать в Private", null);

	private static final MenuItem COPY_SHARED_CMD = new MenuItem(
			"Копировать в Shared", null);

	private static final MenuItem COPY_PHONE_CMD = new MenuItem(
			"Копировать в телефон", null);

	private static final MenuItem DOWNLOAD_FOLDER_CMD = new MenuItem(
			"Для загрузки", null);

	private static final MenuItem DOWNLOAD_CMD = new MenuItem(
			"Скачать по ссылке", null);

	private static final MenuItem SEARCH_CMD = new MenuItem("Искать!", null);

	private static final MenuItem SHARED_FOLDERS_CMD = new MenuItem(
			"Папки пользователей", null);

	private static final MenuItem DELETE_CMD = new MenuItem("Удалить файл",
			null);

	/**
	 * List positions 0 and 1 select the phone and remote roots; the switch in onItemSelected
	 * depends on that order.
	 */
	private ListScreen mainMenu;

	private ListScreen phoneMenu;

	private ListScreen networkMenu;
	
	private Form searchForm;
	
	private Form infoForm;

	private Browser localFs;

	private Browser remoteFs;

	/**
	 * Shared by both list screens, so a selection index is only meaningful for the screen that was
	 * filled last.
	 */
	private FileEntry[] entries;

	/**
	 * Download target on the phone, persisted under LOCAL_FOLDER and reloaded with a "c:\\"
	 * default when the instance is built.
	 */
	private String localFolder;

	/**
	 * Created eagerly when the class initialises, so the constructor and all screen setup run
	 * once.
	 */
	private static final FileBrowser instance = new FileBrowser();

	private FileBrowser() {
		initMainMenu();
		// Failures here are swallowed so a phone without file-system access still gets the remote
		// screens; phoneMenu or localFs then stay null.
		try {
			initPhoneMenu();
		} catch (Throwable thr) {
			// could not use file system
		}
		initNetworkMenu();
		initSearchForm();
		initInfoForm();

		try {
			localFs = new FileSystemBrowser();
		} catch (Throwable thr) {
			// could not use file system
		}
		remoteFs = new ProcessorBrowser(app);
		localFolder = app.loadSetting("LOCAL_FOLDER", "c:\\");
	}

	/**
	 * The three labels sit at indexes 0, 1 and 2, which the networkMenu branch fills with name,
	 * description and size in that order.
	 */
	private void initInfoForm() {
		infoForm = new Form("Инфо");
		LabelComponent lc = new LabelComponent(null, "Название файла", "");
		infoForm.append(lc);
		lc = new LabelComponent(null, "Описание файла", "");
		infoForm.append(lc);
		lc = new LabelComponent(null, "Размер ", "");
		infoForm.append(lc);
		infoForm.addItem(BACK_CMD);
		infoForm.setListener(this);

	}

	public static FileBrowser getInstance() {
		return instance;
	}

	public final void showMainMenu() {
		app.showScreen(mainMenu);
	}

	/**
	 * Clears each array slot before dropping the array and every screen and browser reference.
	 */
	public final void release() {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				entries[i] = null;
			}
			entries = null;
		}
		infoForm = null;
		searchForm = null;
		localFs = null;
		remoteFs = null;
		phoneMenu = null;
		networkMenu = null;
		mainMenu = null;
	}

	public final void onItemSelected(MenuItem command, Screen s) {
		// Index 0 lists phone roots and index 1 remote roots; the return skips error handling on
		// success, while any exception from listing shows a mapped message.
		if (command.equals(ListScreen.selectCommand) && s.equals(mainMenu)) {
			app.showLoadingScreen();
			try {
				switch (mainMenu.getSelected()) {

				case 0:
					showLocalEntries(localFs.listRoots());
					app.showScreen(phoneMenu);
					break;

				case 1:
					showRemoteEntries(remoteFs.listRoots());
					app.showScreen(networkMenu);
					break;
				}

				return;
			} catch (Exception e) {
				showError(e);
			}
		} else if (command.equals(SEARCH_CMD) && s.equals(mainMenu)) {
			clearSearchFields();
			app.showScreen(searchForm);

		} else if (command.equals(BACK_CMD) && s.equals(searchForm)) {
			app.popScreen();
		} else if (command.equals(SEARCH_CMD) && s.equals(searchForm)) {
			String fileName = ((TextInputField) searchForm.getItem(1)).getText();
			String fileDescription = ((TextInputField) searchForm.getItem(2)).getText();
			// Both fields empty or null, for example "" and "", returns to the previous screen
			// without sending a search.
			if((fileName==null || fileName.length()<=0) && (fileDescription==null || fileDescription.length()<=0)){
				// No arguments. Back to previous screen
				app.popScreen();
				return;
			}
			app.showLoadingScreen();
			try {
				FileEntry [] foundEntries = remoteFs.findFiles(fileName, fileDescription);
				showRemoteEntries(foundEntries);
				app.showScreen(networkMenu);
			} catch (Exception e) {
				showError(e);
			}
		} else if (command.equals(BACK_CMD) && s.equals(mainMenu)) {
			app.popScreen();
		} else if (command.equals(ListScreen.selectCommand)
				&& s.equals(phoneMenu)) {
			try {
				// A local directory is recognised by a trailing separator or the ".." entry and is
				// opened by name; selecting a plain file here does nothing.
				FileEntry entry = entries[phoneMenu.getSelected()];
				String name = entry.getName();
				if (name.endsWith(String.valueOf(FileSystemBrowser.SEPARATOR)) || "..".equals(name)) {
					app.showLoadingScreen();
					// directory entry selected
					FileEntry[] childs = localFs.changeDirectory(name);
					showLocalEntries(childs);
					// restoreScreen replaces the loading screen shown above with the refreshed
					// list.
					app.restoreScreen(phoneMenu);
					}
			} catch (Exception e) {
				showError(e);
			}
		} else if (command.equals(ListScreen.selectCommand)
				&& s.equals(networkMenu)) {
			try {
				FileEntry entry = entries[networkMenu.getSelected()];
				String path = entry.getPath();
				String name = entry.getName();
				// Remote directories need type 0 plus a trailing "/" or ".."; unlike the local
				// side, changeDirectory receives the entry's path rather than its name.
				if (entry.getType() == 0
						&& (name.endsWith("/") || "..".equals(name))) {
					app.showLoadingScreen();
					// directory entry selected
					FileEntry[] childs = remoteFs.changeDirectory(path);
					showRemoteEntries(childs);
					app.restoreScreen(networkMenu);
					} else {
						// Show file description info.
						((LabelComponent)infoForm.getItem(0)).setBodyText(entry.getName());
						((LabelComponent)infoForm.getItem(1)).setBodyText(entry.getDescription());
						((LabelComponent)infoForm.getItem(2)).setBodyText(entry.getSize());
						// Any other remote entry opens the info form with the labels just filled.
						app.showScreen(infoForm);
					}
			} catch (Exception e) {
				showError(e);
			}
		} else if (command.equals(SHARED_FOLDERS_CMD) && s.equals(mainMenu)) {
			try {
				app.showLoadingScreen();
				FileEntry [] sharedFolders = remoteFs.listSharedFolders();
				// An empty result shows a notice instead of switching to an empty list.
				if(sharedFolders.length>0){
					showRemoteEntries(sharedFolders);
					app.showScreen(networkMenu);
				}else {
					app.showInfo("Список папок пуст");
				}			
			} catch (Exception e) {
				showError(e);
			}

		} else if (command.equals(COPY_PRIVATE_CMD) && s.equals(phoneMenu)) {
			// Get file identifier.
			String id = homeFolderId("private", "Не определен идентификатор PRIVATE");
			// A null id means homeFolderId has already shown its error.
			if(id==null)
				return;
			uploadFile(id);
		} else if (command.equals(COPY_SHARED_CMD) && s.equals(phoneMenu)) {
			String id = homeFolderId("shared", "Не определен идентификатор SHARED.");
			if(id==null)
				return;
			uploadFile(id);
		} else if (command.equals(COPY_PHONE_CMD) && s.equals(networkMenu)) {
			FileEntry entry = entries[networkMenu.getSelected()];
			// Type 1 marks a file in these checks; only files are copied down, read from remoteFs
			// and written into localFolder.
			if (entry.getType() == 1) {
				if (localFolder == null) {
					app.showInfo("Установите папку для загрузки в телефоне");
					return;
				}
				try {
					app.showLoadingScreen();
					byte[] content = remoteFs.readFile(entry.getPath());
					// Zero-length content is reported and nothing is written locally.
					if (content.length > 0) {
						entry.setContent(content);

						entry.setParent(localFolder);
						localFs.writeFile(entry);
						app.showInfo("Файл был успешно загружен в телефон");
					} else {
						app.showError("Пустой Файл!");
					}
				} catch (Exception e) {
					showError(e);
				}
			} else {
				app.showError("Вы можете закачивать только файлы");
			}
		} else if (command.equals(COPY_PRIVATE_CMD) && s.equals(networkMenu)) {
			FileEntry entry = entries[networkMenu.getSelected()];
			if (entry.getType() != 1) {
				app.showError("Вы можете закачивать только файлы");
				return;
			}
			String id = homeFolderId("private", "Не определен идентификатор PRIVATE");
			if(id==null)
				return;
			// Remote-to-remote copy hands the whole entry and the stored home folder id to
			// moveEntry.
			remoteFs.moveEntry(entry, id);
		} else if (command.equals(COPY_SHARED_CMD) && s.equals(networkMenu)) {
			FileEntry entry = entries[networkMenu.getSelected()];
			if (entry.getType() != 1) {
				app.showError("Вы можете закачивать только файлы");
				return;
			}
			String id = homeFolderId("shared", "Не определен идентификатор SHARED.");
			if(id==null)
				return;
			remoteFs.moveEntry(entry, id);
		} else if (command.equals(DOWNLOAD_CMD) && s.equals(networkMenu)) {
			FileEntry entry = entries[networkMenu.getSelected()];
			if (entry.getType() != 1) {
				app.showError("Вы можете закачивать только файлы");
				return;
			}
			app.showLoadingScreen();
			// The reply is handled later in onData, which routes the weblink element to
			// handleWeblink.
			sendWeblinkRequest(entry.getPath());
		} else if (command.equals(DELETE_CMD) && s.equals(networkMenu)) {
			FileEntry entry = entries[networkMenu.getSelected()];
			if (entry.getType() != 1) {
				app.showError("Вы можете удалять только файлы");
				return;
			}
			app.showLoadingScreen();
			String id = entry.getPath();
			// The listing is rebuilt without the deleted path before the list screen is restored.
			remoteFs.deleteEntry(id);
			removeEntry(id);
			app.restoreScreen(networkMenu);
		} else if (command.equals(DOWNLOAD_FOLDER_CMD) && s.equals(phoneMenu)) {
			FileEntry entry = entries[phoneMenu.getSelected()];
			// Only real directories, not the ".." entry, can become the download folder; saving
			// the setting lets the next constructor run reload it.
			if (entry.getType() != 0 || "..".equals(entry.getName())) {
				app.showInfo("Выбранный объект не может быть папкой для загрузки");
				return;
			}
			localFolder = entry.getPath();
			app.saveSetting("LOCAL_FOLDER", localFolder);
			app.showInfo("Папка для загрузки была успешно установлена");
		} else if (command.equals(BACK_CMD)) {
			app.popScreen();
		}
	}
	/** The home folder id saved at login, or null once the error is shown */
	private String homeFolderId(String setting, String missingMessage) {
		// Returns null both for a missing setting and for an empty string, after showing the given
		// message.
		String id = app.loadSetting(setting, null);
		if(id==null || id.length()<=0){
			app.showError(missingMessage);
			return null;
		}
		return id;
	}
	private void removeEntry(String path) {
		// Builds an array one shorter, copying entries whose path differs; for four entries with
		// the third deleted, entries 1, 2 and 4 fill slots 0 to 2, and the count bound keeps
		// writes inside the new array.
		FileEntry [] newEntries = new FileEntry [entries.length-1];
		int count = 0;
		for (int i = 0; i < entries.length && count < newEntries.length; i++) {
			if(!path.equals(entries[i].getPath())){
				newEntries[count++]=entries[i];
			}
		}
		showRemoteEntries(newEntries);
	}
	/**
	 * The first matching exception class picks the message; every other exception type gets the
	 * generic processing-error text.
	 */
	private void showError(Exception e) {
		if (e instanceof java.io.IOException) {
			app.showError("Невозможно установить соединение");
		} else if (e instanceof SecurityException) {
			app.showError("Доступ в файловую систему телефона запрещен. Обратитесь в службу поддержки.");
		} else if (e instanceof BrowserException) {
			app.showError("Ваш аппарат не поддерживает просмотр локальных папок");
		} else {
			app.showError("Произошла ошибка во время обработки ответа");
		}
	}

	/**
	 * Pull-parses the reply, stopping at the first error element; weblink and facility elements
	 * are handled as they appear, and the parse errors caught below fall through showError to the
	 * generic message.
	 */
	public final void onData(HttpRequest request, InputStream is) {
		XmlParser p = new XmlParser();
		try {
			p.setInput(is, null);

			while (p.next() != XmlPullParser.END_DOCUMENT) {
				if (p.getEventType() == XmlPullParser.START_TAG) {
					if ("error".equals(p.getName())) {
						handleErrorCode(p);
						break;
					}
					// Process xml document
					else if ("weblink".equals(p.getName())) {
						handleWeblink(request, p);
					} else if ("facility".equals(p.getName())) {
						handleFacility(p);
					}
				}
			}

		} catch (java.io.IOException e) {
			// Something wrong with stream.
			e.printStackTrace();
			showError(e);
		} catch (XmlPullParserException e) {
			// Something wrong with document.
			e.printStackTrace();
			showError(e);
		} catch (NullPointerException e) {
			// Unpredictable result.
			e.printStackTrace();
			showError(e);
		}
	}

	/**
	 * The numeric network error code is appended to the message as received.
	 */
	public final void onFailure(HttpRequest request, int error) {
		app.showError("Во время соединения произошла ошибка сети " + error);
	}

	/**
	 * Only code "1" stores the server-node attribute under the URL setting; other codes are
	 * ignored.
	 */
	private void handleFacility(XmlParser p) {
		String sc = p.getAttributeValue(null, "code");
		if("1".equals(sc)){
		String url = p.getAttributeValue(null, "server-node");
		app.saveSetting("URL", url);
		}

	}

	/**
	 * Request type 22 is sent with the entry path as the id header; handleWeblink acts only on
	 * replies whose request has that same type.
	 */
	private void sendWeblinkRequest(String aId) {

		HttpRequest req = app
				.createRequest((byte) 22);
		req.setHeader("id", aId);
		req.setCallback(this);
		app.submitRequest(req);
	}

	private void handleWeblink(HttpRequest request, XmlParser p) {
		if (request.getType() == 22) {
			String url = p.getAttributeValue(null, "href");
			// The boolean from openUrl picks between the two notices: true asks the user to
			// restart the application.
			if (app.openUrl(url)) {
				app.showInfo("Пожалуйста, перезапустите приложение");
			} else {
				app.showInfo("Ссылка была успешно загружена");
			}
		}
	}

	/**
	 * Upload reads the selected local file, sets its parent to the destination folder id and
	 * writes it through remoteFs; non-file entries are refused and empty files are reported.
	 */
	private void uploadFile(String aDestination) {
		FileEntry entry = entries[phoneMenu.getSelected()];
		if (entry.getType() == 1) {
			try {
				app.showLoadingScreen();
				byte[] content = localFs.readFile(entry.getPath());
				System.out.println("file was successfull loaded from local FS");
				if (content.length > 0) {
					entry.setContent(content);
					entry.setParent(aDestination);
					remoteFs.writeFile(entry);
					System.out.println("file was successfull saved on server");
					app.showInfo("Файл был успешно загружен на сервер");
				} else {
					app.showError("Пустой Файл!");
				}
			} catch (Exception e) {
				showError(e);
			}
		} else {
			app.showInfo("Выделеный объект не может быть загружен на сервер");
		}
	}

	/**
	 * Replaces entries and rebuilds the phone list in the same order, so list index i maps to
	 * entries[i].
	 */
	private void showLocalEntries(FileEntry[] aChilds) {
		entries = aChilds;
		phoneMenu.clear();
		for (int i = 0; i < aChilds.length; i++) {
			phoneMenu.addItem(ProcessorUtil.getBrowserImage(aChilds[i]), aChilds[i].getName());
		}
	}

	/**
	 * Same pairing as the local listing: networkMenu index i maps to entries[i].
	 */
	private void showRemoteEntries(FileEntry[] aChilds) {
		entries = aChilds;
		networkMenu.clear();
		for (int i = 0; i < aChilds.length; i++) {
			networkMenu.addItem(ProcessorUtil.getBrowserImage(aChilds[i]),
					aChilds[i].getName());
		}
	}

	/**
	 * The two icon rows must stay first and in this order to match the switch in onItemSelected.
	 */
	private void initMainMenu() {
		mainMenu = new ListScreen("Файлы");
		mainMenu.addItem(Images.getIcon(21),
				"Телефон");
		mainMenu.addItem(Images.getIcon(21),
				"Сеть PocketNET");

		mainMenu.addItem(SHARED_FOLDERS_CMD);
		mainMenu.addItem(SEARCH_CMD);
		mainMenu.addItem(BACK_CMD);
		mainMenu.setListener(this);
	}

	/**
	 * Only commands are added here; file rows are added later by showLocalEntries.
	 */
	private void initPhoneMenu() {
		phoneMenu = new ListScreen("Телефон");
		phoneMenu.addItem(COPY_PRIVATE_CMD);
		phoneMenu.addItem(COPY_SHARED_CMD);
		phoneMenu.addItem(DOWNLOAD_FOLDER_CMD);
		phoneMenu.addItem(BACK_CMD);
		phoneMenu.setListener(this);

	}

	private void initNetworkMenu() {
		networkMenu = new ListScreen("PocketNET");
		networkMenu.addItem(DOWNLOAD_CMD);  
		networkMenu.addItem(COPY_PHONE_CMD);
		networkMenu.addItem(COPY_PRIVATE_CMD);
		networkMenu.addItem(COPY_SHARED_CMD);
		networkMenu.addItem(DELETE_CMD);
		networkMenu.addItem(BACK_CMD);
		networkMenu.setListener(this);

	}
	/**
	 * Indexes 1 and 2 are the two text fields, since index 0 is the instruction label.
	 */
	private void clearSearchFields(){
		((TextInputField)searchForm.getItem(1)).setText("");
		((TextInputField)searchForm.getItem(2)).setText("");
	}
	/**
	 * The field order must match the getItem(1) and getItem(2) reads in onItemSelected and
	 * clearSearchFields.
	 */
	private void initSearchForm() {
		searchForm = new Form("Поиск");
		LabelComponent lc = new LabelComponent(null, null, "Введите ключевое слово для поиска по файлам, кликните левую кнопку и выберите \"Искать!\"");
		searchForm.append(lc);
		TextInputField et = new TextInputField("Название файла", (byte) 0, 40, false);
		searchForm.append(et);
		et = new TextInputField("Описание файла", (byte) 0, 80, false);
		searchForm.append(et);
		searchForm.addItem(SEARCH_CMD);		
		searchForm.addItem(BACK_CMD);
		searchForm.setListener(this);

	}

	/**
	 * Advances to the element's text and parses it as a byte; text that is null, not numeric or
	 * outside the byte range, such as "300", throws NumberFormatException and shows the generic
	 * unknown error.
	 */
	private void handleErrorCode(XmlParser p) throws XmlPullParserException,
			IOException {
		p.next();
		try {
			byte code = Byte.parseByte(p.getText());
			app.showError(ProcessorUtil.getErrorMessage(code));
		} catch (NumberFormatException e) {
			app.showError("Unknown Error");
		}
	}

}
