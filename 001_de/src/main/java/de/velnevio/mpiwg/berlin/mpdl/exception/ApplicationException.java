package de.velnevio.mpiwg.berlin.mpdl.exception;

/**
 * Checked exception; every parse method below declares it.
 */
public class ApplicationException extends Exception {

    public ApplicationException(Exception nested) {
        super(nested);
    }

    public ApplicationException(String msg) {
        super(msg);
    }
}
