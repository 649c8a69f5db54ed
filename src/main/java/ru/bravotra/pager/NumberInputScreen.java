package ru.bravotra.pager;

import javax.microedition.lcdui.Graphics;

import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;
import ru.bravotra.processor.ui.MenuItem;
import ru.bravotra.processor.ui.MessageScreen;
import ru.bravotra.processor.ui.TextInputField;

/**
	Экран ввода номера пейджера
 */
final class NumberInputScreen extends MessageScreen {
	//команда переслать
	public static final MenuItem resendCommand = new MenuItem("переслать", null);
	//команда отмена
	public static final MenuItem cancelCommand = new MenuItem("отмена", null);
	//высота панели
	private static int panelHeight = Fonts.getFont(15).getHeight();

	//поле ввода адреса
	private TextInputField inputField;
	/**
		конструктор
		@param len длина адреса
	*/
	public NumberInputScreen(int len) {
		// The field length is given by the caller; handleKey decides which keys reach the field.
		inputField = new TextInputField("", (byte) 0, len, false);
	}

	/**
		получить высоту экрана
	*/	
	public final int getPanelHeight() {
		// Height is one soft-key text line plus the input field plus 4 px of frame. With a 12 px
		// font and a 20 px field it is 36.
		return panelHeight+inputField.getHeight()+4;
	}

	/**
		отрисовать кнопки экрана
	*/	
	private void drawSoftKeys(Graphics g) {
		g.setColor(Palette.getColor(34));

		g.setFont(Fonts.getFont(15));
		// Both labels sit just below the input field: resend on the left and cancel on the right,
		// matching key codes -5 and -7 in handleKey.
		g.drawString(
			resendCommand.getLabel(), 
			toAbsX(1), 
			toAbsY(inputField.getHeight()+1),
			Graphics.TOP | Graphics.LEFT
		);
		g.drawString(
			cancelCommand.getLabel(), 
			toAbsX(getContentWidth()-1), 
			toAbsY(inputField.getHeight()+1),
			Graphics.TOP | Graphics.RIGHT
		);
	}

	/**
		нарисовать дисплей 
		@param g графический контекст
	*/
	public final void paint(Graphics g) {
		//рамка экрана
		g.setColor(Palette.getColor(35));
		g.fillRect(
			toAbsX(0),
			toAbsY(0),
			getContentWidth(), 
			getPanelHeight());

		//поле ввода
		inputField.setX(toAbsX(1));
		inputField.setY(toAbsY(1));
		inputField.paintFocused(g);
		
		//описание кнопок
		drawSoftKeys(g);
	}
	
	/**
		получить введенный текст
	*/
	public final String getText() {
		return inputField.getText();
	}
	
	/**
		очистить текст
	*/	
	public final void clearText() {
		inputField.setText("");
	}
	
	/**
		обработчик нажатия клавиши
	*/
	public final void handleKey(int kc) {
		// A listener must be set before any key arrives.
		if(listener == null)
			throw new NullPointerException("CommandListener in MessageBox is null");

		//кнопка пересылки
		if (kc==-5)
			listener.onItemSelected(resendCommand, this);
		//кнопка отмены
		else if (kc==-7) 
			listener.onItemSelected(cancelCommand, this);
		//ввод цифры
		else if (
			((kc>='0')&&(kc<='9'))||
			(kc == '*') ||
			(kc == '#') ||
			(kc == -3) ||
			(kc == -4)
		)
			inputField.handleKey(kc);
		//обновить экран
		repaint();
	}

	/**
		пользователь завершил редактирование адреса
	*/			
	public final void hide() {
		// Hiding counts as confirming: the listener gets the resend command, the same as key -5.
		listener.onItemSelected(resendCommand, this);
	}
}
