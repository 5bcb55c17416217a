/*
 * Unchecked exception that the exporter and file finder throw to wrap I/O and export failures,
 * keeping the cause.
 */
package am.amok.exifsorter.exception;

public class ProcessingException extends RuntimeException {
    private static final long serialVersionUID = -8914532326987276209L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
