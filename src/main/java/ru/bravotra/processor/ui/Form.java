package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.bravotra.processor.property.Palette;

/**
 * Контейнер для множества компонентов пользовательского интерфейса.
 * Производит моанипуляции с этими компонентами.
 */
public final class Form extends BaseScreen {
	/** Пустой пункт меню, нужен для активации нажатия FIRE */
	public static final MenuItem EMPTY = new MenuItem("", null);

	/** Список элементов, которыми управляет контейнер */
	private Vector items = new Vector(10);

	/**
	 * This is -1 while no focusable item is held. The first focusable item appended takes the
	 * focus.
	 */
	private int focusIndex = -1;

	/** Текушая позиция скроллинга */
	private int scrollPos = 0;

	/** Максимально возможная прокрутка */
	private int maxScroll = 0;

	public Form(final String title) {
		super(title);
	}

	/**
	 * Добавление компонента на форму.
	 * 
	 * @param item
	 */
	public final void append(final FormItem item) {
		if (item == null)
			throw new NullPointerException("Can't append null JComponent");

		// append, clear and paint lock the same vector, so painting and list changes do not
		// interleave.
		synchronized (this.items) {
			this.items.addElement(item);
			if (this.focusIndex == -1 && item.isFocusable())
				this.focusIndex = this.items.indexOf(item);
			// The scroll range is counted in 20 px steps, e.g. 400 px of items in a 200 px area
			// gives 200 / 20 + 1 = 11 steps.
			this.maxScroll = ((this.itemsHeight() - contentHeight) / 20) + 1;
		}
	}

	/**
	 * Перерисовка содержимого контейнера
	 */
	public final void paint(final Graphics g) {
		synchronized (this.items) {
			this.drawBackground(g);
			// The scrollbar width must be settled before paintItems, which indents every item by
			// it.
			if (this.itemsHeight() > contentHeight) {
				this.scrollBarWidth = 3;
				this.paintScrollbar(g);
			} else
				this.scrollBarWidth = 0;
			this.paintItems(g);
			if (this.menuOpen)
				this.drawMenu(g);
			else
				this.drawArrow(g);
		}
	}

	public final void handleKey(final int keyCode) {
		// Only digit, star, pound, -3 and -4 reach the focused item. The checks below still run
		// for the same key.
		if (this.focusIndex != -1
				&& ((FormItem) this.items.elementAt(this.focusIndex))
						.isFocusable()
				&& ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
						|| keyCode == Canvas.KEY_POUND || keyCode == -3 || keyCode == -4))
			((FormItem) this.items.elementAt(this.focusIndex))
					.handleKey(keyCode);

		// These checks run before super.handleKey, so they see the menu state before the base
		// class handles the key.
		if (keyCode == -1 && this.menuOpen == false)
			this.scrollUp();
		else if (keyCode == -2 && this.menuOpen == false)
			this.scrollDown();
		else if (keyCode == -5 && !this.menuOpen && this.listener != null)
			this.listener.onItemSelected(EMPTY, this);

