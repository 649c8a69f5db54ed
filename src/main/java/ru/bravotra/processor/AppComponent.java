package ru.bravotra.processor;

/**
 * Abstract application component that holds a reference to the {@link
 * ProcessorMIDlet}
 */
public abstract class AppComponent {

    /**
     * ProcessorMIDlet object, i.e. the instance
     */
    protected ProcessorMIDlet app;

    public AppComponent() {
        // Takes the MIDlet singleton. A component built before the MIDlet constructor sets it
        // keeps null until setApp is called.
        app = ProcessorMIDlet.getInstance();
    }

    public final void setApp(ProcessorMIDlet app) {
        this.app = app;
    }
}
