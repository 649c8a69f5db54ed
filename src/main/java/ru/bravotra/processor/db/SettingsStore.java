/*
 * Keeps string settings in memory and persists them as a single record in the record store named
 * "Store". The one instance is built when the class loads, and it reads record 1 then. get and put
 * work only on the in-memory table, and nothing reaches storage until save writes the whole table
 * back as key=value& pairs.
 */
package ru.bravotra.processor.db;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class SettingsStore {

    private static SettingsStore instance = new SettingsStore();

    // used for reading/writing settings
    private RecordStore store;
    /**
     * Maps keys to values, both Strings. Hashtable rejects a null value, so put(key, null) throws
     * NullPointerException.
     */
    private Hashtable values;

    private SettingsStore() {
        values = new Hashtable();

        load();
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    /**
     * Returns defaultValue when the key has no entry; a null or empty key throws
     * NullPointerException.
     */
    public final String get(String key, String defaultValue) {

        Object value = null;

        if(key == null || key.length() == 0) {
            throw new NullPointerException("RecordName parameter couldn't be null");
        }

        if((value = values.get(key)) == null) {
            return defaultValue;
        } else {
            return (String) value;
        }
    }

    /**
     * Always returns true; the value is kept only in memory until save runs.
     */
    public final boolean put(String key, String value) {
        if(key == null || key.length() == 0) {
            throw new NullPointerException("RecordName parameter couldn't be null");
        }

        values.put(key, value);

        return true;
    }

    /**
     * Serialises every entry as key=value& in the Hashtable's enumeration order and overwrites the
     * stored record, so {a=1} becomes "a=1&".
     */
    public final void save() {

        String key = null;
        StringBuffer temp = new StringBuffer();

        for(Enumeration keys = values.keys(); keys.hasMoreElements(); ) {
            key = (String) keys.nextElement();

            temp.append(key).append('=').append((String) values.get(key)).append('&');
        }

        writeRecord(temp.toString().getBytes());
    }

    private void load() {
        parse(readRecord((byte) 1));
    }

    /**
     * Reads pairs back from the saved form. Each key runs up to the first '=' and its value up to
     * the first '&', and the buffer then continues after that '&'. "a=1&b=2&" yields a→1 and b→2.
     */
    private void parse(String string) {

        if(string != null && string.length() > 0) {

            String key = null;
            String value = null;

            int start = -1;
            int stop = -1;

            String buffer = string;

            while(buffer.length() > 0) {

                stop = buffer.indexOf('&');

                start = buffer.indexOf('=');

                key = buffer.substring(0, start);
                value = buffer.substring(start + 1, stop);

                values.put(key, value);

                buffer = buffer.substring(stop + 1);
            }
        }
    }

    /**
     * Replaces record 1 when the store already has records, otherwise adds the first record, which
     * then gets id 1. The store is opened per call and closed in finally, and failures are only
     * printed.
     */
    private void writeRecord(byte[] buffer) {
        try {

            store = RecordStore.openRecordStore("Store", true);

            try {
                if(store.getNumRecords() > 0) {
                    store.setRecord(1, buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } catch(RecordStoreFullException e) {
                e.printStackTrace();

            } catch(SecurityException e) {
                e.printStackTrace();
            } finally {
                store.closeRecordStore();
            }

        } catch(RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the record as a String in the platform default encoding, or null when the store is
     * empty or reading fails.
     */
    private String readRecord(byte recordId) {
        try {

            this.store = RecordStore.openRecordStore("Store", true);

            try {
                if (store.getNumRecords() <= 0) {
                    return null;
                }

                return new String(store.getRecord(recordId));
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();

                return null;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();

            return null;
        }
    }
}
