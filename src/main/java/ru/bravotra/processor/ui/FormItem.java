/*
 * Base for items a Form lays out. Before each paint the form sets indent, x and y, then calls
 * paint or paintFocused. Subclasses report their size and whether they take focus, and draw
 * relative to the assigned position.
 */
package ru.bravotra.processor.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Абстрактный компонент пользовательского интерфейса, расположенный
 * в контейнере
 */

abstract class FormItem {

	/** Координаты расположения item-а */
	// Поумолчанию равняются несуществующим значениям координат
	protected int x = -1, y = -1;

	/** Выравнивание */
	protected int align;

	/** Отступ */
	public int indent;

	public final void setIndent(final int indent) {
		this.indent = indent;
	}

	public final void setX(final int x) {
		this.x = x;
	}

	public final void setY(final int y) {
		this.y = y;
	}

	public final int getY() {
		return this.y;
	}

	public final void setAlign(final int align) {
		this.align = align;
	}

	public final int getAlign() {
		return this.align;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public void handleKey(final int keyCode) {
	}

	public abstract void paint(final Graphics g);

	public abstract void paintFocused(final Graphics g);

	public abstract boolean isFocusable();

	/**
	 * Turns an offset inside the item into a screen coordinate; for example, x 10 and offset 4
	 * give 14.
	 */
	protected final int toScreenX(final int x) {
		return this.x + x;
	}

	protected final int toScreenY(final int y) {
		return this.y + y;
	}
}
