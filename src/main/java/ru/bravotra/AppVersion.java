package ru.bravotra;

import ru.bravotra.processor.ProcessorMIDlet;

/**
 * Этот класс хранит в себе версию приложения.
 */
public final class AppVersion {
    /**
     * Built once, when the class first loads, from the MIDlet-Version application property.
     */
    static public final String APP_TITLE = "PocketNET " + ProcessorMIDlet.getInstance().getAppProperty("MIDlet-Version");
}
