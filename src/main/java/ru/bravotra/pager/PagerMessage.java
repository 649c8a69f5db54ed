package ru.bravotra.pager;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import ru.bravotra.processor.ui.LabelComponent;

/**
 * Per-pager store. It keeps the newest 30 text messages as labels and the newest 10 raw packets,
 * plus an unread flag.
 */
public final class PagerMessage {
	private String address, contact, displayName, sourceId;
	private Vector messages, packets;
	private String note;
	private int priority, flags;
	private boolean unread;

	//количество хранимых сообщений
	private static int maxMessages = 30;
	//количество хранимых пакетов
	private static int maxPackets = 10;

	public PagerMessage(String address, String textSourceId, int priority) {
		// Short form: the source id doubles as the display name, contact and note are empty, and
		// flags are 0.
		this(address, "", textSourceId, textSourceId, priority, 0, "");
	}

	/**
		конструктор
		@param fullAddress полный адрес пейджера
		@param aContact контакт, прикрепленный к пейджеру
		@param textSourceId текстовое представление пейджера (без номера фидера) для запросов голосового сообщения
		@param textAddress текст для отображения имени пейджера
		@param priority приоритет пейджера в списке
		@param pflags флаги пейджера
		@param pnote заметка для пейджера
	*/		
	public PagerMessage(
			String fullAddress, 
			String aContact, 
			String textSourceId,
			String textAddress, 
			int priority,
			int pflags,
			String pnote
		) {
		address = fullAddress;
		contact = aContact;
		sourceId = textSourceId;
		displayName = textAddress;
		this.priority = priority;
		flags = pflags;
		note = pnote;
		// Both vectors are bounded queues with the oldest entry at index 0.
		messages = new Vector(maxMessages);
		unread = false;
		packets = new Vector(maxPackets);
	}

	/**
	 * At 30 stored messages the oldest is dropped before appending, so the count never exceeds 30.
	 */
	public final void addMessage(String timeStr, String mess, boolean markUnread) {
		//если объем хранения переполнен		
		if (messages.size() >= maxMessages)
			//удалить старые (сверху) сообщения
			messages.removeElementAt(0);
		//добавить новое сообщение
		messages.addElement(new LabelComponent(null, timeStr, mess));
		
		// Passing false never clears an unread flag that is already set; only getMessages clears
		// it.
		if (markUnread)
			unread = true;
	}
	
	/**
	 * Same bounded queue with a limit of 10. The array itself is stored, not a copy.
	 */
	public final void addPacket(byte[] packet) {
		//если объем хранения переполнен		
		if (packets.size() >= maxPackets)
			//удалить старые (сверху) пакеты
			packets.removeElementAt(0);
		//добавить новый пакет
		packets.addElement(packet);
	}

	public final boolean hasPackets() {
		if (packets.size() > 0) return true;
		else return false;
	}

	//получить все текущие пакеты
	public final byte[] getPacketData() {
		// Concatenates packets oldest first, so a 3-byte and a 5-byte packet give 8 bytes. With no
		// packets the result is an empty array, not null. A write failure returns null.
		ByteArrayOutputStream pstream = new ByteArrayOutputStream();
		
		try {
			//записать все пакеты
			for (int i=0; i<packets.size(); i++)
				pstream.write((byte[])packets.elementAt(i));
		} catch (Exception e) {
			return null;
		}
		//получить результат
		return pstream.toByteArray();
	}
	
	/**
	 * Returns null when there are no packets, otherwise a copy of the newest packet.
	 */
	public final byte[] getLastPacket() {
		ByteArrayOutputStream pstream = new ByteArrayOutputStream();
		
		try {
			//записать последний пакет
			if (packets.size()<=0) return null;
			pstream.write((byte[])packets.lastElement());
		} catch (Exception e) {
			return null;
		}
		//получить результат
		return pstream.toByteArray();
	}
	
	/**
		получить массив сообщений, адресованных данном пейджеру
		@return массив сообщений, адресованных данному пейджеру
	*/
	public final Vector getMessages() {
		// Reading the messages clears the unread flag. The returned vector is the stored one
		// itself.
		unread = false;
		return messages;
	}
	
	/**
		получить адрес пейджера
	*/
	public final String getAddress() {
		return address;
	}
	
	/**
		получить текстовое представление пейджера для запросов
	*/
	public final String getSourceId() {
		return sourceId;
	}
	
	/**
		получить приоритет пейджера
	*/
	public final int getPriority() {
		return priority;
	}
	
	/**
		установить новый приоритет пейджера
	*/
	public final void setPriority(int newPriority) {
		priority = newPriority;
	}
	
	/**
		проверить есть ли новые сообщения
	*/
	public final boolean isUnread() {
		return unread;
	}	

	/**
		получить контакт, прикрепленный к пейджеру
	*/
	public final String getContact() {
		return contact;
	}
	
	/**
		прикрепить контакт к пейджеру
	*/	
	public final void setContact(String aContact) {
		contact = aContact;
	}

	/**
		получить отображаемое имя пейджера
	*/	
	public final String getDisplayName() {
		return displayName;
	}

	/**
		изменить отображаемое имя пейджера
	*/		
	public final void setDisplayName(String aDisplayName) {
		displayName = aDisplayName;
	}


	/**
		получить флаги пейджера
	*/
	public final int getFlags() {
		return flags;
	}


	/**
		установить флаги пейджера
	*/	
	public final void setFlags(int pflags) {
		flags = pflags;
	}

	/**
		получить заметку для пейджера
	*/	
	public final String getNote() {
		return note;
	}

	/**
		установить заметку для пейджера
	*/		
	public final void setNote(String pnote) {
		note = pnote;
	}

}
