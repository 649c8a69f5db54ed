/*
 * Common contract for screens that a ScreenCanvas draws and sends key codes to.
 */
package ru.bravotra.processor.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Интерфейс экрана пользовательского интерфейса
 */
public interface Screen {
	public void paint(Graphics g);

	public void handleKey(int keyCode);

	public void setDisplay(ScreenCanvas display);

	public void hide();

	public void reset();

	public String getTitle();
}
