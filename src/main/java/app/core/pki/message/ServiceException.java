/*
 * Checked, so callers must handle failures carried either as a message or as a wrapped cause.
 */
package app.core.pki.message;

/**
 * A SCEP message could not be built or read.
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
