/*
 * Text entry field with a caption above a framed input box, driven by keypad codes. In modes 0 and
 * 1 digit keys type letters from keyTable multi-tap style, cycling a key's letters when it repeats
 * within 800 ms; modes 2 and 3 insert the digit itself, and modes 1 and 3 display asterisks. Star
 * deletes before the cursor, pound switches case or, pressed twice quickly, the language, and
 * -3/-4 move the cursor. Each key ends with updateView, which keeps the cursor inside the visible
 * slice; caseMode, Language and keyTable are static and shared by every field.
 */
package ru.bravotra.processor.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;
import ru.bravotra.processor.property.T9Table;

/**
 * Поле ввода текста с заголовком
 */
public final class TextInputField extends FormItem {
	/** Режим ввода JTextField */ protected	static int caseMode = 0;
	private int maxLength;
	private final boolean disabled;
	private int inputMode;
	private String title;
	/**
	 * Holds the real text; cursor is the insertion index from 0 to its length.
	 */
	private StringBuffer buffer;
	/**
	 * viewStart and viewEnd bound the half-open range of characters drawn in the box.
	 */
	private int viewStart,
			viewEnd,
			cursor,
			backgroundColor;
	private long lastKeyTime;
	private boolean cursorVisible;
	/** Alpha table */ protected static String[] keyTable;
	/**
	 * cycleIndex is the position within the current key's letter string, lastKeyIndex the keyCodes
	 * index of the last letter key, lastKeyCode the previous raw key code.
	 */
	protected int cycleIndex = 0,
				  lastKeyIndex = 0,
				  lastKeyCode = 0;
	private String displayText;
	/** Язык ввода (0 или 1) */ protected static int Language = 0;
	/**
	 * Index in this array selects the keyTable entry; digits map to their own value and pound to
	 * 10.
	 */
	protected static final int[] keyCodes = {
			Canvas.KEY_NUM0,
			Canvas.KEY_NUM1,
			Canvas.KEY_NUM2,
			Canvas.KEY_NUM3,
			Canvas.KEY_NUM4,
			Canvas.KEY_NUM5,
			Canvas.KEY_NUM6,
			Canvas.KEY_NUM7,
			Canvas.KEY_NUM8,
			Canvas.KEY_NUM9,
			Canvas.KEY_POUND,
	};
	private static int lineGap = 1;
	static {
		// Read when the class loads, with "1" when no setting is stored.
		Language = Byte.parseByte( ProcessorMIDlet.getInstance().loadSetting("lang", "1"));
	}

