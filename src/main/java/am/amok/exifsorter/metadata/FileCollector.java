/*
 * File visitor used by FileFinder during a tree walk. It gathers readable regular files whose full
 * path ends in one of the requested extensions, and after every visit asks the finder whether to
 * stop. Collected paths build up in an internal list, which the finder reads once the walk ends.
 */
package am.amok.exifsorter.metadata;

import am.amok.exifsorter.profile.AppConstants;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class FileCollector extends SimpleFileVisitor<Path> {

    private final List<Path> files = new ArrayList<>();
    private FileFinder finder;
    private Pattern pattern;

    final FileFinder owner;

    /**
     * Checked after every file, so a cancellation ends the walk at the next visit rather than
     * after the whole tree.
     */
    private FileVisitResult continueOrTerminate() {
        return finder.isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
    }

    public FileCollector(FileFinder owner, Set<String> extensions, FileFinder finder) {
        this.owner = owner;
        this.finder = finder;

        if (extensions != null) {
            // Extensions go in as raw regex fragments. For {jpg, png}, the joined text
            // (?:jpg)|(?:png) gives a case-insensitive pattern that requires a separator, a name
            // without separators, a dot and one of those endings.
            Function<String, Pattern> asPattern = str -> Optional.ofNullable(str)
                .filter(Predicate.not(String::isEmpty))
                .map(s -> Pattern.compile("^.*" + AppConstants.FILE_SEPARATOR_REGEX + "[^" + AppConstants.FILE_SEPARATOR_REGEX + "]*\\.(?:" + s + ")$", Pattern.CASE_INSENSITIVE))
                .orElse(null);

            // An empty set joins to an empty string, which yields no pattern, so every readable
            // regular file is accepted.
            pattern = extensions.stream().map(ext -> new StringBuilder().append("(?:").append(ext).append(")"))
                .collect(Collectors.collectingAndThen(Collectors.joining("|"), asPattern));
        }
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (!attrs.isRegularFile() || !Files.isReadable(file)) {
            return continueOrTerminate();
        }

        if (pattern != null && !pattern.matcher(file.toString()).matches()) {
            return continueOrTerminate();
        }

        files.add(file);
        return continueOrTerminate();
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException e) {
        FileFinder.logger.warn(e);
        return continueOrTerminate();
    }

    public List<Path> getFiles() {
        return files;
    }
}
