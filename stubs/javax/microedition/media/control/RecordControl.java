package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * JSR-135's RecordControl, which MicroEmulator does not hold: the members
 * RecordScreen calls.
 */
public interface RecordControl extends Control {

    /**
     * Only three members are declared, unlike JSR-135's RecordControl, which also has stopRecord,
     * reset, setRecordLocation and more.
     */
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
