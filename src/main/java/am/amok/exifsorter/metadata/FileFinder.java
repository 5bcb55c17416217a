/*
 * Finds files under one or more root directories. of() sets the roots, the builder methods set
 * extensions and depth, and scan or scanWith walks each root in turn with a FileCollector.
 * Cancellation can come from cancel() or from a polled supplier, and once set it stays set. Found
 * paths are appended to one shared list, so repeated scans add to earlier results.
 */
package am.amok.exifsorter.metadata;

import am.amok.exifsorter.exception.ProcessingException;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFinder implements Cancellable {
    static final Logger logger = LogManager.getLogger(FileFinder.class);

    private final List<Path> roots = new ArrayList<>();
    private final List<Path> files = new ArrayList<>();
    private final Set<String> extensions = new HashSet<>();
    private boolean recursive = true;
    private boolean cancelled = false;
    private BooleanSupplier cancellationRequest;

    private FileFinder() {
    }

    public List<Path> getFiles() {
        return files;
    }

    @Override
    public boolean isCancelled() {
        // Polls the supplier on every check and latches the flag, so a single true answer cancels
        // for good.
        if (cancellationRequest != null && cancellationRequest.getAsBoolean()) {
            cancel();
        }
        return cancelled;
    }

    @SneakyThrows
    private void scanDirectory(Path directory) {

        // Roots that are not directories, including missing ones, are skipped without error.
        if (!Files.isDirectory(directory)) {
            return;
        }

        try {
            var collector = new FileCollector(this, extensions, this);

            // No visit options are given, so symbolic links are not followed; a depth of 1 visits
            // only the root's direct entries.
            Files.walkFileTree(
                directory,
                EnumSet.noneOf(FileVisitOption.class),
                recursive ? Integer.MAX_VALUE : 1,
                collector);

            // Added even when the walk was terminated, so a cancelled scan keeps its partial
            // results.
            files.addAll(collector.getFiles());

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new ProcessingException(e.getMessage(), e);
        }
    }

    public FileFinder scan() {
        return scanWith(null);
    }

    public FileFinder scanWith(BooleanSupplier cancellationRequest) {
        this.cancellationRequest = cancellationRequest;

        for (var path : roots) {

            if (isCancelled()) {
                break;
            }

            scanDirectory(path);
        }

        return this;
    }

    public FileFinder addExtensions(String... ext) {
        extensions.addAll(Arrays.asList(ext));
        return this;
    }

    public FileFinder addExtensions(Collection<String> ext) {
        extensions.addAll(ext);
        return this;
    }

    public FileFinder setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    public static FileFinder of(Path... roots) {
        var result = new FileFinder();
        result.roots.addAll(Arrays.asList(roots));
        return result;
    }
}
