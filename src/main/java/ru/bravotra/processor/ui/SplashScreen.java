/*
 * Title-less splash screen that fills the background, centres the logo and draws ten squares
 * beneath it, one filled to mark the current step. reset, driven by the canvas timer, moves that
 * step from 0 to 9 and back to 0, then repaints, animating the progress row.
 */
package ru.bravotra.processor.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.bravotra.processor.property.Images;
import ru.bravotra.processor.property.Palette;

public final class SplashScreen extends BaseScreen {
	private Image logo;
	private int dot;

	public SplashScreen() {
		super(null);
		dot = 0; logo = Images.getSplashImage(screenWidth);
	}

	public final void paint( Graphics g ) {
		g.setColor( Palette.getColor(0) );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		g.drawImage( logo, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER );
		drawDots( g );
	}
	private void drawDots( Graphics g ) {
		int totalDots = 10,
				width = logo.getWidth() / totalDots - 3;
		int y = screenHeight / 2 + logo.getHeight(),
				x = screenWidth / 2 - logo.getWidth() / 2;
		g.setColor( Palette.getColor(36) );
		for( int i = 0; i < totalDots; ++i ) {
			if( i == dot )
				g.fillRect( x + i * (width+3), y, width+1, width+1);
			else
				g.drawRect( x + i * (width+3), y, width, width );
		}
	}
	public final void reset() {
		int totalDots = 10;
		if ( dot < totalDots - 1 )
			dot++;
		else
			dot = 0;
		repaint();
	}

}
