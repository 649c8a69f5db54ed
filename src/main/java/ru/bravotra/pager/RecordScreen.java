package ru.bravotra.pager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MessageScreen;

/**
	Экран записи голосового сообщения 
 */
final class RecordScreen extends MessageScreen {
	//команда - отправить
	public static final MenuItem sendCommand = new MenuItem("передать", null);
	//команда - отменить
	public static final MenuItem cancelCommand = new MenuItem("отмена", null);
	//состояние записи
	private String statusText = "";
	//плеер
	private Player player;
	//оставшееся время записи в десятых долях секунды
	private int remaining;
	//максимальное время записи
	private int duration;
	//записанные данные
	private byte[] audioData;
	//флаг возможности записи
	private boolean recordOk;
	//поток записи
	private Thread recordThread;
	//базовая высота панели
	private static int baseHeight = 20;
	
	/**
		конструктор	
		@param aDuration максимальное время записи сообщения в секундах
	*/
	public RecordScreen(int aDuration) {
		duration = aDuration;
		recordOk = true;
		recordThread = null;
	}

	/**
		получить высоту экрана
	*/	
	public static int getPanelHeight() {
		return baseHeight+Fonts.getFont(15).getHeight()*4+4;
	}

	/**
		нарисовать описания кнопок
		@param g графический контекст
	*/	
	private void drawSoftKeys(Graphics g) {
		g.setColor(Palette.getColor(34));
		g.setFont(Fonts.getFont(15));
		//описание слева
		g.drawString(
			sendCommand.getLabel(), 
			toAbsX(1), 
			toAbsY(Fonts.getFont(15).getHeight()*4+1),
			Graphics.TOP | Graphics.LEFT
		);
		//описание справа
		g.drawString(
			cancelCommand.getLabel(), 
			toAbsX(getContentWidth()-1), 
			toAbsY(Fonts.getFont(15).getHeight()*4+1),
			Graphics.TOP | Graphics.RIGHT
		);
	}

	/**
		нарисовать дисплей 
		@param g графический контекст
	*/
	public final void paint(Graphics g) {
		int w;
		//рамка экрана
		g.setColor(Palette.getColor(35));
		g.fillRect(
			toAbsX(0),
			toAbsY(0),
			getContentWidth(), 
			getPanelHeight());

		//прогресс записи в процентах
		if (remaining>0)
			w = (duration-remaining/10)*100/duration;
		else 
			w = 0;
		// remaining is in tenths of a second, so the line above gives percent elapsed. With
		// duration 30 and remaining 150 that is (30-15)*100/30 = 50. It is scaled to the bar width
		// minus the 2 px frame: 50*128/100 = 64 for a 130 px width. remaining is positive only
		// after it was set from a positive duration, so the division never sees 0.
		w *= (getContentWidth()-2);
		w /= 100;
		//заполнение полосы прогресса
		g.setColor(Palette.getColor(36));
		g.fillRect(
			toAbsX(1),
			toAbsY(Fonts.getFont(15).getHeight()*2+1),
			w,
			Fonts.getFont(15).getHeight()+2);
		// The rest of the bar after the filled part.
		g.setColor(Palette.getColor(4));
		//заполнение остальной части
		g.fillRect(
			toAbsX(1+w),
			toAbsY(Fonts.getFont(15).getHeight()*2+1),
			getContentWidth()-w-2,
			Fonts.getFont(15).getHeight()+2);
		g.setColor(Palette.getColor(5));
		//статус записи
		g.drawString(
			statusText, 
			toAbsX(getContentWidth()/2),
			toAbsY(Fonts.getFont(15).getHeight()*2+2),
			Graphics.TOP | Graphics.HCENTER
		);
		//описание кнопок
		drawSoftKeys(g);
	}
	
	/**
		сбросить данные о записи
	*/		
	public final void clearRecording() {
		remaining = 0;
		audioData = null;
	}
	
	/**
		получить записанные данные
		@return записанные данные
	*/
	public final byte[] getAudio() {
		return audioData;
	}
	
	/**
		получить строковое представление аудио кодека 
		@param codec код кодека
		@return строковое представление кодека
	*/
	private static String codecUri(int codec) {
		String res;
		res = "capture://audio?encoding=";
		// Codec 0 is amr, 1 is x-mpeg and 2 is x-wav. Any other value leaves the encoding empty.
		switch (codec) {
			case 0: res+="amr"; break;
			case 1: res+="x-mpeg"; break;
			case 2: res+="x-wav"; break;
		}
		return res;
	}
		
