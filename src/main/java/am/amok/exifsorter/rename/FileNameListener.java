/*
 * Receives the name of each file as it is about to be processed.
 */
package am.amok.exifsorter.rename;

@FunctionalInterface
public interface FileNameListener {

    void nextFile(String fileName);
}
