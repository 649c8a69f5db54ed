/*
 * Base for screens that show wrapped text in a window placed by setLeft and setTop. setMessage
 * splits the message into lines that fit the content width. paintMessage draws those lines below a
 * title row whose height comes from font 2. Subclasses must create the lines vector before setting
 * a message.
 */
package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;

/**
 * Абстрактная форма с сообщением
 */

public abstract class MessageScreen extends BaseScreen {

	/**
	 * Отступ сообщения от границ
	 */
	protected int padding;

	/**
	 * Строки текста для отображения
	 */
	protected Vector lines;

	/**
	 * -1 means unset: toAbsX and toAbsY throw IllegalStateException until setLeft/setTop supply a
	 * value.
	 */
	private int left = -1;

	private int top = -1;

	public MessageScreen() {
		super(null);
	}

	public void setMessage(final String message) {
		if (message == null || message.length() <= 0)
			throw new NullPointerException(
					"AlertScreen can't display null message");
		// Old lines are dropped, so a new message replaces the text rather than extending it.
		if (this.lines.size() > 0)
			this.lines.removeAllElements();

		// The wrap width leaves padding on both sides. For example, a 240px canvas gives content
		// 236, and padding 4 leaves 228.
		final int width = MessageScreen.getContentWidth() - 2 * this.padding;

		ProcessorUtil.wrapText(message, Fonts
				.getFont(5), width,
				this.lines);
		lines.trimToSize();
	}

	/**
	 * Получение ширины участка для контента
	 * 
	 * @return
	 */
	public static int getContentWidth() {
		return ProcessorMIDlet.getInstance().getCanvasWidth() - 2 * 2;
	}

	public final void setLeft(final int left) {
		this.left = left;
	}

	public final void setTop(final int top) {
		this.top = top;
	}

	protected final int toAbsX(final int x) {
		if (this.left != -1)
			return this.left + x;
		throw new IllegalStateException(
				"Set window left top coordinates before");
	}

	protected final int toAbsY(final int y) {
		if (this.top != -1)
			return this.top + y;
		throw new IllegalStateException(
				"Set window left top coordinates before");
	}

	/**
	 * Отрисовка сообщения
	 * 
	 * @param g
	 */
	protected final void paintMessage(final Graphics g) {
		final Font font = Fonts
				.getFont(5);
		g.setColor(Palette.getColor(9));
		g.setFont(font);
		// Line i sits i font rows below the title row, plus one pixel.
		for (int i = 0; i < this.lines.size(); i++) {
			g
					.drawString(
							(String) this.lines.elementAt(i),
							this.toAbsX(1),
							this.toAbsY(i
									* font.getHeight()
									+ Fonts
											.getFont(
													2)
											.getHeight() + 1),
							Graphics.LEFT | Graphics.TOP);
		}
	}
}