	public TextInputField( String title, byte inputMode, int maxLength, boolean disabled ) {
		if ( title == null ) throw new NullPointerException("JTextField title is null");
		this.title = title;
		if ( maxLength <= 0 ) throw new IllegalArgumentException("JTextField has size=" + maxLength);
		this.maxLength = maxLength;
		this.inputMode = inputMode;
		buffer		 = new StringBuffer(maxLength);
		cursor		 = 0; viewStart = 0; viewEnd	= 0;
		displayText = null;
		this.disabled = disabled;
		// Always starts in lower case for the stored language, whatever caseMode is.
		if( Language == 0 )
			keyTable = T9Table.latinLower;
		else if( Language == 1 )
			keyTable = T9Table.cyrillicLower;
	}
    public final void paint( Graphics g ) {
    	cursorVisible = false;
		drawTitle(g);
		backgroundColor = Palette.getColor(27);
		drawFrame(g);
		drawText(g);
    }
    public final void paintFocused( Graphics g ) {
    	cursorVisible = true;
		drawTitle(g);
		backgroundColor = Palette.getColor(28);
		drawFrame(g);
		drawText(g);
    }
    public final boolean isFocusable() {	return true;	}
	public final void handleKey( int keyCode ) {
		int keyIndex = indexOfKey(keyCode);
		if ( disabled ) return;
		// After a pound press the next letter key clears the timer, so it starts a new character
		// instead of cycling.
		if( keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR &&
			( lastKeyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR ) )
				lastKeyTime = 0;
		// After star or a cursor move the timer clears and lastKeyIndex becomes -1, since those
		// codes are not in keyCodes, so the next digit starts a new letter.
		if( lastKeyCode == Canvas.KEY_STAR || lastKeyCode == -3 || lastKeyCode == -4 ){
			lastKeyTime = 0;
			lastKeyIndex = indexOfKey(lastKeyCode);
		}
		if ( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ) {	// Numeric key
			switch ( inputMode ) {
				case 0:
				case 1:
					if( keyIndex > -1 && buffer.length() < maxLength ) {
						if( lastKeyIndex == keyIndex ) {
							// Same key within 800 ms replaces the character before the cursor with
							// the next letter; a 4-letter string cycles 0, 1, 2, 3, 0.
							if( ( System.currentTimeMillis() - lastKeyTime ) < 800 ) {
								if( cycleIndex < ( keyTable[keyIndex].length() - 1 ) )
									cycleIndex++;
								else
									cycleIndex = 0;
								buffer.setCharAt(cursor-1, keyTable[keyIndex].charAt(cycleIndex));
							} else {
								// A slow repeat or a different key inserts the key's first letter
								// at the cursor and advances it.
								cycleIndex = 0;
								cursor++;
								buffer.insert(cursor-1, keyTable[keyIndex].charAt(cycleIndex));
							}
						} else {
							lastKeyIndex = keyIndex; cycleIndex = 0;
							cursor++;
							buffer.insert(cursor-1, keyTable[keyIndex].charAt(cycleIndex));
						}
					} else if( buffer.length() == maxLength && lastKeyIndex == keyIndex  &&
							   ( ( System.currentTimeMillis() - lastKeyTime ) < 800 ) ){
						if( cycleIndex < ( keyTable[keyIndex].length() - 1 ) )
							cycleIndex++;
						else
							cycleIndex = 0;
						buffer.setCharAt(cursor-1, keyTable[keyIndex].charAt(cycleIndex));
					}
					break;

				case 2:
				case 3:
			  		if ( buffer.length() < maxLength ) {
			  			// insert with an int adds its decimal form, here the single digit.
			  			buffer.insert( cursor, keyCode-Canvas.KEY_NUM0 ); cursor++;
			  		}
			  		break;
			}
		} else if( keyCode == Canvas.KEY_STAR ){
			if( buffer.length() > 0 && cursor > 0 ) {
				buffer.deleteCharAt(cursor - 1);
				cursor--;
			}
		} else if( keyCode == Canvas.KEY_POUND ) {
			// A second quick pound flips the language and flips case back, so the two presses
			// change only the language.
			if( ( System.currentTimeMillis() - lastKeyTime ) < 800 &&
					keyCode == lastKeyCode ) {
				Language = 1 - Language;
				caseMode = 1 - caseMode;
			} else {
				if( keyIndex != lastKeyIndex )
					caseMode = 1 - caseMode;
			}
			if( caseMode == 0 ) {
				if( Language == 0 )
					keyTable = T9Table.latinLower;
				else if( Language == 1 )
					keyTable = T9Table.cyrillicLower;
			} else if( caseMode == 1 ) {
				if( Language == 0 )
					keyTable = T9Table.latinUpper;
				else if( Language == 1 )
					keyTable = T9Table.cyrillicUpper;
			}
			// Saved on every pound press so the next class load starts in this language.
			ProcessorMIDlet.getInstance().saveSetting( "lang", String.valueOf(Language) );
		} else if( keyCode == -3 ) {	// влево
			if ( cursor > 0 ) cursor--;
		} else if( keyCode == -4 ) {	// вправо
			if ( cursor < buffer.length() ) cursor++;
		}
		// Runs before the timestamp is taken, so that time marks the end of key handling.
		updateView( Fonts.getFont(13) );
		lastKeyTime = System.currentTimeMillis();
		lastKeyCode = keyCode;
	}
	public final int getWidth() {
		// Room for maxLength "W" glyphs plus 2 px, capped to the canvas width less 6 px and
		// indent.
		int width = maxLength * Fonts.getFont(13).stringWidth("W") + 2;
		int windowWidth = ProcessorMIDlet.getInstance().getCanvasWidth() - 6 - indent;
		if( windowWidth > width )
			return width;
		else
			return windowWidth;
	}
	public final int getHeight() {	return 2 * Fonts.getFont(13).getHeight() + 3;	}
	public final String getText() {	return buffer.toString();	}
	/**
	 * Sets the shared case flag; keyTable is reselected only on the next pound key.
	 */
	public final void setInputMode( int mode ) {	caseMode = mode;	}
	public final void setText( String text ) {
		buffer.delete(0, buffer.length());
		if ( text != null ) buffer.append(text);
		// The cursor goes to the end, so updateView shows the tail of the text.
		cursor = buffer.length();
		viewEnd = cursor;
		viewStart = 0;
		displayText = null;
		updateView( Fonts.getFont(13) );
	}