	/**
		запустить запись
	*/
	public final void startRecording() {
		// The codec comes from the "au_codec" setting, default "0". A non-numeric value throws
		// NumberFormatException out of this method.
		try {
			//создать проигрыватель для заданного аудио кодека
			player = Manager.createPlayer(
				codecUri(Integer.parseInt(ProcessorMIDlet.getInstance().loadSetting("au_codec", "0")))
			);
			player.realize();
		}
		catch (MediaException me) {
			// On any failure here the status shows the exception message, no thread is started and
			// audioData is left unchanged.
			statusText = me.getMessage();
			if (player != null) player.close();
			return;
		}
		catch (IOException e) { 
			statusText = e.getMessage();
			if (player != null) player.close();
			return;
		}
		catch (SecurityException se) {
			statusText = se.getMessage();
			if (player != null) player.close();
			return;
		} 
		statusText = "говорите";
		
		//запустить поток записи
		recordThread = new Thread(new Runnable() {
			public final void run() {
				ByteArrayOutputStream ras = new ByteArrayOutputStream();
				try {
					recordOk = true;
					//получить аудио контроль записи
					RecordControl rcontrol = (RecordControl)player.getControl("RecordControl");
					//установить выходной поток
					rcontrol.setRecordStream(ras);
					//старт записи
					rcontrol.startRecord();
					//запустить проигрыватель для записи
					player.start();
					// Each loop pass sleeps 100 ms and decrements, so 30 seconds give up to 300
					// passes. The loop also ends when hide or cancel sets remaining to 0, or when
					// the player leaves STARTED.
					remaining = duration*10;					
					statusText = "запись";
					//ожидать максимальное время
					while (
						(remaining > 0)&&
						(player.getState() == Player.STARTED)
					) {
						try { 
							Thread.sleep(100);
						}
						catch (InterruptedException ie) {}
						remaining--;
					}
					//остановить запись
					player.stop();
					statusText = "подготовка...";
					// Cleared first, so it stays null when recording was cancelled (recordOk
					// false) or the commit fails.
					audioData = null;
					//если запись успешна - считать аудио запись в буфер
					if (recordOk) {
						try {
							rcontrol.commit();
							//передать данные
							audioData = ras.toByteArray();
						}
						catch (IOException e) { 
							statusText = e.getMessage();
						}
						catch (SecurityException se) {
							statusText = se.getMessage();
						}
					}				
				}
				catch (MediaException e) {
					statusText = e.getMessage();
				}
				catch (SecurityException se) {
					statusText = se.getMessage();
				}
				finally {
					// Runs on every outcome: the player is always released and closed, and
					// remaining and recordOk are reset for the next recording.
					if (audioData != null) statusText = "завершено";					
	   				//освободить ресурс плеера
					player.deallocate();
					//закрыть плейер
					player.close();
					remaining = 0;
					//сбросить флаг записи
					recordOk = true;
				}
			}
		});
		//запустить поток записи
		recordThread.start();
	}	
	
	/**
		обработчик нажатия клавиши
		@param keyCode код нажатой клавиши
	*/
	public final void handleKey(int keyCode) {
		if(listener == null)
			throw new NullPointerException("CommandListener in MessageBox is null");
		//кнопка отправки записи
		if (keyCode==-5) 
			hide();
		//кнопка отмены
		else if (keyCode==-7)  {
			//выставить флаг завершения записи
			recordOk = false;
			// recordOk false makes the thread skip the commit, and remaining 0 ends its loop. This
			// then blocks, polling every 100 ms, until the thread ends, so the listener sees no
			// audio.
			remaining = 0;
			//ожидать окончания записи
			if (recordThread != null)
				while (recordThread.isAlive())
					try {Thread.sleep(100);}
					catch (InterruptedException e) { }
			//уведомить слушателя
			listener.onItemSelected(cancelCommand, this);
		}
		repaint();
	}

	/**
		завершить запись и передать её слушателю
	*/	
	public final void hide() {
		//выставить флаг завершения записи
		recordOk = true;
		// Ends the loop but keeps recordOk true, so the data is committed before the listener gets
		// sendCommand. getAudio is then null only if recording or the commit failed.
		remaining = 0;
		//ожидать окончания записи 
		if (recordThread != null)
			while (recordThread.isAlive())
				try {Thread.sleep(100);}
				catch (InterruptedException e) { }
		//уведомить слушателя
		listener.onItemSelected(sendCommand, this);
	}
	
}
