/*
 * Shows an error or warning message in a window. showMessage wraps the text into lines through
 * MessageScreen and records the type. paint draws the background, the border, a title row with
 * icon and caption, the wrapped lines, and a decorative icon at the bottom. Any key dismisses the
 * alert. setLeft and setTop must be called before painting, because every coordinate passes
 * through toAbsX/toAbsY, which throw until then.
 */
package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.property.Palette;

/**
 * Диалоговое окно, предоставляющее информационную поддержку
 * пользователю.
 */
public final class AlertScreen extends MessageScreen {

	/**
	 * Static, so every instance shares these icons, and each constructor call reloads all three.
	 */
	private static Image errorIcon,warningIcon,decorIcon;

	/**
	 * 0 selects the error icon and caption; any other value selects the warning ones.
	 */
	private int messageType;

	public AlertScreen() {
		// MessageScreen.setMessage fills this vector, so it must exist before showMessage is
		// called.
		this.lines = new Vector();
		AlertScreen.errorIcon = Images
				.getIcon(1);
		AlertScreen.warningIcon = Images
				.getIcon(22);
		AlertScreen.decorIcon = Images.getIcon(2);
	}

	public final void paint(final Graphics g) {
		this.drawBackground(g);
		this.drawBorder(g);
		this.drawTitle(g);
		this.paintMessage(g);
		this.drawIcon(g);
	}

	protected final void drawBackground(final Graphics g) {
		g.setColor(Palette.getColor(10));
		g
				.fillRect(this.toAbsX(0), this.toAbsY(0),
						MessageScreen.getContentWidth(), this.getHeight());
	}

	/**
	 * Отрисовка границ окна.
	 * 
	 * @param g
	 */
	private void drawBorder(final Graphics g) {
		g.setColor(Palette.getColor(11));
		g
				.drawRect(this.toAbsX(0), this.toAbsY(0),
						AlertScreen.getContentWidth(), this.getHeight());
	}

	private void drawTitle(final Graphics g) {
		final Font font = Fonts
				.getFont(2);
		// The title row is as tall as the taller of the error icon and the title font. For
		// example, a 16px icon and a 12px font give 16, and the caption is moved down (16-12)/2 =
		// 2 to sit centred. The error icon's height is used for the warning case as well.
		final int iconHeight = (AlertScreen.errorIcon.getHeight() > Fonts
				.getFont(2).getHeight()) ? AlertScreen.errorIcon
				.getHeight()
				: Fonts.getFont(2)
						.getHeight();

		g.setFont(font);
		g.setColor(Palette.getColor(12));
		// 0 - ошибка, иначе предупреждение
		if (this.messageType == 0) {
			g.drawImage(AlertScreen.errorIcon, this.toAbsX(2), this.toAbsY(2),
					Graphics.LEFT | Graphics.TOP);
			// Warming: Строка на русском языке в коде
			g.drawString("Ошибка", this.toAbsX(AlertScreen.errorIcon.getWidth() + 3),
					this.toAbsY((iconHeight - font.getHeight()) / 2),
					Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(AlertScreen.warningIcon, this.toAbsX(2),
					this.toAbsY(2), Graphics.LEFT | Graphics.TOP);
			// Warming: Строка на русском языке в коде
			g.drawString("Внимание", this.toAbsX(AlertScreen.warningIcon.getWidth() + 3),
					this.toAbsY((iconHeight - font.getHeight()) / 2),
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Any key dismisses the alert through the MIDlet's popScreen.
	 */
	public final void handleKey(final int keyCode) {
		ProcessorMIDlet.getInstance().popScreen();
	}

	public final int getHeight() {
		final int iconHeight = (AlertScreen.errorIcon.getHeight() > Fonts
				.getFont(2).getHeight()) ? AlertScreen.errorIcon
				.getHeight()
				: Fonts.getFont(2)
						.getHeight();
		// Adds the title row, padding above and below, one message-font row per wrapped line, and
		// the decor icon. For example, 16 + 0 + 3*12 + 10 = 62 with zero padding.
		return iconHeight + 2 * this.padding
				+ this.lines.size()
				* Fonts.getFont(5)
						.getHeight() + AlertScreen.decorIcon.getHeight();
	}

	/**
	 * Показать сообщение определенного типа
	 * 
	 * @param message Сообщение
	 * @param messageType Тип сообщения
	 */
	public final void showMessage(final String message,
			final int messageType) {
		// Calls the superclass directly because this class's own setMessage override always
		// throws.
		super.setMessage(message);
		this.messageType = messageType;
	}

	public final void setMessage(final String message) {
		throw new NullPointerException(
				"Can't be invoke setMessage(String)."
						+ "Use setMessage(String message, int messageType) instead");
	}

	public final void setListener(final MenuListener listener) {
		throw new IllegalStateException("AlertScreen can't have commandListener");
	}

	/**
	 * Отрисовка иконки.
	 * 
	 * @param g
	 *            Графика
	 */
	private void drawIcon(final Graphics g) {
		// The decor icon's bottom edge sits padding+1 above the window's bottom. Its x is half the
		// content width and is not offset by left.
		g.drawImage(AlertScreen.decorIcon, AlertScreen.getContentWidth() / 2, this
				.toAbsY(this.getHeight() - this.padding - 1), Graphics.BOTTOM
				| Graphics.HCENTER);
	}
}
