/*
 * Runs the messenger's contact list, the dialog with each contact, user search, contact editing
 * and the client's own visibility settings. It picks the action for each menu choice from its
 * screens and reads the XML replies to the requests it sends. A single lazily created instance
 * builds every screen in its constructor and starts a one-second timer. Every 30 ticks the timer
 * thread sends a poll request and blocks on a shared monitor until onData, handleError or
 * onFailure reports that the reply was handled. Contacts are kept in a Hashtable keyed by GUID,
 * and refreshContacts turns them into the contactList array that the list screen's selected index
 * points into.
 */
package ru.bravotra.pager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.bravotra.processor.AppComponent;
import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.XmlParser;
import ru.bravotra.processor.http.HttpRequest;
import ru.bravotra.processor.http.ResponseCallback;
import ru.bravotra.processor.property.DeviceProfile;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.ui.LabelComponent;
import ru.bravotra.processor.ui.ListScreen;
import ru.bravotra.processor.ui.GroupBox;
import ru.bravotra.processor.ui.Screen;
import ru.bravotra.processor.ui.Form;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MenuListener;
import ru.bravotra.processor.ui.TextInputField;
import ru.bravotra.profile.ProfileScreen;

/**
 * Контроллер управления контактным листом, диалогами с контактами,
 * поиском пользователей и управлением настройками видимости.
 * Является центральной точкой координации между UI-экранами
 * и сетевым слоем для всей функциональности обмена сообщениями.
 */
public final class ContactsController extends AppComponent implements MenuListener, ResponseCallback {

    /** Команда "Назад" для возврата к предыдущему экрану */
    private static final MenuItem backCommand
            = new MenuItem("Назад", null);

    /** Команда открытия диалога с выбранным контактом */
    private static final MenuItem dialogCommand
            = new MenuItem("Диалог", null);

    /** Команда отображения профиля выбранного пользователя */
    private static final MenuItem whoIsCommand
            = new MenuItem("Кто это?", null);

    /** Команда удаления контакта из списка */
    private static final MenuItem deleteContactCommand
            = new MenuItem("Удалить контакт", null);

    /** Команда открытия экрана поиска пользователей */
    private static final MenuItem findContactCommand = 
            new MenuItem("Найти контакт", null);

    /** Команда открытия поля ввода сообщения */
    private static final MenuItem writeCommand
            = new MenuItem("Написать", null);

    /** Команда записи голосового сообщения */
    private static final MenuItem sayCommand
            = new MenuItem("Сказать", null);

    /** Команда воспроизведения последнего полученного голосового сообщения */
    private static final MenuItem listenLastCommand
            = new MenuItem("Прослушать последнее", null);

    /** Команда воспроизведения всех голосовых сообщений из диалога */
    private static final MenuItem listenAllCommand
            = new MenuItem("Прослушать всё", null);

    /** Команда запуска поиска по критериям */
    private static final MenuItem searchCommand
            = new MenuItem("Искать!", null);

    /** Команда добавления найденного пользователя в контактный список */
    private static final MenuItem addToListCommand
            = new MenuItem("Добавить в список", null);

    /** Команда сохранения изменённых настроек */
    private static final MenuItem saveCommand
            = new MenuItem("Сохранить", null);

    /** Команда открытия формы редактирования выбранного контакта */
    private static final MenuItem editContactCommand
            = new MenuItem("Изменить контакт", null);

    /** Команда открытия формы настроек подключения (видимость и статусное сообщение) */
    private static final MenuItem connectCommand
            = new MenuItem("Подключение к сети", null);

    // -------------------------------------------------------------------------
    //  Примитивы синхронизации для long-poll запроса
    // -------------------------------------------------------------------------

    /**
     * Объект-монитор. Поток {@link #awaitSignal()} блокируется на этом
     * объекте через {@code lock.wait()}, а {@link #signalWaiter()}
     * пробуждает его через {@code lock.notify()}.
     *
     * <p>Таймерный поток ждёт на нём, пока не будет обработан ответ
     * на long-poll запрос.</p>
     */
    private static final Object lock = new Object();

    /** Ответ на long-poll запрос ещё не обработан */
    private static boolean pollPending;

