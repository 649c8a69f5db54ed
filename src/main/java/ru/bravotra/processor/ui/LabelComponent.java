/*
 * Draws a non-focusable block with an optional icon, a wrapped title and wrapped body text on a
 * rounded background with a border. The constructor wraps both texts once with
 * ProcessorUtil.wrapText against getWidth, so the stored lines match the canvas width and indent
 * at that moment; setBodyText rewraps only the body. getHeight sums line counts times font
 * heights, and paint places the title to the right of the icon and starts the body below the lower
 * of the icon and the title.
 */
package ru.bravotra.processor.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.bravotra.processor.ProcessorMIDlet;
import ru.bravotra.processor.ProcessorUtil;
import ru.bravotra.processor.property.Fonts;
import ru.bravotra.processor.property.Palette;

/**
 * Информационная надпись с иконкой, заголовком и текстом.
 */
public final class LabelComponent extends FormItem{
	/** Внутренний отступ */
	private int padding = 0;
	private Image icon;
	private Vector titleLines, bodyLines;

	public LabelComponent( Image icon, String title, String body ) {
		this.icon = icon;
		// icon must be assigned before wrapTitle, which subtracts its width.
		wrapTitle(title);
		wrapBody(body);
	}

	public final boolean isFocusable() {	return false;	}
	/**
	 * Canvas width minus 6 px, twice the padding and the inherited indent.
	 */
	public final int getWidth() {	return ProcessorMIDlet.getInstance().getCanvasWidth() - 2 * padding - 6 - indent;	}
	/**
	 * Title lines times font 0 height plus body lines times font 1 height, plus 1; one 14 px title
	 * line and two 12 px body lines give 39.
	 */
	public final int getHeight() {
		int height = 0;
		if( titleLines!= null && titleLines.size() > 0 )
			height += titleLines.size() * Fonts.getFont(0).getHeight();
		if( bodyLines != null && bodyLines.size() > 0 )
			height += bodyLines.size() * Fonts.getFont(1).getHeight();
		return height + 1;
	}
	public final void paint( Graphics g ) {
		drawBackground( g );
		drawBorder( g );
		int x = toScreenX(padding), y = toScreenY(padding);
		if ( icon != null ) {
			g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
			// x moves past the icon so title lines sit beside it; y moves below it for the body.
			x += icon.getWidth();
			y += icon.getHeight();
		}
		if( titleLines!= null && titleLines.size() > 0 ) {
			g.setColor( Palette.getColor(21) );
			g.setFont( Fonts.getFont(0) );
			for ( int i = 0; i < titleLines.size(); ++i )
				g.drawString( (String) titleLines.elementAt(i), x, toScreenY(padding + i * Fonts.getFont(0).getHeight()), Graphics.LEFT | Graphics.TOP );
			// The body starts at the larger of the icon bottom and the title bottom.
			if( toScreenY(titleLines.size() * Fonts.getFont(0).getHeight() + padding) > y )
				y = toScreenY(titleLines.size() * Fonts.getFont(0).getHeight() + padding);
		}
		if( bodyLines != null && bodyLines.size() > 0 ) {
			g.setColor( Palette.getColor(20) );
			g.setFont( Fonts.getFont(1) );
			for ( int i = 0; i < bodyLines.size(); ++i )
				g.drawString( (String) bodyLines.elementAt(i), toScreenX(padding), y + i * Fonts.getFont(1).getHeight(), Graphics.LEFT | Graphics.TOP );
		}
	}
	public final void paintFocused( Graphics g ) {
		// isFocusable returns false, so callers are expected never to request a focused paint.
		throw new IllegalStateException("JLabelComponent cant't be highlited");
	}
	public final void setBodyText( String text ) {
		bodyLines.removeAllElements();
		wrapBody( text );
	}
	private void drawBorder( Graphics g ) {
		g.setColor( Palette.getColor(18) );
		// Inset one pixel from the rounded background.
		g.drawRect( toScreenX(1), toScreenY(1), (getWidth()-padding), (getHeight()-padding) );
	}
	private void drawBackground( Graphics g ) {
		g.setColor( Palette.getColor(19) );
		g.fillRoundRect( toScreenX(0), toScreenY(0), getWidth(), getHeight(), 5, 5 );
	}
	private void wrapBody( String body ) {
		int wrapWidth = getWidth() - (2 * padding);
		bodyLines = new Vector();
		ProcessorUtil.wrapText( body, Fonts.getFont(1), wrapWidth, bodyLines );
		bodyLines.trimToSize();
	}
	private void wrapTitle(String title) {
		int wrapWidth = getWidth() - (2 * padding);
		// The title is drawn beside the icon, so it wraps in the remaining width.
		if( icon != null )
			wrapWidth -= icon.getWidth();
		titleLines = new Vector(1);
		ProcessorUtil.wrapText(title, Fonts.getFont(0), wrapWidth, titleLines);
		titleLines.trimToSize();
	}

}
