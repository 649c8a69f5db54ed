/*
 * A scrollable list screen: entries with an optional icon and text are kept in a Vector, and paint
 * draws only visibleCount rows starting at scrollOffset, a scroll bar when entries overflow, and
 * the inherited menu or arrow. With the menu closed, up and down move selected and shift
 * scrollOffset to keep it in view, and fire reports selectCommand to the listener; every key then
 * goes to BaseScreen for menu handling, followed by a repaint. paint, setSelected, addItem and
 * clear synchronise on the entries vector so list changes from another thread do not race with
 * painting.
 */
package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;

public final class ListScreen extends BaseScreen {
	/** Пункт, передаваемый слушателю при выборе записи */
	public static final MenuItem selectCommand = new MenuItem( "Select", null );
	protected int selected;
	protected Vector entries;
	/**
	 * Index of the entry shown in the first visible row.
	 */
	private int scrollOffset = 0;
	/** Количество строк, вмещающихся в экран */
	private int visibleCount;
	/**
	 * Based on the shared scrollBarWidth at construction time, which is 0 or 3 depending on the
	 * last painted list.
	 */
	private final int contentWidth;

	/**
	 * Конструктор. Принимает аргументы - название экрана
	 * @param title - Название экрана
	 */
	public ListScreen( String title ) {
		super( title );
		entries = new Vector( 10 );
		selected = 0;
		visibleCount = 0;
		contentWidth = screenWidth - 4 - scrollBarWidth;
	}

