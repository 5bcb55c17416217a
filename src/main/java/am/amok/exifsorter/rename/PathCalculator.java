/*
 * Computes the destination name and folder of each sortable image from a profile. It stores them
 * on the image as the new name, new name without extension and new path columns. For each file in
 * list order it first sets or clears the date shift, then formats the base name and, outside
 * rename mode, the destination folder. It then appends a counter until the name is free. A set
 * shared across the loop holds every path handed out so far, so later files are numbered around
 * earlier ones as well as around files already on disk.
 */
package am.amok.exifsorter.rename;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.model.SettingsTypes.SortKey;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates the new file names and folders of the images by the settings of a profile.
 */
public class PathCalculator {

    private static final Logger LOG = LogManager.getLogger(PathCalculator.class);

    private PathCalculator() {
        // static helper class
    }

    /**
     * Sets the new name and the new folder of every sortable file. A name that is taken by an earlier file of the list,
     * or on disk by another file, gets a counter.
     *
     * @param files the images
     * @param profile the settings to apply
     */
    public static void calculate(List<ImageFile> files, Profile profile) {
        // A missing file pattern becomes an empty pattern rather than null.
        final FileNameFormatter nameFormatter = new FileNameFormatter(Objects.toString(profile.getFilePattern(), ""), true);
        final Optional<FileNameFormatter> folderFormatter = Optional.of(profile)
                                                                    .filter(Profile::hasSubfolderPattern)
                                                                    .map(p -> new FileNameFormatter(p.getSubfolderPattern(), true));
        // Rename keeps each file in its current folder; the other modes place it under the
        // destination folder.
        final boolean rename = profile.getCopyMode() == OperationMode.RENAME;
        final String separator = Optional.ofNullable(profile.getSeparator()).orElse(SortKey.HYPHEN).getValue();
        // Holds the paths given out in this call. It is needed because no file has been moved yet,
        // so checking the disk alone would let two files of the list get the same name.
        final Set<Path> taken = new HashSet<>();

        files.stream()
             .filter(ImageFile::isSortable)
             .forEach(file -> {
                 // Runs before the formatters, so the date override is already in place when the
                 // name and folder are formatted.
                 shiftDate(file, profile);
                 // The folder is empty when renaming a file whose path has no parent, or when no
                 // destination folder is set. The output of the subfolder pattern is appended to
                 // the destination before the path is normalized.
                 final Optional<Path> folder = rename
                         ? Optional.ofNullable(file.getPath().getParent())
                         : Optional.ofNullable(profile.getDestinationFolder())
                                   .map(target -> folderFormatter.map(f -> Path.of(target.toString(), f.format(file))).orElse(target))
                                   .map(FileUtils::toNormalizedAbsolutePath);
                 final String baseName = nameFormatter.format(file);
                 final String extension = file.getText(ExifTag.ES_EXTENSION).map(e -> "." + e).orElse("");

                 final IntFunction<String> numbered = n -> baseName + separator + FormatCache.zeroPad(n, profile.getNumberOfDigits());
                 // Example with separator "-", starting at one and with always count off:
                 // "IMG.jpg" is tried first, then "IMG-" plus the padded 1, then 2, until a name
                 // is free. With always count on, the first try is already numbered.
                 int counter = profile.isStartWithZero() ? 0 : 1;
                 String name = profile.isAlwaysCount() ? numbered.apply(counter++) : baseName;
                 while (isTaken(file, folder, name + extension, taken)) {
                     name = numbered.apply(counter++);
                 }
                 taken.add(resolve(folder, name + extension));

                 file.setValue(ExifTag.ES_NEW_FILE_NAME_WITHOUT_EXTENSION, name);
                 file.setValue(ExifTag.ES_NEW_FILE_NAME, name + extension);
                 file.setValue(ExifTag.ES_NEW_PATH, folder.orElse(null));
                 LOG.debug("New path of {}: {}", file, file.getDestinationPath().orElse(null));
             });
    }

    /**
     * With "change date" on, overrides the original date by the shifted one; else clears the override.
     */
    private static void shiftDate(ImageFile file, Profile profile) {
        // Fields are added from largest to smallest. So 2023-01-31 shifted by one month and one
        // day becomes 2023-02-28 and then 2023-03-01. A value that is not a LocalDateTime leaves
        // the result null.
        final LocalDateTime shifted = Optional.of(profile)
                                              .filter(Profile::isChangeDate)
                                              .flatMap(p -> file.findValue(ExifColumn.EXIF_ORG_DATETIME, false))
                                              .filter(LocalDateTime.class::isInstance)
                                              .map(LocalDateTime.class::cast)
                                              .map(date -> date.plusYears(profile.getYears())
                                                               .plusMonths(profile.getMonths())
                                                               .plusDays(profile.getDays())
                                                               .plusHours(profile.getHours())
                                                               .plusMinutes(profile.getMinutes())
                                                               .plusSeconds(profile.getSeconds()))
                                              .orElse(null);
        // A null result removes any override, so a shift from an earlier call is not kept once
        // change date is off or the date is missing.
        file.setOverrideValue(ExifColumn.EXIF_ORG_DATETIME, shifted);
    }

    /**
     * A file's own current path does not count as taken, so a file that keeps its name is not
     * numbered. Without a folder, only the shared set is checked and the disk is not.
     */
    private static boolean isTaken(ImageFile file, Optional<Path> folder, String fileName, Set<Path> taken) {
        final Path candidate = resolve(folder, fileName);
        return taken.contains(candidate)
                || folder.isPresent() && !candidate.equals(file.getPath()) && Files.exists(candidate);
    }

    private static Path resolve(Optional<Path> folder, String fileName) {
        return folder.map(f -> f.resolve(fileName)).orElseGet(() -> Path.of(fileName));
    }
}
