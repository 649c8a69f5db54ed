/*
 * Full-screen GameCanvas that hosts one Screen at a time and keeps a stack of pushed screens.
 * pushScreen and showScreen make a screen current, give it this canvas for repaint requests, paint
 * it into the off-screen graphics, draw the header over it when it has a title and flush;
 * popScreen returns to the screen below. A timer calls reset on the current screen every second
 * while the stack is not empty. Key presses go to the current screen, except -6, which toggles its
 * menu; destroy stops the timer and drops the stack and graphics.
 */
package ru.bravotra.processor.ui;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import ru.bravotra.pager.ContactsController;
import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.property.Palette;

/**
 * Класс - аналог Display, добавлен для управления экранами.
 * Все экраны отображаются в {@link javax.microedition.lcdui.game.GameCanvas} (производный от Canvas).
 */
public final class ScreenCanvas extends GameCanvas {
	/** Стек для экранов */
	private static Stack screenStack;
	private Screen currentScreen;
	private Graphics graphics;
	private static Timer timer;

	public ScreenCanvas() {
		// false keeps key events delivered to keyPressed.
		super( false );
		setFullScreenMode( true );
		screenStack = new Stack();
		graphics = getGraphics();
		timer = new Timer();
		// First run after 1 s, then every second; a screen shown without pushScreen gets no resets
		// while the stack is empty.
		timer.schedule( new TimerTask() {
			public void run() {
				if ( screenStack.size() > 0 )
					if ( currentScreen != null )
						currentScreen.reset();
			}
		}, 1000, 1000);
	}

	public final void pushScreen( Screen screen ) {
		screenStack.push(screen);
		showScreen(screen);
	}
	public final void showScreen( Screen screen ) {
		if ( screen != null ) {
			currentScreen = screen;
			screen.setDisplay( this );
			if ( graphics != null ) {
				screen.paint( graphics );
				// Drawn after the screen so the header covers the top strip.
				if ( screen.getTitle() != null ) drawHeader( screen.getTitle() );
				flushGraphics();
			}
		}
	}
	public final void popScreen() {
		// Clears only below the header.
		clearBackground();
		if ( screenStack.size() > 0 )
			try {
				screenStack.pop();
				// peek throws EmptyStackException when the popped screen was the last one, and
				// that exits the application.
				currentScreen = (Screen) screenStack.peek();
				currentScreen.paint(graphics);
			} catch (EmptyStackException e) { ProcessorMIDlet.getInstance().exitApp(); }
		flushGraphics();
	}
	public final void refresh() {
		// BaseScreen.repaint ends here, so every repaint redraws the whole screen and header.
		showScreen(currentScreen);
	}
	public final void destroy() {
		timer.cancel();
		timer = null;
		currentScreen = null;
		screenStack.removeAllElements();
		screenStack = null;
		graphics = null;
	}
	protected final void keyPressed( int keyCode ) {
		// currentScreen must be set before any key arrives.
		if ( keyCode == -6 ) {
			currentScreen.hide();
			return;
		}
		currentScreen.handleKey(keyCode);
	}

	private void clearBackground() {
		int headerHeight = Images.getHeaderImage( getWidth() ).getHeight();
		graphics.setColor( Palette.getColor(0) );
		graphics.fillRect( 0, headerHeight, getWidth(), getHeight() - headerHeight );
	}
	private void drawHeader( String title ) {
		// The header image is tiled every 10 px; width/10+1 copies cover the width, so 240 px
		// needs 25.
		int times = getWidth() / 10 + 1;
		for ( int howMany = 0;  howMany < times;  howMany++ )
			graphics.drawImage( Images.getHeaderImage(getWidth()), 10 * howMany, 0, Graphics.LEFT | Graphics.TOP);
		int headerHeight = Images.getHeaderImage(getWidth()).getHeight();
		Font titleFont = Fonts.getFont(2);
		graphics.setFont( titleFont );
		graphics.setColor( Palette.getColor(1) );
		graphics.drawString( title, 4, (headerHeight - titleFont.getHeight())/2, Graphics.LEFT | Graphics.TOP);
		int offset = 0;
		String date = ProcessorUtil.currentTime();
		graphics.drawString( date, getWidth() - 2, (headerHeight - titleFont.getHeight())/2, Graphics.RIGHT | Graphics.TOP);
		// Icons are laid out leftwards from the clock; offset grows by 14 even without the network
		// icon, so the unread icon keeps its place.
		offset += titleFont.stringWidth(date) + 1;
		if( ProcessorMIDlet.isNetworkOpen() ) {
			graphics.drawImage( Images.getIcon( 18 ), getWidth() - 2 - offset, headerHeight/2, Graphics.VCENTER | Graphics.RIGHT );
		}
		offset += 14;
		if( ContactsController.getInstance().hasUnreadMessages() )
			graphics.drawImage( Images.getIcon( 0 ), getWidth() - 2 - offset, headerHeight/2, Graphics.VCENTER | Graphics.RIGHT );
	}

	static Screen getCurrentScreen( ScreenCanvas display ) {
		return display.currentScreen;
	}
}
