package ru.bravotra.processor.ui;

/**
 * Слушатель событий нажатия на кнопку в меню
 */
public interface MenuListener {
	/**
	 * @param item пункт меню, на который нажали
	 * @param screen экран, который содержит меню
	 */
	void onItemSelected( MenuItem item, Screen screen );
}