    /**
     * Блокирует текущий поток до вызова {@link #signalWaiter()},
     * если тот не был вызван раньше.
     */
    private static void awaitSignal() {
        // The monitor must be held for wait() to be legal. The while loop returns at once if
        // signalWaiter already cleared pollPending between sendPollRequest and this call, so an
        // early reply never leaves the timer thread waiting forever.
        synchronized (lock) {
            try {
                while (pollPending) {
                    // wait() gives up the monitor, which lets signalWaiter enter its own
                    // synchronized block, clear the flag and notify this thread.
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // On interrupt the trace is printed and the method returns whatever pollPending
                // holds, and the timer task then resets its tick count as though the reply had
                // arrived.
                e.printStackTrace();
            }
        }
    }

    /**
     * Иконка, отображаемая в списке контактов у контактов
     * с непрочитанными сообщениями.
     */
    private static Image unreadIcon
            = Images.getIcon(20);

    /**
     * Текущий модификатор видимости клиента.
     */
    private static int modificator = 0;

    /**
     * Единственный экземпляр контроллера, создаётся лениво
     * при первом обращении через {@link #getInstance()}.
     */
    private static ContactsController instance;

    /**
     * Возвращает единственный экземпляр контроллера,
     * создавая его при первом вызове (ленивая инициализация).
     *
     * @return единственный экземпляр {@code ContactsController}
     */
    public static ContactsController getInstance() {
        // The check-and-create runs on every call. Once releaseResources has set instance to null,
        // the next call builds a fresh controller with new screens and a new poll timer.
        if (instance == null) {
            instance = new ContactsController();
        }
        return instance;
    }

    /**
     * Общий буфер для метки сообщения в диалоге вида «имя(время)».
     */
    private static StringBuffer messageBuffer
            = new StringBuffer();

    /**
     * Отображает контактный список, обновляя его данные перед показом.
     */
    public void showContacts() {
        // The array is rebuilt before the screen is shown, so contacts added, removed or changed
        // by server replies since the last rebuild appear with current icons and order.
        refreshContacts();
        app.showScreen(contactsMenu);
    }

    /**
     * Освобождает ресурсы и останавливает таймер опроса сервера.
     */
    public void releaseResources() {
        // cancel() stops future ticks, but a tick already running keeps going, including one
        // blocked in awaitSignal until its poll reply is handled.
        pollTimer.cancel();
        pollTimer = null;
        contactsMenu = null;
        dialogForm = null;
        searchForm = null;
        messageInput = null;
        foundList = null;
        foundContacts = null;
        selectedContact = null;
        contactList = null;
        contacts = null;
        unreadIcon = null;
        // With instance cleared, getInstance no longer returns this object, and the screens and
        // tables dropped above become unreachable through it.
        instance = null;
    }

    /**
     * Диспетчеризует выбор пользователем пункта меню по текущему экрану.
     *
     * @param menuItem выбранный пункт меню
     * @param screen   экран, на котором был выбран пункт
     */
    @Override
    public void onItemSelected(MenuItem menuItem, Screen screen) {
        // Every menu action, on any screen, sets the countdown back to 300; the timer lowers it by
        // one per one-second tick and stops at zero.
        pollCountdown = 300;

        // Each branch tests both the item and the screen, because the same MenuItem objects
        // (backCommand, whoIsCommand, saveCommand) are added to several screens. Each branch
        // returns, so one selection triggers one action.
        if (menuItem.equals(backCommand) && screen.equals(contactsMenu)) {
            app.popScreen();
            return;
        }

        if ((menuItem.equals(dialogCommand) || menuItem.equals(ListScreen.selectCommand))
                && screen.equals(contactsMenu)) {
            // With an empty array there is no element for the list's selected index to point to,
            // so the command does nothing.
            if (contactList.length > 0) {
                // The list index maps straight onto contactList, because refreshContactItems adds
                // one list item per array element in array order.
                selectedContact = contactList[contactsMenu.getSelected()];

                // Priority -2 is what onData gives a contact it creates for a message from an
                // unknown sender. Opening that contact's dialog sends the add request, and
                // sendAddContact also puts the contact into the table.
                if (selectedContact.getPriority() == -2) {
                    sendAddContact(selectedContact);
                }
                // Adds a line made of the display name and note to the contact's history before
                // the form is rebuilt, so every opening of the dialog adds one more such line.
                selectedContact.addMessage(
                        selectedContact.getDisplayName() + " : "
                        + selectedContact.getNote(),
                        "",
                        false);
                // refreshDialog reads selectedContact, so it has to run after the assignment
                // above. It rebuilds the form from the full stored history.
                refreshDialog();
                app.showScreen(dialogForm);
            }
            return;
        }

        if (menuItem.equals(whoIsCommand)
                && screen.equals(contactsMenu)) {
            if (contactList.length > 0) {
                // The loading screen stays up until ProfileScreen handles the profile reply for
                // this contact's GUID.
                app.showLoadingScreen();
                ProfileScreen.getInstance().requestProfile(
                        contactList[contactsMenu.getSelected()].getAddress(),
                        false);
            }
            return;
        }

        if (menuItem.equals(findContactCommand)
                && screen.equals(contactsMenu)) {
            app.showScreen(searchForm);
            return;
        }

        if (menuItem.equals(deleteContactCommand)
                && screen.equals(contactsMenu)) {
            if (contactList.length > 0) {
                // The selected index is captured before anything changes, because both the server
                // id and the GUID used for local removal come from the same array element.
                int index = contactsMenu.getSelected();
                sendDeleteContact(contactList[index].getContact());
                // The local entry is removed by GUID right away, without waiting for the server's
                // reply, so the next rebuild leaves it out.
                contacts.remove(contactList[index].getAddress());

                // Steps the selection back by one so it stays in range as the list shrinks.
                // Deleting index 2 of three contacts leaves index 1 selected. Deleting index 0
                // keeps 0; that GUID is gone, so refreshContacts falls back to position 0.
                if (index > 0) index--;

                contactsMenu.setSelected(index);
                // The old array still has its former length here, so refreshContacts can safely
                // read the GUID at the adjusted index before it rebuilds.
                refreshContacts();
            }
            return;
        }

        // The write command and Form.EMPTY both open the text input. The dialog menu is closed
        // first so it is not left open behind the input screen.
        if ((menuItem.equals(writeCommand) || menuItem.equals(Form.EMPTY))
                && screen.equals(dialogForm)) {
            dialogForm.closeMenu();
            app.showScreen(messageInput);
            return;
        }

        if (menuItem.equals(listenAllCommand)
                && screen.equals(dialogForm)) {
            dialogForm.closeMenu();

            // Playback starts only when the contact holds voice packets; otherwise an information
            // message is shown and the screen stays as it is.
            if (selectedContact.hasPackets()) {
                // "Listen to all" gives the player the combined packet data, while the branch
                // below gives only the last packet.
                voicePlayer.setStream(selectedContact.getPacketData());
                app.showScreen(voicePlayer);
                voicePlayer.startPlayer();
            } else {
                app.showInfo("Голосовых сообщений нет");
            }
            return;
        }

        if (menuItem.equals(listenLastCommand)
                && screen.equals(dialogForm)) {
            dialogForm.closeMenu();
            if (selectedContact.hasPackets()) {
                app.showScreen(voicePlayer);
                voicePlayer.setStream(selectedContact.getLastPacket());
                voicePlayer.startPlayer();
            } else {
                app.showInfo("Голосовых сообщений нет");
            }
            return;
        }

        if (menuItem.equals(AudioPlayer.CLOSE_COMMAND)
                && screen.equals(voicePlayer)) {
            // The stream is reset before the player screen is popped, so a later playback starts
            // from data set anew.
            voicePlayer.resetStream();
            app.popScreen();
            return;
        }

        if (menuItem.equals(sayCommand)
                && screen.equals(dialogForm)) {
            dialogForm.closeMenu();
            // Clearing first keeps an earlier recording from being sent with the new one.
            // Recording starts only after the recorder screen is shown.
            voiceRecorder.clearRecording();
            app.showScreen(voiceRecorder);
            voiceRecorder.startRecording();
            return;
        }

        if (menuItem.equals(NumberInputScreen.resendCommand)
                && screen.equals(messageInput)) {
            // The text is read and the field cleared at once, so the next time the input opens it
            // is empty, whether or not anything gets sent.
            String composed = messageInput.getText();
            messageInput.clearText();
            // Empty input sends nothing, but the input screen is still popped.
            if (composed.length() > 0) {
                // Builds the label "Я(time)" in the shared buffer. toString() is called separately
                // for the on-screen label and for the stored history, so each gets its own copy
                // before the buffer is reused.
                setPrefixedText("Я", ProcessorUtil.currentTime());
                LabelComponent output = new LabelComponent(
                        null,
                        messageBuffer.toString(),
                        composed);
                dialogForm.append(output);
                dialogForm.scrollToEnd();
                // The recipient is looked up again by the list's current selected index, the same
                // one dialogCommand used to open this dialog.
                PagerMessage contact = contactList[contactsMenu.getSelected()];
                contact.addMessage(
                        messageBuffer.toString(),
                        composed,
                        false);
                sendMessage(contact.getAddress(), composed);
            }
            app.popScreen();
            return;
        }

        if (menuItem.equals(RecordScreen.sendCommand) && screen.equals(voiceRecorder)) {
            // A null or empty recording produces no output and no request, but the recorder screen
            // is still popped.
            byte[] recorded = voiceRecorder.getAudio();
            if (recorded != null && recorded.length > 0) {
                setPrefixedText("Я", ProcessorUtil.currentTime());
                // The on-screen label shows "{голос}," and the encoded length; for example, 1200
                // encoded characters show "{голос},1200". The history stores only "{голос}".
                String encoded = ProcessorUtil.encode(recorded);
                LabelComponent output
                        = new LabelComponent(
                                null,
                                messageBuffer.toString(),
                                "{голос}," + encoded.length());
                dialogForm.append(output);
                dialogForm.scrollToEnd();
                PagerMessage contact = contactList[contactsMenu.getSelected()];
                contact.addMessage(
                        messageBuffer.toString(),
                        "{голос}",
                        false);
                // The "{voice}" prefix is what onData looks for at index 0 in received text. It
                // strips the prefix and decodes the rest back into bytes.
                sendMessage(contact.getAddress(),
                        "{voice}" + encoded);
            }
            app.popScreen();
            return;
        }

        // Cancelling leaves the recording in place; sayCommand clears it before the next recording
        // starts.
        if (menuItem.equals(RecordScreen.cancelCommand)
                && screen.equals(voiceRecorder)) {
            app.popScreen();
            return;
        }

        if (menuItem.equals(NumberInputScreen.cancelCommand) && screen.equals(messageInput)) {
            app.popScreen();
            return;
        }

        if (menuItem.equals(RecordScreen.cancelCommand) && screen.equals(voiceRecorder)) {
            app.popScreen();
            voiceRecorder.clearRecording();
            return;
        }

        if (menuItem.equals(backCommand) && screen.equals(dialogForm)) {
            // With selectedContact cleared, onData stores later messages from this contact as
            // unread instead of appending them to the closed dialog.
            selectedContact = null;
            refreshContacts();
            app.popScreen();
            return;
        }

        if (menuItem.equals(backCommand)
                && screen.equals(searchForm)) {
            app.popScreen();
            // The fields are cleared after popping, so the next search starts with blank text
            // criteria.
            clearSearchFields();
            return;
        }

        if (menuItem.equals(searchCommand) && screen.equals(searchForm)) {
            // The search form is popped before the loading screen is shown, so after the reply the
            // result list is pushed over the contact list, not over the form.
            app.popScreen();
            app.showLoadingScreen();
            // sendSearchRequest copies the field texts into the request during this call, which is
            // why the fields can be cleared just after it without losing the criteria.
            sendSearchRequest();
            clearSearchFields();
            return;
        }

        if (menuItem.equals(backCommand)
                && screen.equals(foundList)) {
            // Results are discarded on leaving, because parseUser only ever appends and the next
            // search's results would otherwise follow these.
            foundContacts.removeAllElements();
            foundList.clear();
            app.popScreen();
            return;
        }

        if (menuItem.equals(addToListCommand) && screen.equals(foundList)) {
            // foundContacts and foundList stay index-aligned, because parseUser and
            // refreshFoundList add both in the same order, so the list's selected index picks the
            // matching contact.
            if (foundContacts.size() > 0) {
                // sendAddContact also puts the contact into the local table, so refreshContacts
                // below shows it at once. refreshFoundList rebuilds the results without the
                // removed entry.
                sendAddContact((PagerMessage)
                        foundContacts.elementAt(foundList.getSelected()));
                foundContacts.removeElementAt(foundList.getSelected());
                refreshFoundList();
                refreshContacts();
            }
        } else if (menuItem.equals(whoIsCommand)
                && screen.equals(foundList)) {
            if (foundContacts.size() > 0) {
                PagerMessage foundContact
                        = (PagerMessage) foundContacts.elementAt(foundList.getSelected());
                // The loading screen is shown only when the element at the selected index is
                // present; the profile is requested by that contact's GUID.
                if (foundContact != null) {
                    app.showLoadingScreen();
                    ProfileScreen.getInstance().requestProfile(
                            foundContact.getAddress(),
                            false);
                }
            }
            return;
        }

        // Every time the form opens it is reloaded from stored settings, so it shows the values
        // last saved by sendModificator or by a modificator or online-message element in a reply.
        // Item 0 is the visibility group and item 1 the message field.
        if (menuItem.equals(connectCommand)
                && screen.equals(contactsMenu)) {
            ((GroupBox) connectionForm.getItem(0))
                    .setSelectedIndex(Integer.parseInt(app.loadSetting("modificator", "0")));
            String storedStatus = app.loadSetting("online-message", "");
            ((TextInputField) connectionForm.getItem(1)).setText(storedStatus);
            app.showScreen(connectionForm);
            return;
        }

        if (menuItem.equals(saveCommand)
                && screen.equals(connectionForm)) {
            // Item positions follow createConnectionForm: 0 is the visibility GroupBox and 1 the
            // status message field.
            int selectedModificator = ((GroupBox)
                    connectionForm.getItem(0)).getSelectedIndex();
            String statusMessage = ((TextInputField)
                    connectionForm.getItem(1)).getText();
            // sendModificator saves both values locally as well as sending them, so reopening the
            // form shows them even before any reply.
            sendModificator(selectedModificator, statusMessage);
            app.popScreen();
            return;
        }

        if (menuItem.equals(backCommand)
                && screen.equals(connectionForm)) {
            app.popScreen();
            return;
        }

        if (menuItem.equals(editContactCommand)
                && screen.equals(contactsMenu)) {
            if (contactList.length > 0) {
                // selectedContact is set here so the save branch knows which contact the form is
                // editing. The stored flags value becomes the group's selected index.
                selectedContact = contactList[contactsMenu.getSelected()];
                ((TextInputField) contactForm.getItem(0))
                        .setText(selectedContact.getDisplayName());
                ((GroupBox) contactForm.getItem(1))
                        .setSelectedIndex(selectedContact.getFlags());
                app.showScreen(contactForm);
                return;
            }
        } else if (menuItem.equals(saveCommand)
                   && screen.equals(contactForm)) {
            String newDisplayName = ((TextInputField)
                    contactForm.getItem(0)).getText();
            int newVisibility = ((GroupBox)
                    contactForm.getItem(1)).getSelectedIndex();

            // The contact is looked up in the table by GUID, and the update is sent with its
            // server id.
            PagerMessage localContact = (PagerMessage)
                    contacts.get(selectedContact.getAddress());
            sendContactUpdate(
                    localContact.getContact(),
                    newDisplayName,
                    newVisibility);
            // The new name and flags are written locally as soon as the request is sent. onData's
            // contact-record branches act only on replies of types 5, 14 and 1, so the reply to
            // this request does not change them.
            localContact.setDisplayName(newDisplayName);
            localContact.setFlags(newVisibility);
            selectedContact = null;
            refreshContacts();
            app.popScreen();
            return;
        } else if (menuItem.equals(backCommand)
                   && screen.equals(contactForm)) {
            selectedContact = null;
            app.popScreen();
            return;
        }
    }

    /**
     * Заполняет общий буфер строкой вида «префикс(время)»,
     * используемой как метка сообщения в диалоге.
     *
     * @param prefix префикс (например, "Я")
     * @param time   время сообщения
     */
    private static void setPrefixedText(String prefix, String time) {
        // The buffer is shared and overwritten on each call, so callers must take toString()
        // before calling again. For example, prefix "Я" and time "12:30" give "Я(12:30)".
        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append(prefix).append('(').append(time).append(')');
    }

    /**
     * Парсит XML-ответ сервера и обновляет соответствующие
     * данные контроллера.
     *
     * @param request отправленный запрос
     * @param stream  поток ответа сервера
     */
    @Override
    public void onData(HttpRequest request, InputStream stream) {
        // A new parser is made for each reply, so no parsing state carries over between replies.
        XmlParser parser = new XmlParser();

        boolean needsRefresh = false;
        try {
            parser.setInput(stream, null);

            // Pulls events until END_DOCUMENT. Only start tags are inspected; text, end tags and
            // other events go straight to the next event.
            while (true) {
                if (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    // An error element ends parsing at once. The screen actions and refresh after
                    // the loop are skipped, but the finally block still runs, so a poll reply
                    // calls signalWaiter both in handleError and there. The second call only
                    // clears the already-cleared flag and notifies.
                    if ("error".equals(parser.getName())) {
                        handleError(parser, request);
                        return;
                    }

                    if ("user".equals(parser.getName())) {
                        parseUser(parser, request);
                        continue;
                    }

                    // Message elements are skipped in replies to sendMessage's requests (type 10).
                    // In that case the name matches none of the names in the chain below, and the
                    // loop moves on.
                    if ("message".equals(parser.getName())
                            && request.getType() != 10) {
                        String senderGuid;
                        // A message with no sender GUID, or an empty one, reaches the break below
                        // and ends parsing of the whole reply.
                        if ((senderGuid
                                = parser.getAttributeValue(null, "userguid")) != null
                                && senderGuid.length() > 0) {
                            PagerMessage contact;
                            if ((contact = (PagerMessage) contacts.get(senderGuid)) == null) {
                                // An unknown sender gets a placeholder contact that uses the GUID
                                // for both identifying fields and priority -2. dialogCommand later
                                // reacts to that priority by sending the add request.
                                contact = new PagerMessage(
                                        senderGuid,
                                        senderGuid,
                                        -2);
                                contacts.put(senderGuid, contact);
                                needsRefresh = true;
                            }
                            // Only poll replies (type 14) store the message text. For other
                            // request types the element only makes sure the sender exists in the
                            // table.
                            if (request.getType() == 14) {
                                String timestamp;
                                String messageText;
                                if ((messageText
                                        = parser.getAttributeValue(null, "text"))
                                        .indexOf("{voice}") == 0) {
                                    // Voice text is stored as decoded bytes in the contact's
                                    // packets, and the readable history gets only the "{голос}"
                                    // marker.
                                    byte[] voiceData = ProcessorUtil.decode(
                                            messageText.substring("{voice}".length()));
                                    messageText = "{голос}";
                                    contact.addPacket(voiceData);
                                }
                                timestamp
                                        = parser.getAttributeValue(null, "timestamp");
                                // The label uses the contact's display name and the server's
                                // timestamp, for example "name(timestamp)".
                                setPrefixedText(contact.getDisplayName(), timestamp);
                                // If this contact's dialog is open, the message is stored as read
                                // and its label appended to the visible form. Otherwise it is
                                // stored as unread, and the list refresh marks the contact with
                                // the unread icon.
                                if (selectedContact != null
                                        && selectedContact.equals(contact)) {
                                    contact.addMessage(
                                            messageBuffer.toString(),
                                            messageText, false);
                                    // The stored history holds LabelComponent objects, so the
                                    // element just added can be appended to the form directly.
                                    dialogForm.append((LabelComponent) contact.getMessages().lastElement());
                                    dialogForm.scrollToEnd();
                                } else {
                                    contact.addMessage(
                                            messageBuffer.toString(),
                                            messageText, true);
                                    needsRefresh = true;
                                }
                                // A sound plays for every stored poll message, whether or not its
                                // dialog is open.
                                app.getMusicPlayer().playDouble();
                            }
                            continue;
                        }
                        // сообщение без отправителя завершает разбор
                        break;
                    }

                    // These elements save reply values straight into the application settings,
                    // where the connection form and request setup read them later.
                    if ("modificator".equals(parser.getName())) {
                        String val = parser.getAttributeValue(null, "value");
                        app.saveSetting("modificator", val);
                    } else if ("online-message".equals(parser.getName())) {
                        String val = parser.getAttributeValue(null, "value");
                        app.saveSetting("online-message", val);
                    } else if ("private".equals(parser.getName())) {
                        String id = parser.getAttributeValue(null, "id");
                        app.saveSetting("private", id);
                    } else if ("shared".equals(parser.getName())) {
                        String id = parser.getAttributeValue(null, "id");
                        app.saveSetting("shared", id);
                    } else if ("facility".equals(parser.getName())) {
                        // parseFacility saves a server node only for facility code "1".
                        parseFacility(parser);
                    } else if ("contact-record".equals(parser.getName())) {
                        // For type 5 replies each contact record becomes a full contact stored by
                        // GUID; after the loop the main menu is shown. No request of this type is
                        // created in this class.
                        if (request.getType() == 5) {
                            PagerMessage contact = new PagerMessage(
                                    parser.getAttributeValue(null, "userguid"),
                                    parser.getAttributeValue(null, "id"),
                                    parser.getAttributeValue(null, "username"),
                                    parser.getAttributeValue(null, "displayname"),
                                    Integer.parseInt(
                                            parser.getAttributeValue(null, "status")),
                                    Integer.parseInt(
                                            parser.getAttributeValue(null, "visibility")),
                                    parser.getAttributeValue(null, "online-message"));
                            contacts.put(contact.getAddress(), contact);
                        } else if (request.getType() == 14) {
                            // In poll replies a contact record only updates the online status of a
                            // contact already in the table.
                            String userguid
                                    = parser.getAttributeValue(null, "userguid");
                            int onlineStatus = Integer.parseInt(
                                            parser.getAttributeValue(null, "status"));
                            int previousStatus = ((PagerMessage) contacts.get(userguid)).getPriority();
                            ((PagerMessage) contacts.get(userguid)).setPriority(onlineStatus);
                            needsRefresh = true;
                            // Feedback plays only when the status actually changes. The argument
                            // is true for any nonzero new status; for example, 0 to 1 passes true
                            // and 1 to 0 passes false.
                            if (onlineStatus != previousStatus) {
                                app.getMusicPlayer().playFeedback(onlineStatus != 0);
                            }
                        }else if (request.getType() == 1) {
                            // Replies to sendAddContact (type 1) fill in the server id, name,
                            // flags, status and note of the contact that sendAddContact put into
                            // the table when it sent the request.
                            PagerMessage received = (PagerMessage) contacts.get(parser.getAttributeValue(null, "userguid"));
                            received.setContact(parser.getAttributeValue(null, "id"));
                            received.setDisplayName(parser.getAttributeValue(null, "displayname"));
                            received.setFlags(Integer.parseInt(
                                            parser.getAttributeValue(null, "visibility")));
                            received.setPriority(Integer.parseInt(
                                    parser.getAttributeValue(null, "status")));
                            received.setNote(
                                    parser.getAttributeValue(null, "online-message"));
                            needsRefresh = true;
                        }
                    }
                    continue;
                }
                // Reached at END_DOCUMENT; this break, the error return and the break for a
                // message without a sender are the ways out of the loop.
                break;
            }

            // Search replies show the result list even when it is empty, and the information
            // message then appears over it.
            if (request.getType() == 7) {
                app.showScreen(foundList);
                if (foundContacts.size() <= 0) {
                    app.showInfo("По Вашему запросу ничего не найдено");
                }
            } else if (request.getType() == 5) {
                app.showMainMenu();
                app.getMusicPlayer().playPopAgain();
            }

            // Changes from all elements are gathered in one flag, so the list is rebuilt at most
            // once per reply.
            if (needsRefresh) {
                refreshContacts();
            }
        } catch (IOException e) {
            // Stream, parse and null-reference failures are each reported through the error screen
            // with a "parser : " prefix, and whatever the loop had already applied stays in place.
            app.showError("parser : " + e.toString());
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            app.showError("parser : " + e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            app.showError("parser : " + e.toString());
            e.printStackTrace();
        } finally {
            // После завершения парсинга сигнализируем poll-потоку, что ответ получен
            if (request.getType() == 14) {
                // Runs on success, on an exception and on the early return after an error element,
                // so the timer thread blocked in awaitSignal is always released once a poll reply
                // has been processed.
                signalWaiter();
            }
        }
    }

    /**
     * Обрабатывает элемент ошибки в XML-ответе.
     *
     * @param parser  анализатор XML
     * @param request исходный запрос
     * @throws XmlPullParserException при ошибке формата XML
     * @throws IOException          при ошибке ввода-вывода
     */
    private void handleError(XmlParser parser, HttpRequest request) throws XmlPullParserException, IOException {
        // Moves from the error start tag to its text. Text that is not a number in byte range,
        // such as "300", gives a NumberFormatException and becomes code 0.
        parser.next();
        byte code;
        try {
            code = Byte.parseByte(parser.getText());
        } catch (NumberFormatException e) {
            code = 0;
        }
        // The poll waiter is released before the error is shown, so the timer can go on polling.
        if (request.getType() == 14) {
            signalWaiter();
        }

        app.showError(ProcessorUtil.getErrorMessage(code));
    }

    /**
     * Создаёт экземпляр PagerMessage из данных элемента user
     * и при поиске добавляет его в результаты.
     *
     * @param parser  анализатор XML
     * @param request исходный запрос
     */
    private void parseUser(XmlParser parser, HttpRequest request) {
        // Each user element becomes a contact with GUID, username and status. Only search replies
        // (type 7) keep it, adding it to both the result vector and the result list in the same
        // order.
        PagerMessage contact = new PagerMessage(parser.getAttributeValue(null, "userguid"),
                parser.getAttributeValue(null, "username"),
                Integer.parseInt(parser.getAttributeValue(null, "status")));
        if (request.getType() == 7) {
            foundContacts.addElement(contact);
            foundList.addItem(
                    ProcessorUtil.getStatusImage(contact.getPriority()),
                    contact.getSourceId());
        }
    }

    /**
     * Сохраняет адрес сервера из элемента facility с кодом 1.
     *
     * @param parser анализатор XML
     */
    private void parseFacility(XmlParser parser) {
        // Only facility code "1" updates the stored "URL" setting from its server-node attribute;
        // other codes are ignored.
        if ("1".equals(parser.getAttributeValue(null, "code"))) {
            String serverNode = parser.getAttributeValue(null, "server-node");
            app.saveSetting("URL", serverNode);
        }
    }

    /**
     * Пробуждает поток, ожидающий в {@link #awaitSignal()}.
     */
    private static void signalWaiter() {
        // The flag is cleared under the same monitor that awaitSignal waits on. A signal sent
        // before the timer thread starts waiting is therefore kept in the flag, and a signal sent
        // while it waits wakes it.
        synchronized (lock) {
            pollPending = false;
            lock.notify();
        }
    }

    /**
     * Обрабатывает ошибку выполнения запроса.
     *
     * @param request исходный запрос
     * @param code    код ошибки
     */
    @Override
    public void onFailure(HttpRequest request, int code) {
        // A failed poll request only releases the timer thread, with no error shown, so polling
        // resumes on the next cycle.
        if (request.getType() == 14) {
            signalWaiter();
            return;
        }
        // Other failures are shown as errors. The code is narrowed to a byte first; for example,
        // 300 becomes 44.
        app.showError(ProcessorUtil.getErrorMessage((byte) code));
    }

    /** Контактный список — главный экран приложения */
    private ListScreen contactsMenu;
    /** Форма диалога с выбранным контактом */
    private Form dialogForm;
    /** Форма поиска пользователей */
    private Form searchForm;
    /** Форма настройки параметров подключения к сети */
    private Form connectionForm;
    /** Форма редактирования параметров выбранного контакта */
    private Form contactForm;
    /** Список результатов поиска */
    private ListScreen foundList;

    /** Экран ввода текста сообщения */
    private NumberInputScreen messageInput;
    /** Экран записи голосового сообщения */
    private RecordScreen voiceRecorder;
    /** Экран воспроизведения голосовых сообщений из диалога */
    private AudioPlayer voicePlayer;

    /** Потокобезопасный набор всех контактов, проиндексированный по GUID */
    private Hashtable contacts;
    /** Упорядоченный массив контактов (онлайн - сверху, оффлайн - снизу) для отображения в ListScreen */
    private PagerMessage[] contactList;

    /** Флаг наличия контактов с непрочитанными сообщениями */
    private boolean hasUnread = false;

    /** Список результатов поиска пользователей */
    private Vector foundContacts;
    /** Контакт, чей диалог открыт в данный момент на странице диалога */
    private PagerMessage selectedContact;

    /**
     * Секундный обратный отсчёт, сбрасывается до 300 при каждом действии пользователя.
     */
    private static int pollCountdown;

    /** Таймер, инициирующий периодические long-poll запросы */
    private Timer pollTimer;

    /**
     * Создаёт контроллер, инициализирует интерфейс
     * и запускает секундный таймер, который каждые 30 тиков
     * отправляет long-poll запрос.
     */
    private ContactsController() {
        // The countdown starts at 300 as though a user action had just happened.
        pollCountdown = 300;
        contacts = new Hashtable();
        foundContacts = new Vector(10);
        // An empty array lets refreshContacts and the menu branches check length before any
        // contacts exist.
        contactList = new PagerMessage[0];

        // Every screen is built before the timer is scheduled. The timer's first poll comes only
        // on its 30th tick.
        createContactsList();
        createDialogForm();
        createMessageInput();
        createVoiceComponents();
        createSearchForm();
        createFoundList();
        createConnectionForm();
        createContactForm();

        // java.util.Timer runs every tick on one background thread. While a tick is blocked in
        // awaitSignal, no other tick runs and the countdown does not go down.
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {

            // Counts ticks since the last poll. With the first run at time 0 and one run per
            // second, the count reaches 30 on the run at about 29 seconds.
            private int tickCount = 0;

            @Override
            public void run() {
                // секундный отсчёт
                if(pollCountdown > 0){
                pollCountdown--;
                }
                tickCount++;

                // каждые 30 тиков отправляется long-poll запрос
                if (tickCount >= 30) {
                    // The flag is set before the request is sent. If the reply is handled before
                    // awaitSignal starts, signalWaiter has already cleared the flag and the wait
                    // returns at once.
                    pollPending = true;
                    sendPollRequest();
                    awaitSignal();  // блокирует таймерный поток, пока не будет вызван signalWaiter()
                    // The tick count resets only after the wait ends, so the next poll comes about
                    // 30 seconds after the previous reply was handled.
                    tickCount = 0;
                }
            }
        }, 0, 1000L);  // первый запуск немедленно, интервал 1 секунда
    }
    /**
     * Создаёт форму поиска пользователей с полями фильтрации
     * и командой запуска поиска.
     */
    private void createSearchForm() {
        searchForm = new Form("Поиск");
        // The blank label sits at index 0, so the inputs fill indices 1 to 9. sendSearchRequest
        // and clearSearchFields address them by those fixed positions.
        searchForm.append(new LabelComponent(null, null, ""));
        TextInputField idInput = new TextInputField("Регистрационный #:",
                (byte) 2,
                20,
                false);
        searchForm.append(idInput);
        TextInputField nickInput = new TextInputField("Псевдоним (Ник):",
                (byte) 0,
                20,
                false);
        searchForm.append(nickInput);
        TextInputField nameInput = new TextInputField("Имя:",
                (byte) 0,
                40,
                false);
        searchForm.append(nameInput);
        TextInputField surnameInput = new TextInputField("Фамилия:",
                (byte) 0,
                40,
                false);
        searchForm.append(surnameInput);
        // The gender group is at index 5; clearSearchFields skips that index and sendSearchRequest
        // sends its selected index as a number.
        GroupBox genderInput = new GroupBox("Пол",
                new String[]{
                        "Не указан",
                        "Мужской",
                        "Женский"},
                0);
        searchForm.append(genderInput);
        TextInputField fromAgeInput = new TextInputField("Возраст от:",
                (byte) 2,
                2,
                false);
        // Both age fields allow at most two characters, so values up to 99 fit.
        fromAgeInput.setInputMode(1);
        searchForm.append(fromAgeInput);
        TextInputField toAgeInput = new TextInputField("Возраст до:",
                (byte) 2,
                2,
                false);
        toAgeInput.setInputMode(1);
        searchForm.append(toAgeInput);
        TextInputField locationInput = new TextInputField("Расположение:",
                (byte) 0,
                40,
                false);
        searchForm.append(locationInput);

        TextInputField bodyMemoInput = new TextInputField("Другое:",
                (byte) 0,
                80,
                false);
        searchForm.append(bodyMemoInput);

        searchForm.addItem(searchCommand);
        searchForm.addItem(backCommand);
        searchForm.setListener(this);
    }

    /**
     * Создаёт экран ввода текстового сообщения.
     */
    private void createMessageInput() {
        messageInput = new NumberInputScreen(80);
        messageInput.setLeft(2);
        // Pins the input to the bottom edge: its top is the canvas height minus the panel height,
        // for example 320 minus 60 gives 260.
        messageInput.setTop(
                ProcessorMIDlet
                        .getInstance()
                        .getCanvasHeight()
                        - messageInput.getPanelHeight());
        messageInput.setListener(this);
    }

    /**
     * Создаёт компоненты для записи и воспроизведения голосовых сообщений.
     */
    private void createVoiceComponents() {
        voiceRecorder = new RecordScreen(10);
        voiceRecorder.setLeft(2);
        // The recorder and the player are placed at the bottom the same way, each using its own
        // class's panel height.
        voiceRecorder.setTop(
                ProcessorMIDlet
                        .getInstance()
                        .getCanvasHeight()
                        - RecordScreen.getPanelHeight());
        // Registering this controller is what sends the recorder's send and cancel commands to
        // onItemSelected.
        voiceRecorder.setListener(this);
        voicePlayer = new AudioPlayer();
        voicePlayer.setLeft(2);
        voicePlayer.setTop(
                ProcessorMIDlet
                        .getInstance()
                        .getCanvasHeight()
                        - AudioPlayer.getPanelHeight());
        voicePlayer.setListener(this);
    }

    /**
     * Создаёт форму диалога с контактом, включая все команды экрана диалога:
     * написать, сказать, прослушать и вернуться назад.
     */
    private void createDialogForm() {
        // Messages are not added here. refreshDialog and onData fill the form from the selected
        // contact's stored labels.
        dialogForm = new Form("Диалог");
        dialogForm.addItem(writeCommand);
        dialogForm.addItem(sayCommand);
        dialogForm.addItem(listenLastCommand);
        dialogForm.addItem(listenAllCommand);
        dialogForm.addItem(backCommand);
        dialogForm.setListener(this);
    }

    /**
     * Создаёт главный экран контактного списка со всеми командами
     * управления контактами.
     */
    private void createContactsList() {
        // The same backCommand object is shared with the other screens; onItemSelected tells the
        // screens apart by the screen argument.
        contactsMenu = new ListScreen("Контакты");
        contactsMenu.addItem(dialogCommand);
        contactsMenu.addItem(whoIsCommand);
        contactsMenu.addItem(editContactCommand);
        contactsMenu.addItem(deleteContactCommand);
        contactsMenu.addItem(findContactCommand);
        contactsMenu.addItem(connectCommand);
        contactsMenu.addItem(backCommand);
        contactsMenu.setListener(this);
    }

    /**
     * Создаёт список результатов поиска с командами добавления контакта
     * и просмотра его профиля.
     */
    private void createFoundList() {
        // Results are added by parseUser and refreshFoundList with status icons and source ids.
        foundList = new ListScreen("Найдено");
        foundList.addItem(addToListCommand);
        foundList.addItem(whoIsCommand);
        foundList.addItem(backCommand);
        foundList.setListener(this);
    }

    /**
     * Создаёт форму редактирования параметров выбранного контакта:
     * отображаемое имя и степень видимости.
     */
    private void createContactForm() {
        // Item 0 holds the display name and item 1 a group whose selected index is stored as the
        // contact's flags and sent as its visibility.
        contactForm = new Form("Контакт");
        TextInputField displayName = new TextInputField("Отображаемое имя",
                (byte) 0,
                20,
                false);
        contactForm.append(displayName);
        GroupBox visibility = new GroupBox("Видимость",
                new String[]{
                        "Не определен",
                        "В белом списке",
                        "В черном списке",
                        "Игнорировать!"},
                0);
        contactForm.append(visibility);
        contactForm.addItem(saveCommand);
        contactForm.addItem(backCommand);
        contactForm.setListener(this);
    }

    /**
     * Создаёт форму настройки видимости клиента и статусного сообщения.
     * Значения модификатора и сообщения берутся из ранее сохранённых настроек.
     */
    private void createConnectionForm() {
        // The first visibility choice comes from the stored "modificator" setting, and
        // onItemSelected reloads both fields each time the form is opened.
        connectionForm = new Form("Подключение");
        GroupBox visibility = new GroupBox("Видимость",
                new String[]{
                        "виден всем",
                        "белый лист",
                        "кроме черного",
                        "невидимый никому"},
                Integer.parseInt(app.loadSetting("modificator", "0")));
        connectionForm.append(visibility);

        TextInputField onlineMessageInput = new TextInputField("Сообщение",
                (byte) 0,
                40,
                false);
        onlineMessageInput.setText(
                app.loadSetting("online-message", ""));
        connectionForm.append(onlineMessageInput);
        connectionForm.addItem(saveCommand);
        connectionForm.addItem(backCommand);
        connectionForm.setListener(this);
    }

    // -------------------------------------------------------------------------
    //  Обновление UI
    // -------------------------------------------------------------------------

    /**
     * Перестраивает отсортированный массив контактов из хэш-таблицы
     * (онлайн в начале массива, оффлайн в конце), сохраняя
     * текущий выделенный элемент, и отображает обновлённые данные
     * в ListScreen.
     */
    private void refreshContacts() {
        // Сохраняем выделение по GUID: после clear() + append(icon, label)
        // позиция курсора восстанавливается явно.
        String selectedGuid = contactList.length > 0
                ? contactList[contactsMenu.getSelected()].getAddress()
                : "";

        // The selected GUID has already been read from the old array, whose length still matches
        // the items being cleared.
        contactsMenu.clear();

        // A new array is made only when the contact count changes. At the same size every slot is
        // still overwritten, because n contacts fill n slots from both ends.
        if (contactList.length != contacts.size()) {
            contactList = new PagerMessage[contacts.size()];
        }
        // Online contacts fill from the front and priority-0 contacts from the back. For example,
        // priorities 1, 0, 2 give online at 0 and 1 and offline at 2. Within each group the order
        // follows the Hashtable's enumeration, and offline contacts are placed in reverse.
        int onlinePos = 0;
        int offlinePos = contactList.length - 1;
        // Reset here and set again in refreshContactItems, so hasUnreadMessages reflects only the
        // latest rebuild.
        hasUnread = false;
        Enumeration enumeration = contacts.keys();
        while (enumeration.hasMoreElements()) {
            String guid = (String) enumeration.nextElement();
            PagerMessage pagerMessage = (PagerMessage) contacts.get(guid);
            if (pagerMessage.getPriority() == 0) {
                contactList[offlinePos] = pagerMessage;
                offlinePos--;
            } else {
                contactList[onlinePos] = pagerMessage;
                onlinePos++;
            }
        }
        refreshContactItems(selectedGuid);
    }

    /**
     * Перезаполняет ListScreen текущим содержимым contactList
     * и восстанавливает выделение по GUID после clear().
     */
    private void refreshContactItems(String selectedGuid) {
        // Stays 0 when the previously selected GUID is no longer among the contacts, for example
        // after a deletion, so the cursor moves to the first item.
        int restoredPos = 0;
        for (int i = 0; i < contactList.length; i++) {
            PagerMessage pagerMessage = contactList[i];
            Image icon;
            // The unread icon replaces the status icon, so an unread contact's online status is
            // not shown until the message is read.
            if (pagerMessage.isUnread()) {
                icon = unreadIcon;
                hasUnread = true;
            } else {
                icon = ProcessorUtil
                        .getStatusImage(pagerMessage.getPriority());
            }
            // Contacts with an empty display name are listed by their source id.
            String label = "".equals(pagerMessage.getDisplayName())
                    ? pagerMessage.getSourceId()
                    : pagerMessage.getDisplayName();
            contactsMenu.addItem(icon, label);
            // Запоминаем позицию ранее выделенного контакта
            if (pagerMessage.getAddress().equals(selectedGuid)) {
                restoredPos = i;
            }
        }
        // The selection is set only when there are items, so an empty list is not given an index.
        if (contactList.length > 0) {
            contactsMenu.setSelected(restoredPos);
        }
    }

    /**
     * Перезаполняет ListScreen данными из вектора результатов поиска.
     */
    private void refreshFoundList() {
        // Results are drawn from the vector in order, which keeps list indices matched to vector
        // elements after an entry is removed.
        foundList.clear();
        for (int i = 0; i < foundContacts.size(); i++) {
            PagerMessage pagerMessage
                    = (PagerMessage) foundContacts.elementAt(i);
            foundList.addItem(
                    ProcessorUtil
                            .getStatusImage(pagerMessage.getPriority()),
                    pagerMessage.getSourceId());
        }
    }

    /**
     * Перезагружает диалог с выбранным контактом, отображая все
     * накопленные сообщения на экране Form.
     */
    private void refreshDialog() {
        // With no contact selected the form is left as it is. Otherwise it is cleared and refilled
        // with every stored label, then scrolled to the newest one.
        if (selectedContact != null) {
            Vector elementLabels = selectedContact.getMessages();
            dialogForm.clear();
            for (int i = 0; i < elementLabels.size(); i++) {
                dialogForm.append(
                        (LabelComponent) elementLabels
                                .elementAt(i));
            }
            dialogForm.scrollToEnd();
        }
    }

    /**
     * Сбрасывает значения всех текстовых полей поиска.
     */
    private void clearSearchFields() {
        // Clears the text fields at indices 1 to 9 and skips index 5, the gender group, which
        // keeps its last choice.
        for (int i = 1; i < 10; i++) {
            if (i != 5) {
                ((TextInputField) searchForm.getItem(i)).setText("");
            }
        }
    }

    /**
     * Отправляет сообщение выбранному контакту через сервер.
     *
     * @param address    GUID адресата
     * @param text текст сообщения
     */
    private void sendMessage(String address, String text) {
        // The sound plays when the request is submitted, before the server answers. The reply
        // comes back to onData, which skips message elements for this request type.
        app.getMusicPlayer().playPop();
        HttpRequest request = app.createRequest((byte) 10);
        request.setHeader("to", address);
        request.setParameter("message_text", text);
        request.setCallback(this);
        app.submitRequest(request);
    }

    /**
     * Отправляет серверу запрос на удаление контакта.
     *
     * @param id идентификатор контакта на сервере
     */
    private void sendDeleteContact(String id) {
        // The server removes the contact by its server id, while the caller removes the local
        // entry by GUID.
        HttpRequest request = app.createRequest((byte) 2);
        request.setHeader("id", id);
        request.setCallback(this);
        app.submitRequest(request);
    }

    /**
     * Отправляет серверу запрос на добавление контакта и помещает его
     * в локальную хэш-таблицу.
     *
     * @param pagerMessage контакт для добавления
     */
    private void sendAddContact(PagerMessage pagerMessage) {
        HttpRequest request = app.createRequest((byte) 1);
        request.setHeader("add_userguid", pagerMessage.getAddress());
        request.setCallback(this);
        app.submitRequest(request);
        // The contact is put into the table when the request is sent, because onData looks it up
        // there by GUID when the type 1 reply arrives. An existing entry with the same GUID is
        // replaced.
        contacts.put(pagerMessage.getAddress(), pagerMessage);
    }

    /**
     * Отправляет серверу запрос на поиск пользователей с параметрами
     * из формы поиска.
     */
    private void sendSearchRequest() {
        HttpRequest request = app.createRequest((byte) 7);
        // The field indices match createSearchForm: 1 registration number, 2 nickname, 3 first
        // name, 4 surname, 5 gender, 6 and 7 age range, 8 location, 9 other. Some values go as
        // headers and some as parameters.
        request.setHeader("fuserguid",
                ((TextInputField) searchForm.getItem(1)).getText());
        request.setParameter("fusername",
                ((TextInputField) searchForm.getItem(2)).getText());
        request.setParameter("fuserfirstname",
                ((TextInputField) searchForm.getItem(3)).getText());
        request.setParameter("fusersecondname",
                ((TextInputField) searchForm.getItem(4)).getText());
        request.setHeader("fgender",
                String.valueOf(((GroupBox)searchForm.getItem(5)).getSelectedIndex()));
        request.setHeader("fuserminage",
                ((TextInputField) searchForm.getItem(6)).getText());
        request.setHeader("fusermaxage",
                ((TextInputField) searchForm.getItem(7)).getText());
        request.setParameter("flocation", 
                ((TextInputField) searchForm.getItem(8)).getText());
        request.setParameter("fadditional",
                ((TextInputField) searchForm.getItem(9)).getText());
        request.setCallback(this);
        app.submitRequest(request);
    }

    /**
     * Отправляет серверу новый модификатор видимости и статусное сообщение.
     *
     * @param newModificator новое значение модификатора
     * @param message        статусное сообщение
     */
    private void sendModificator(int newModificator, String message) {
        HttpRequest request = app.createRequest(
                (byte) 3);
        request.setHeader("modificator",
                String.valueOf(newModificator));
        request.setParameter("message", message);
        request.setCallback(this);
        app.submitRequest(request);

        // The new values are stored locally when the request is sent, whatever the reply turns out
        // to be.
        modificator = newModificator;
        app.saveSetting("modificator",
                String.valueOf(newModificator));
        app.saveSetting("online-message", message);
    }

    /**
     * Отправляет серверу обновление параметров контакта
     * (видимость и отображаемое имя).
     *
     * @param id          идентификатор контакта на сервере
     * @param displayName новое отображаемое имя
     * @param visibility  новый уровень видимости
     */
    private void sendContactUpdate(String id, String displayName,
                                   int visibility) {
        HttpRequest request = app.createRequest((byte) 13);
        request.setHeader("id", id);
        request.setHeader("visibility", String.valueOf(visibility));
        request.setParameter("displayname", displayName);
        request.setCallback(this);
        app.submitRequest(request);
    }

    /**
     * Возвращает true, если хотя бы один контакт имеет непрочитанные сообщения.
     *
     * @return true если имеются непрочитанные сообщения
     */
    public boolean hasUnreadMessages() {
        // Reflects the last refreshContacts call; messages received since then count only after
        // the next rebuild.
        return hasUnread;
    }

    /**
     * Отправляет серверу long-poll запрос о наличии новых сообщений.
     * Вызывается таймером каждые 30 тиков.
     */
    private void sendPollRequest() {
        // Built on the timer thread for each poll cycle. The try and wait headers come from
        // DeviceProfile, and all is fixed at "0". The reply must reach onData, handleError or
        // onFailure so signalWaiter releases the waiting timer.
        HttpRequest request = app.createRequest((byte) 14);
        request.setHeader("try", DeviceProfile.getShortCode());
        request.setHeader("wait", DeviceProfile.getLongCode());
        request.setHeader("all", "0");
        request.setCallback(this);
        app.submitLatestRequest(request);
    }
}
