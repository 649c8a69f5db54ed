/*
 * A screen that shows one image-and-caption entry at a time, centred on the screen. Key codes -1
 * and -2 step the selection backward and forward with wraparound and ask the display to refresh.
 * Key code -5 passes SELECT_COMMAND to the listener, which can then read getSelectedIndex. paint
 * needs at least one added item.
 */
package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;

/**
 * Страница выбора с использованием изображений
 */
public final class SelectList extends BaseScreen {
	public static final MenuItem SELECT_COMMAND =
		new MenuItem("Select", null);

	private Vector items;

	private byte selected = 0;

	public SelectList(final String title) {
		super(title);
		this.items = new Vector(10);
	}

	public final void handleKey(final int keyCode) {
		if (keyCode == -1) {
			// Stepping back from 0 wraps to the last item; for example, with four items, 0 becomes
			// 3.
			if (this.selected > 0)
				this.selected--;
			else if (this.selected == 0)
				this.selected = (byte) (this.items.size() - 1);
			this.display.refresh();
		} else if (keyCode == -2) {
			// Stepping forward from the last item wraps back to 0.
			if (this.selected < this.items.size() - 1)
				this.selected++;
			else if (this.selected == this.items.size() - 1)
				this.selected = 0;
			this.display.refresh();
		} else if (keyCode == -5 && this.listener != null)
			this.listener.onItemSelected(SELECT_COMMAND, this);
	}

	public final void paint(final Graphics g) {
		this.drawBackground(g);
		final SelectList.Item item = (SelectList.Item) this.items
				.elementAt(this.selected);
		// Необходимо ли учитывать смещение titlebar-а от наружной обочины?
		final int centerX = SelectList.screenWidth / 2;
		final int centerY = SelectList.screenHeight / 2;

		g.drawImage(item.getImage(), centerX, centerY, Graphics.VCENTER
				| Graphics.HCENTER);
		// Warming: Надо переносить в файл настроек вместе с глобальными
		// константами (цвет для текста)
		g.setColor(Palette.getColor(31));
		g.setFont(Fonts.getFont(10));
		// Because the image is centred on centerY, the caption starts 10px below the image's
		// bottom edge. For example, centerY 160 and a 40px image put the text at 190.
		g.drawString(item.getText(), centerX, centerY + 10 + item.getImage().getHeight() / 2, Graphics.HCENTER|Graphics.TOP);
	}

	public final void addItem(final Image image, final String text, final String command) {
		// Null or empty captions are rejected with NullPointerException.
		if (text == null || text.length() <= 0)
			throw new NullPointerException();
		this.items.addElement(new SelectList.Item(image, text));
	}

	public final int getSelectedIndex() {
		return this.selected;
	}

	private static final class Item {
		private final Image image;

		private final String text;

		Item(final Image image, final String text) {
			this.image = image;
			this.text = text;
		}

		public final Image getImage() {
			return this.image;
		}

		public final String getText() {
			return this.text;
		}
	}
}