 	/**
 	 * Returns ch repeated once per character of s, for the masked display.
 	 */
 	private static String repeat( String s, char ch ) {
 		StringBuffer buf = new StringBuffer();
 		for ( int i = 0,  len = s.length();  i < len;  i++ ) buf.append(ch);
 		return buf.toString();
 	}
 	private static int indexOfKey( int keyCode ) {
 		for ( int i = 0,  len = keyCodes.length;  i < len;  i++ )
 			if ( keyCodes[i] == keyCode ) return i;
 		return -1;
 	}
	private void drawText( Graphics g ) {
		int y = toScreenY(Fonts.getFont(12).getHeight() + lineGap + 1);
		g.setColor( Palette.getColor(26) );
		g.setFont( Fonts.getFont(13) );
		if( inputMode == 0 || inputMode == 2 )
			displayText = buffer.toString();
		else if( inputMode == 1 || inputMode == 3 )
			displayText = repeat( buffer.toString(), '*' );
		g.drawSubstring( displayText, viewStart, viewEnd-viewStart, toScreenX(1), y, Graphics.TOP | Graphics.LEFT );
		if ( cursorVisible ){
			g.setColor( Palette.getColor(25) );
			// Cursor x is the width of the text from viewStart to the cursor.
			int cursorX = toScreenX( 1 + Fonts.getFont(13).substringWidth( displayText, viewStart, cursor - viewStart ) );
			g.drawString( "|", cursorX, y, Graphics.TOP | Graphics.LEFT );
		}
	}
	private void drawFrame( Graphics g ) {
		// The box starts one line and a gap below the caption.
		int y = this.y + Fonts.getFont(13).getHeight() + lineGap + 1;
		g.drawRect( toScreenX(0), y, getWidth(), Fonts.getFont(13).getHeight()+2 );
		g.setColor( backgroundColor );
		g.fillRect( toScreenX(1), y + 1, getWidth()-1, Fonts.getFont(13).getHeight()+1 );
	}
	private void drawTitle( Graphics g ) {
		g.setFont( Fonts.getFont(12) );
		g.setColor( Palette.getColor(26) );
		g.drawString( title, toScreenX(0), toScreenY(0), Graphics.TOP | Graphics.LEFT );
	}
	private void updateView( Font font ) {
		String text = getText();
		// Leaves one "W" width spare so the cursor fits after the last visible character.
		int maxWidth = getWidth() - font.stringWidth("W");
		if ( cursor == buffer.length() ) {
			// Cursor at the end: start walks left until the slice reaches maxWidth, so the last
			// characters fill the box.
			int startIndex;  for ( startIndex = cursor;  startIndex > 0;  startIndex-- ) if ( font.substringWidth(text, startIndex, cursor-startIndex) >= maxWidth ) break;
			viewStart = startIndex;  viewEnd = cursor;  return;
		}
		int len = buffer.length();
		// Cursor left of the view: the character before it becomes the first visible and the end
		// is extended to fill the width.
		if ( ( cursor > 0 ) && ( cursor < (viewStart + 1) ) ) {
			viewStart = cursor - 1;
			int endIndex;  for ( endIndex = viewStart;  endIndex < len;  endIndex++ ) if ( font.substringWidth(text, viewStart, endIndex-viewStart) >= maxWidth ) break;
			viewEnd = endIndex;  return;
		}
		// Cursor past the view: the end snaps to the cursor and the start walks back.
		if ( cursor > (viewEnd - 1) ) {
			viewEnd = cursor;
			int startIndex;  for ( startIndex = viewEnd;  startIndex > 0;  startIndex-- ) if ( font.substringWidth(text, startIndex, cursor-startIndex) >= maxWidth ) break;
			viewStart = startIndex;  return;
		}
		int endIndex;
		// Otherwise viewStart stays and only the end is recomputed.
		for ( endIndex = viewStart;  endIndex < len;  endIndex++ )
			if ( font.substringWidth(text, viewStart, endIndex - viewStart) >= maxWidth ) break;
		viewEnd = endIndex;
	}

}
