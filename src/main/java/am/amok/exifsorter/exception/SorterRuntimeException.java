/*
 * Unchecked exception carrying a message and, optionally, an underlying cause; callers need not
 * declare it.
 */
package am.amok.exifsorter.exception;

public class SorterRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 4330672012949518858L;

    public SorterRuntimeException(String message) {
        super(message);
    }

    public SorterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