	public final void paint( Graphics g ) {
		synchronized ( entries ) {
			drawBackground( g );
			drawEntries( g );
			// Sets the shared width to 3 before drawScrollBar uses it, or back to 0 when
			// everything fits.
			if ( entries.size() > visibleCount ) {
				scrollBarWidth = 3;
				drawScrollBar( g );
			} else
				scrollBarWidth = 0;
			if ( menuOpen )
                drawMenu( g );
            else
                drawArrow( g );
		}
	}
	/** Возвращает индекс выделенной записи в списке */
	public final int getSelected() {	return selected;	}
	/**
	 * Выделяет запись списка по индексу
	 * @param num - Номер записи в списке
	 */
	public final void setSelected( int num ) {
		synchronized ( entries ) {
			if ( num > -1 && num < entries.size() ) {
				selected = num;
				// A selection below the window scrolls it to the top row, or near the end shows
				// the last page; 20 entries, 8 visible, selecting 15 gives 20-15=5 < 8, so
				// scrollOffset becomes 12 and rows 12 to 19 show.
				if ( ( selected - scrollOffset ) >= visibleCount )
					scrollOffset = ( ( entries.size() - selected ) >= visibleCount ) ? selected : entries.size() - visibleCount;
			} else {
				throw new IllegalArgumentException( "Can't select num=" + num );
			}
		}
	}
	/**
	 * Добавляет элемент {name} в список.
	 */
	public final void addItem( Image icon, String name ) {
		if ( ( icon != null ) || ( name != null ) ) synchronized ( entries ) {
			ListEntry entry = new ListEntry( icon, name );
			entries.addElement( entry );
			// Fixed from the first entry's row height only; 280 px of content and 20 px rows give
			// 14 rows.
			if ( visibleCount == 0 ) visibleCount = contentHeight / entry.getRowHeight();
		}
		else throw new NullPointerException( "Can't append null item in JListScreen" );
	}
	/**
	 * Удаляет пункты списка
	 */
	public final void clear() {
		synchronized (entries) {
			entries.removeAllElements();
			selected = 0;
			scrollOffset = 0;
		}
	}
	public final void handleKey( int keyCode ){
		if ( ( keyCode == -1 ) && !menuOpen ) {
			if ( selected > 0 ) {
				selected--;
				// Scrolls up once the selection comes within one row of the top: offset 5 and
				// selection 7 to 6 gives 6-5=1, so offset becomes 4 and one row stays visible
				// above it.
				if ( ( scrollOffset > 0 ) && ( ( selected - scrollOffset ) <= 1 ) )
					scrollOffset--;
			}
		} else if ( ( keyCode == -2 ) && !menuOpen ) {
			if ( entries.size() > 0 && selected < entries.size() - 1 ) {
				selected++;
				// Scrolls down by one once the selection passes the last visible row.
				if ( ( selected - scrollOffset ) >= visibleCount )
					scrollOffset++;
			}
		} else if ( keyCode == -5 && !menuOpen
                && listener != null )
			listener.onItemSelected(selectCommand, this);
		// Both list branches require the menu closed and BaseScreen requires it open, so a key
		// moves either the list or the menu, never both.
		super.handleKey(keyCode);
		repaint();
	}
	private void drawScrollBar( Graphics g ) {
        g.setColor( Palette.getColor(29) );
        int trimLeft = screenWidth - ( scrollBarWidth + 1 );
        g.fillRect( trimLeft, titleBarHeight/*top*/, scrollBarWidth, contentHeight/*heigth*/ );
        g.setColor( Palette.getColor(30));
        // Thumb length is the visible fraction in whole percent of the track; 8 of 20 entries and
        // 280 px give 40% and 112 px.
        int vertical = ( ( visibleCount * 100 / entries.size() ) * contentHeight ) / 100;
        // The remaining 168 px over 12 hidden positions gives 14 px per scroll step; paint calls
        // this only when entries exceed visibleCount, so the divisor is positive.
        int perVisibleCount = ( contentHeight - vertical ) / ( entries.size() - visibleCount );
        g.fillRect(trimLeft, titleBarHeight + perVisibleCount * scrollOffset, scrollBarWidth, vertical);
    }
    private void drawEntries( Graphics g ) {
        for ( int i = scrollOffset; ( i < entries.size() )&&( ( i - scrollOffset ) < visibleCount ); i++ ) {
            Image icon = ( (ListEntry) entries.elementAt(i) ).getImage();
            String name = ( (ListEntry) entries.elementAt(i) ).getText();
            int leftOffset = 2;
            int rowHeight = ((ListEntry) entries.elementAt(i)).getRowHeight();
            int fontHeight = ((ListEntry) entries.elementAt(i)).getFontHeight();
            int verticalOffset = titleBarHeight + ( i-scrollOffset )*rowHeight;
            // The selected row gets a filled highlight and font 9; other rows use font 8, which
            // also set the row height.
            if( i == selected ){
            	g.setColor( Palette.getColor(24) );
            	g.fillRect( leftOffset, verticalOffset, contentWidth, rowHeight );
            	g.setColor( Palette.getColor(23) );
            	g.setFont( Fonts.getFont(9) );
            } else {
            	g.setColor( Palette.getColor(22) );
            	g.setFont( Fonts.getFont(8) );
            }
            if ( icon != null ) {
                // Icon and text are each centred vertically in the row.
                g.drawImage( icon, leftOffset, verticalOffset - ( icon.getHeight()/2 ) + rowHeight/2, Graphics.LEFT | Graphics.TOP );
                leftOffset = leftOffset + icon.getWidth() + 2;
            }
            if ( name != null && name.length() > 0 ) {
                g.drawString( name, leftOffset, verticalOffset + rowHeight / 2 - fontHeight/2, Graphics.LEFT | Graphics.TOP );
            }
        }
    }

    /** Класс, используемый для добавления записи в список */
    private static final class ListEntry {
        private Image image;
        private String text;
        private int fontHeight;
        private int rowHeight;

        /**
         * Конструктор записи
         * @param image - Иконка
         * @param text - Текст
         */
        ListEntry( Image image, String text ) {
            this.image = image;
            this.text = text;
            fontHeight = Fonts.getFont(8).getHeight();
            // Row height is the larger of the icon height and the font 8 height.
            if ( image != null ) rowHeight = ( image.getHeight() > fontHeight ) ? image.getHeight() : fontHeight;
            else rowHeight = fontHeight;
        }

        Image getImage() {		return image;	}
        String getText() {		return text;	}
        int getFontHeight() {	return fontHeight;		}
        int getRowHeight() {	return rowHeight;		}

    }

}
