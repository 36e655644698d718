package de.velnevio.mpiwg.berlin.mpdl.exception;

/**
 * Checked exception of the mpdl classes, with a message or the exception it wraps.
 */
public class ApplicationException extends Exception {

    public ApplicationException(Exception nested) {
        super(nested);
    }

    public ApplicationException(String msg) {
        super(msg);
    }
}
