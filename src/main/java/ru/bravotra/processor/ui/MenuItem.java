package ru.bravotra.processor.ui;

import javax.microedition.lcdui.Image;

/**
 * Only the label is kept. equals is not overridden, so items compare by reference.
 */
public final class MenuItem{

	private String label;

	/**
	 * Конструктор. Принимает аргументы - название пункта и иконку (опционально).
	 * @param label - Название пункта меню
	 * @param icon - Иконка (не сохраняется)
	 */
	public MenuItem( String label, Image icon ) {
		this.label = label;
	}

	public final String getLabel() {	return label;	}
}
