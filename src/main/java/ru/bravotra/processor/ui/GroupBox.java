/*
 * A form item that cycles through a fixed list of strings. Key codes -4 and -3 step the selection
 * with wraparound. Every change recomputes itemWidth, the width of the value box sized to the
 * current string. paint draws a rounded background, the label row and the value between two
 * arrows. paintFocused uses another colour and also frames the value.
 */
package ru.bravotra.processor.ui;

import javax.microedition.lcdui.Graphics;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;

/**
 * Компонент, позволяющий пользователю выбрать значение из заданного списка
 * (non-javadoc).
 */
public final class GroupBox extends FormItem {

	private final String label;

	private final String[] items;

	/**
	 * Always a valid index into items: the constructor and setSelectedIndex reject any other
	 * value, and handleKey wraps.
	 */
	private int selected;

	/**
	 * Ширина выбранного значения
	 */
	private int itemWidth;

	public GroupBox(final String label, final String[] items,
			final int selected) {
		if (label == null || items == null)
			throw new NullPointerException("null parameters in group box");
		this.label = label;
		this.items = items;
		// An empty items array is rejected here too, since no index satisfies the range check.
		if (selected >= 0 && selected < items.length)
			this.selected = selected;
		else
			throw new IllegalArgumentException(
					"selectedIndex is out of bouds in group box");
		// Seven pixels on each side of the text leave room for the arrows; for example, a 20px
		// string gives 34.
		this.itemWidth = 2 * 7 + Fonts.getFont(7)
				.stringWidth(items[selected]);
	}

	public final int getWidth() {
		// Fills the canvas minus 3px margins on both sides and the indent the form sets while its
		// scrollbar shows.
		return ProcessorMIDlet.getInstance().getCanvasWidth() - 3 * 2
				- this.indent;
	}

	public final int getHeight() {
		return Fonts.getFont(7).getHeight() + 2
				+ Fonts.getFont(6).getHeight();
	}

	public final void paint(final Graphics g) {
		// ROUND_COLOR
		g.setColor(Palette.getColor(14));
		g.fillRoundRect(this.toScreenX(0), this.toScreenY(0), this.getWidth(),
				this.getHeight(), 5, 5);
		this.drawLabel(g);
		this.drawValue(g);

	}

	public final void paintFocused(final Graphics g) {
		// ROUND_ACTIVE_COLOR
		g.setColor(Palette.getColor(15));
		g.fillRoundRect(this.toScreenX(0), this.toScreenY(0), this.getWidth(),
				this.getHeight(), 5, 5);
		this.drawLabel(g);
		this.drawFocusFrame(g);
		this.drawValue(g);
	}

	public final boolean isFocusable() {
		return true;
	}

	public final int getSelectedIndex() {
		return this.selected;
	}

	public final void setSelectedIndex(final int selectedIndex) {
		if (selectedIndex >= 0 && selectedIndex < this.items.length)
			this.selected = selectedIndex;
		else
			throw new IllegalArgumentException("Num in Choice is out of boundary");
		this.itemWidth = 2 * 7 + Fonts.getFont(7)
				.stringWidth(items[this.selected]);
	}

	public final void handleKey(final int keyCode) {
		switch (keyCode) {
		// -4 moves forward and -3 moves backward, wrapping at the ends. For example, with three
		// items, 2 goes to 0 and 0 goes to 2.
		case -4:
			if (this.selected < this.items.length - 1)
				this.selected++;
			else
				this.selected = 0;
			break;
		case -3:
			if (this.selected > 0)
				this.selected--;
			else
				this.selected = this.items.length - 1;
			break;
		default:
			break;
		}
		// Recomputed after every key, ignored ones included, so the frame and the right arrow
		// follow the shown string.
		this.itemWidth = 2 * 7 + Fonts.getFont(7)
				.stringWidth(items[this.selected]);
	}

	private void drawLabel(final Graphics g) {
		// Blank or whitespace-only labels draw nothing, yet getHeight still reserves the label
		// row.
		if (!"".equals(this.label.trim())) {
			// ROUND_TEXT_COLOR
			g.setColor(Palette.getColor(16));
			g.setFont(Fonts.getFont(6));
			g.drawString(this.label, this.toScreenX(2), this.toScreenY(0),
					Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawValue(final Graphics g) {
		// ROUND_CONTENT_COLOR;
		g.setColor(Palette.getColor(17));
		g.setFont(Fonts.getFont(7));
		final int itemY = this.toScreenY(0)
				+ Fonts.getFont(6).getHeight() + 1;

		GroupBox.drawArrow(g, this.toScreenX(4), itemY
				+ Fonts.getFont(7).getHeight() / 2, 0);
		// ROUND_CONTENT_COLOR;
		g.setColor(Palette.getColor(17));
		g.drawString(this.items[this.selected], this.toScreenX(8), itemY,
				Graphics.LEFT | Graphics.TOP);
		// The right arrow sits 4px inside the value box's right edge, mirroring the left arrow at
		// 4.
		GroupBox.drawArrow(g, this.toScreenX(this.itemWidth - 4), itemY
				+ Fonts.getFont(7).getHeight() / 2, 1);
	}

	private void drawFocusFrame(final Graphics g) {
		// ROUND_ACTIVE_COLOR
		g.setColor(Palette.getColor(15));
		final int itemY = this.toScreenY(0)
				+ Fonts.getFont(6).getHeight();
		g.drawRoundRect(this.toScreenX(0), itemY, this.itemWidth,
				Fonts.getFont(7).getHeight(), 5, 5);
	}

	private static void drawArrow(final Graphics g, final int x, final int y,
			final int direction) {

		final int topY = y - Fonts.getFont(7).getHeight() / 4;
		final int bottomY = y + Fonts.getFont(7).getHeight()
				/ 4;
		int sideX = 0;
		// 0 - стрелка влево, иначе вправо
		if (direction == 0) {
			sideX = x - 4;
		} else {
			sideX = x + 4;
		}
		// additional element
		g.setColor(Palette.getColor(4));
		// The tip lies 4px outward from x. The base is a vertical edge at x spanning a quarter of
		// the font height above and below y.
		g.fillTriangle(sideX, y, x, bottomY, x, topY);
	}
}
