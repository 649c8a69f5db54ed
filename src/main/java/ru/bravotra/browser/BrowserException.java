/*
 * Checked browser error; only this package can construct it.
 */
package ru.bravotra.browser;

public final class BrowserException
        extends Exception {

    BrowserException(final String message) {
        super(message);
    }
}
