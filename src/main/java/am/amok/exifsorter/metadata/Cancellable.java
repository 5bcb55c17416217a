/*
 * Contract for stoppable work: cancel() requests a stop, isCancelled() reports it.
 */
package am.amok.exifsorter.metadata;

public interface Cancellable {
    boolean isCancelled();

    void cancel();
}