		super.handleKey(keyCode);
		this.repaint();
	}

	/**
	 * Получение элемента формы по индексу.
	 * @param index
	 */
	public final FormItem getItem(final int index) {
		if (this.items.size() <= 0)
			throw new IllegalStateException(
					"Add JComponents on Form before invoke this methods");
		if (index < 0 || index >= this.items.size())
			throw new IndexOutOfBoundsException(
					"This Form doesn't contain JComponent with such number");
		return (FormItem) this.items.elementAt(index);
	}

	/**
	 * Удаление всего содержимого формы
	 */
	public final void clear() {
		synchronized (this.items) {
			this.items.removeAllElements();
			this.focusIndex = -1;
			this.scrollPos = 0;
			this.maxScroll = 0;
			super.selectedIndex = 0;
		}
	}

	/**
	 * Закрытие меню формы слушателем, выбравшим пункт меню. BaseScreen.handleKey
	 * переключает menuOpen после возврата слушателя: меню, открытое при выборе
	 * пункта, закрывается этим переключением, а при выборе FIRE (EMPTY) меню
	 * уже закрыто и остается закрытым.
	 */
	public final void closeMenu() {
	}

	public final void scrollToEnd() {
		// A step may move the focus instead of scrolling, so the loop repeats until scrollPos
		// reaches maxScroll.
		if (this.itemsHeight() > contentHeight) {
			do {
				this.scrollDown();
			} while (Math.abs(this.scrollPos / 20) < this.maxScroll);
		}
	}

	/**
	 * Each item takes its height plus a 5 px gap. paintItems must add the same gap, or the scroll
	 * range stops matching the layout.
	 */
	private int itemsHeight() {
		int itemsHeight = 0;
		for (int i = 0; i < this.items.size(); i++)
			itemsHeight += ((FormItem) this.items.elementAt(i)).getHeight()
					+ 5;
		return itemsHeight;
	}

	private void paintScrollbar(final Graphics g) {
		final int itemsHeight = this.itemsHeight();

		g.setColor(Palette.getColor(29));
		this.maxScroll = ((itemsHeight - this.contentHeight) / 20) + 1;
		final int barX = Form.screenWidth
				- (this.scrollBarWidth + 1);
		final int barPos = Math.abs(this.scrollPos / 20);

		g.fillRect(barX, this.titleBarHeight,
				this.scrollBarWidth,
				this.contentHeight);
		g.setColor(Palette.getColor(30));
		// This is evaluated left to right. Content 200 and items 400 give 20000 / 400 = 50, then
		// 50 * 200 / 100 = 100 px.
		final int cursorHeight = (this.contentHeight * 100
				/ itemsHeight * this.contentHeight) / 100;
		// The free track is split across the steps, e.g. (200 - 100) / 11 = 9 px per step.
		final int cursorStep = (this.contentHeight - cursorHeight)
				/ this.maxScroll;
		g.fillRect(barX, this.titleBarHeight + cursorStep * barPos,
				this.scrollBarWidth, cursorHeight);
	}

	/**
	 * Отрисовка содержимого формы
	 * 
	 * @param g
	 *            SGraphics
	 */
	private void paintItems(final Graphics g) {
		int height = 0;
		for (int i = 0; i < this.items.size(); i++) {
			final FormItem item = (FormItem) this.items.elementAt(i);
			// Выравниваем компонент
			if (this.scrollBarWidth > 0)
				item.setIndent(this.scrollBarWidth + 2);
			else
				item.setIndent(0);
			Form.alignItem(item);
			// Every item gets its Y even when it is not drawn, because scrollUp and scrollDown
			// test that Y.
			item.setY(this.titleBarHeight + this.scrollPos + height);

			// Если компонент не вылазит за пределы экрана, перерисовываем его
			final int itemY = this.titleBarHeight
					+ this.scrollPos + height;
			if ((itemY > 0 && itemY < Form.screenHeight)
					|| (((itemY + item.getHeight()) > 0) && ((itemY + item
							.getHeight()) < Form.screenHeight))) {
				if (i == this.focusIndex)
					item.paintFocused(g);
				else
					item.paint(g);
			}
			height += item.getHeight() + 5;
		}
	}

	/**
	 * Поиск следующего элемента в контейнере, который
	 * поддеживает механизм обработки системы событий
	 * 
	 * @return
	 */
	private int findNextFocusable() {
		for (int i = this.focusIndex + 1; i < this.items.size(); i++)
			if (((FormItem) this.items.elementAt(i)).isFocusable())
				return i;
		return -1;
	}

	/**
	 * Поиск предыдущего элемента в контейнере, который поддеживает механизм
	 * обработки системы событий
	 * 
	 * @return index element is focusable
	 */
	private int findPrevFocusable() {
		for (int i = this.focusIndex - 1; i > -1; i--)
			if (((FormItem) this.items.elementAt(i)).isFocusable())
				return i;
		return -1;
	}

	/**
	 * Выравнивание компонента пользовательского интерфейса
	 * 
	 * @param item
	 */
	private static void alignItem(final FormItem item) {
		// 1 - по центру, 0 - по левому краю, 2 - по правому краю
		if (item.getAlign() == 1)
			item.setX((Form.screenWidth - item.getWidth()) / 2);
		else if (item.getAlign() == 0)
			item.setX(2);
		else if (item.getAlign() == 2)
			item.setX(Form.screenWidth - 2 - item.getWidth());
	}

	private void scrollDown() {
		if (this.focusIndex != -1)
				if(this.findNextFocusable() != -1)    {
				final FormItem item = (FormItem) this.items.elementAt(this
						.findNextFocusable());
				// Focus moves only to an item whose bottom edge is on screen. Otherwise the form
				// scrolls one step and the focus stays where it is.
				if (((item.getHeight() + item.getY()) <= 0)
						|| ((item.getHeight() + item.getY()) >= Form.screenHeight))
					this.scroll(1);
				else
					this.focusIndex = this.findNextFocusable();
			} else
				this.scroll(1);
		else
			this.scroll(1);
	}

	private void scrollUp() {
		if (this.focusIndex != -1)
				if (this.findPrevFocusable() != -1) {
				final FormItem item = (FormItem) this.items.elementAt(this
						.findPrevFocusable());
				if (((item.getHeight() + item.getY()) <= 0)
						|| ((item.getHeight() + item.getY()) >= Form.screenHeight))
					this.scroll(0);
				else
					this.focusIndex = this.findPrevFocusable();
			} else
				this.scroll(0);
		else
			this.scroll(0);
	}

	/**
	 * @param direction Направление
	 */
	private void scroll(final int direction) {
		// scrollPos is never positive and changes in steps of 20. Other directions do nothing.
		switch (direction) {
		case 0:
			if (this.scrollPos < 0)
				this.scrollPos += 20;
			break;
		case 1:
			if (Math.abs(this.scrollPos / 20) < this.maxScroll)
				this.scrollPos -= 20;
			break;
		default:
			break;
		}
	}

}
