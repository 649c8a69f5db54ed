/*
 * Shared base for full-canvas screens: a title bar whose height comes from the header image when a
 * title is set, a pop-up menu of MenuItem entries drawn above the bottom edge, and an arrow hint
 * shown when the menu is closed. Subclasses paint their own content and call drawBackground,
 * drawMenu or drawArrow. Keys -1, -2 and -5 move and confirm the menu highlight only while
 * menuOpen is true. Repaint requests go through the ScreenCanvas passed to setDisplay, so
 * setDisplay must run before repaint, hide or reset.
 */
package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.property.Palette;

/**
 * Суперкласс для всех экранов
 */
abstract class BaseScreen implements Screen {
	/** Список пунктов меню */
	private Vector menuItems;
	/**
	 * Index of the highlighted menu entry; only meaningful while the menu is open.
	 */
	protected byte selectedIndex;
	protected boolean menuOpen;
	protected MenuListener listener;
	protected ScreenCanvas display;
 	/** Надпись в заголовке формы */
	protected String title;
	/** Высота заголовка, 0 если заголовка нет */
	protected final int titleBarHeight;
	/** Ширина подложки для скроллбара, 0 если нет скроллбара */
	protected static int scrollBarWidth = 0;
	/**
	 * Read once when the class is initialised, so the MIDlet instance and its canvas size must
	 * exist before any screen is built.
	 */
	protected static final int screenWidth = ProcessorMIDlet.getInstance().getCanvasWidth(),
			screenHeight = ProcessorMIDlet.getInstance().getCanvasHeight();
	protected final int contentHeight;

	public BaseScreen( String title ) {
		this.title = title;
		menuItems = new Vector(10);
		selectedIndex = 0;
		menuOpen = false;
		
		int headerHeight = Images.getHeaderImage(screenWidth).getHeight();
		// A null or empty title gives 0, so the content area spans the whole screen height, as
		// SplashScreen uses.
		titleBarHeight = ( title != null && title.length() > 0 ) ? headerHeight : 0;
		contentHeight = screenHeight - titleBarHeight;
	}

	public final String getTitle() {	return title;	}
	// Overriding method
	public void handleKey( int keyCode ){
		// Up with the menu open moves the highlight up and wraps from the first entry to the last;
		// with 3 items, index 0 becomes 2.
		if ( ( keyCode == -1 ) && menuOpen ) {
			if ( selectedIndex > 0 ) {
				selectedIndex--;
				return;
			} else if( selectedIndex==0 ) {
				selectedIndex = (byte) (menuItems.size() - 1);
				return;
			}
		} else if ( ( keyCode == -2 ) && menuOpen ) {
			// Down wraps from the last entry back to 0.
			if ( selectedIndex < menuItems.size() - 1 ) {
				selectedIndex++;
				return;
			} else if( selectedIndex==menuItems.size()-1 ) {
				selectedIndex = 0;
				return;
			}
		} else if ( ( keyCode == -5 ) && menuOpen ) {
			// Fire reports the highlighted item to the listener, if one is set, then closes the
			// menu.
			if ( listener != null )	listener.onItemSelected( (MenuItem) menuItems.elementAt(selectedIndex), this );
			menuOpen = !menuOpen;
		}
	}
	public abstract void paint(Graphics g);

	public final void addItem( MenuItem item ) {
		if ( item != null ) menuItems.addElement( item );
		else throw new NullPointerException();
	}
	public final void setDisplay( ScreenCanvas display ) {
        this.display = display;
    }
	public void hide() {
	    // Toggles rather than only closing; ScreenCanvas calls this on key -6, so the same key
	    // opens and closes the menu.
	    menuOpen = !menuOpen;
        repaint();
	}
	public void setListener( MenuListener listener ) {
		this.listener = listener;
	}
	/** Запрос перерисовки */
	public final void repaint() {
		// display is null until setDisplay has run.
		display.refresh();
	}
	/** Обновление экрана */
	public void reset() {
		// Called by the ScreenCanvas timer once a second; subclasses override it to animate.
		repaint();
	}

	/** Рисование нижней подложки экрана */
	protected void drawBackground( Graphics g ) {
		g.setColor( Palette.getColor(0) );
		g.fillRoundRect( 0, titleBarHeight , screenWidth, screenHeight, 5, 5 );
	}
	/** Рисование основного меню */
	protected final void drawMenu( Graphics g ) {
		if( menuItems.size() > 0 ) {
			Font item = Fonts.getFont(10),
					selected = Fonts.getFont(4);
			// Panel height is item count times the normal font height; with 3 items of 16 px on a
			// 320 px screen the panel spans y 268 to 318 and text starts at 268.
			int menuHeight = menuItems.size() * item.getHeight();
			g.setColor( Palette.getColor(2) );
			g.fillRect( 2, (screenHeight - menuHeight) - 4, screenWidth - 4, menuHeight + 2 );
			int pointerX = 8,
					pointerY = screenHeight - 4 - menuHeight;
			for ( int i = 0; i < menuItems.size(); i++ ) {
				if( selectedIndex == i ) {
					// Рисуем подложку
					g.setFont( selected );
					g.setColor( Palette.getColor(4) );
					g.fillRect( 2, pointerY, screenWidth - 4, item.getHeight() );
					g.setColor( Palette.getColor(5) );
					g.drawString( ((MenuItem)menuItems.elementAt(i)).getLabel(), pointerX, pointerY, Graphics.TOP | Graphics.LEFT );
				} else {
					g.setColor( Palette.getColor(6) );
					g.setFont( item );
					g.drawString( ((MenuItem)menuItems.elementAt(i)).getLabel(), pointerX, pointerY, Graphics.TOP | Graphics.LEFT );
				}
				// Rows advance by the normal font height whichever font drew the row.
				pointerY += item.getHeight();
			}
		}
	}
	/** Рисование стрелки для открытия меню */
	protected static void drawArrow( Graphics g ) {
		// A 6 by 5 px block at the bottom-left corner with a downward triangle drawn over it.
		int x1 = 5;
		int y1 = screenHeight - 7,
			x2 = x1 + 6,
			y2 = y1,
			x3 = x2 - 3,
			y3 = screenHeight - 2;
		g.setColor( Palette.getColor( 8 ) );
		g.fillRect( x1, y1, x2-x1, y3-y1 );
		g.setColor( Palette.getColor( 7 ) );
		g.fillTriangle( x1, y1, x2, y2, x3, y3 );
	}
}
