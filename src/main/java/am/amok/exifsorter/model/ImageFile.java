package am.amok.exifsorter.model;

import static am.amok.exifsorter.profile.AppConstants.FILE_SEPARATOR_REGEX;
import static am.amok.exifsorter.profile.AppConstants.getImageExtensions;
import static am.amok.exifsorter.rename.FileUtils.getBaseName;
import static am.amok.exifsorter.rename.FileUtils.getExtension;
import static am.amok.exifsorter.rename.FileUtils.toNormalizedAbsolutePath;

import am.amok.exifsorter.model.SettingsTypes.SortStatus;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.rename.CsvEscaper;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container for image file attributes. Attribute operations will be performed in the
 * method setValue().
 */
@SuppressWarnings("PMD.GodClass")
public class ImageFile {

    /**
     * Image attributes are kept in three maps. The override map wins over the real values when an
     * override is requested, and text values win over formatted values in getTextValue.
     */
    private static final Logger logger = LogManager.getLogger(ImageFile.class);

    private final Map<Column, Object> overrideValues = new HashMap<>();
    private final Map<Column, String> textValues = new HashMap<>();
    private final Map<Column, Object> values = new HashMap<>();
    private boolean dirty;
    private SortStatus sortStatus = SortStatus.SORTABLE;
    private List<Path> siblings = new ArrayList<>();
    private Path path;

    public ImageFile(Path path) {
        if (path == null) {
            throw new IllegalArgumentException("The image path must not be null");
        }
        // Equality and hashCode use this normalized path, so two different spellings of the same
        // file compare equal.
        this.path = toNormalizedAbsolutePath(path);
        var ext = getExtension(path);
        // An unsupported extension is only logged; the image is still created and carries its
        // attributes.
        if (!getImageExtensions().contains(ext)) {
            logger.warn("Unsupported file type {}", ext);
        }
        var fileName = path.getFileName().toString();
        var basename = getBaseName(fileName);

        values.put(ExifTag.ES_DIR, FILE_SEPARATOR_REGEX);
        values.put(ExifTag.ES_FILE_NAME, fileName);
        values.put(ExifTag.ES_FILE_NAME_WITHOUT_EXTENSION, basename);
        // The new name starts as the current name, so an unchanged image keeps its file name at
        // the destination.
        values.put(ExifTag.ES_NEW_FILE_NAME, fileName);
        values.put(ExifTag.ES_NEW_FILE_NAME_WITHOUT_EXTENSION, basename);
        values.put(ExifTag.ES_EXTENSION, ext);
        values.put(ExifTag.ES_CURRENT_DIRECTORY, this.path.getParent());
    }

    /**
     * Insert a value into the image attribute data structure.
     */
    public void setValue(Column tag, Object value) {
        // A null value removes the key instead of storing null, so the maps never hold null
        // values.
        if (value == null) {
            values.remove(tag);
            checkOriginalDate(tag, this::setValue, null);
            checkDigitalDate(tag, this::setValue, null);
        } else {
            values.put(tag, value);
            // The date parts do not receive the date itself but the date column as a link, which
            // findValue follows. This keeps year, month and the other parts in step with the
            // datetime without copying it.
            checkOriginalDate(tag, this::setValue, tag);
            checkDigitalDate(tag, this::setValue, tag);
        }
    }

    public void setText(Column key, String value) {
        if (value == null) {
            textValues.remove(key);
        } else {
            textValues.put(key, value);
        }
    }

    public void setOverrideValue(Column key, Object value) {
        if (value == null) {
            overrideValues.remove(key);
            checkOriginalDate(key, this::setOverrideValue, null);
            checkDigitalDate(key, this::setOverrideValue, null);
        } else {
            overrideValues.put(key, value);
            checkOriginalDate(key, this::setOverrideValue, key);
            checkDigitalDate(key, this::setOverrideValue, key);
        }
    }

    /**
     * Only keys of the value map are listed, so keys held only as overrides or texts are skipped.
     * Entries whose text is blank are dropped.
     */
    public Stream<Map.Entry<Column, String>> textEntries() {
        return values.keySet().stream()
                .filter(Column::isText)
                .<Map.Entry<Column, String>>map(k -> new AbstractMap.SimpleEntry<>(k, getTextValue(k).orElse("")))
                .filter(p -> !p.getValue().isBlank());
    }

    /**
     * Passes the value on to all date parts of the digitized date, if the tag is the digitized date.
     */
    private void checkDigitalDate(Column tag, BiConsumer<Column, Object> setter, Object value) {
        // When a part is set with the date column as its value, this returns at once because the
        // part is not the datetime, so the propagation never recurses further.
        if (tag != ExifColumn.EXIF_DIG_DATETIME) {
            return;
        }
        Stream.of(
                ExifColumn.EXIF_DIG_YEAR
                , ExifColumn.EXIF_DIG_MONTH
                , ExifColumn.EXIF_DIG_MONTH_NAME
                , ExifColumn.EXIF_DIG_DAY
                , ExifColumn.EXIF_DIG_DAY_NAME
                , ExifColumn.EXIF_DIG_HOUR
                , ExifColumn.EXIF_DIG_MINUTE
                , ExifColumn.EXIF_DIG_SECOND
                , ExifColumn.EXIF_DIG_WEEK)
            .forEach(key -> setter.accept(key, value));
    }

    /**
     * Passes the value on to all date parts of the original date, if the tag is the original date.
     */
    private void checkOriginalDate(Column tag, BiConsumer<Column, Object> setter, Object value) {
        if (tag != ExifColumn.EXIF_ORG_DATETIME) {
            return;
        }
        Stream.of(
                ExifColumn.EXIF_ORG_YEAR
                , ExifColumn.EXIF_ORG_MONTH
                , ExifColumn.EXIF_ORG_MONTH_NAME
                , ExifColumn.EXIF_ORG_DAY
                , ExifColumn.EXIF_ORG_DAY_NAME
                , ExifColumn.EXIF_ORG_HOUR
                , ExifColumn.EXIF_ORG_MINUTE
                , ExifColumn.EXIF_ORG_SECOND
                , ExifColumn.EXIF_ORG_WEEK)
            .forEach(key -> setter.accept(key, value));
    }

    /**
     * Return the value of the column key, using a stored override value if present.
     * If a different column key is stored as value, do not return the value
     * directly, but the one of the linked column.
     *
     * @param key
     *            key column to get the value for. The column may be linked to
     *            another column. If an other key is stored as current value
     *            of a column, return the value once more
     * @return optional image value
     */
    public <T> Optional<T> getValue(Column key) {
        return findValue(key, true);
    }

    /**
     * Return the value of the column key. If a different column key is stored
     * as value, do not return the value directly, but that of the linked column.
     *
     * @param key
     *            key column to get the value for. The column may be linked to
     *            another column. If an other key is stored as the current
     *            value of a column, return the value once more
     * @param obeyOverride
     *            if true use a stored override value instead of the real value
     * @return optional image value
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> findValue(Column key, boolean obeyOverride) {
        Object result = null;
        // The presence of a key decides, not its value. A key that holds an override hides the
        // real value even when both exist.
        if (obeyOverride && overrideValues.containsKey(key)) {
            result = overrideValues.get(key);
        } else if (values.containsKey(key)) {
            result = values.get(key);
        }

        // A stored column is followed to that column's value. Links must not form a cycle, because
        // this recursion has no depth limit.
        if (result != null && result instanceof Column linked) {
            result = findValue(linked, obeyOverride).orElse(null);
        }
        // Every lookup is empty while the image is not sortable, so all getters and paths built
        // from them are empty too. The cast is unchecked; a wrong T fails at the caller.
        return Optional.ofNullable((T) result).filter(r -> isSortable());
    }

    public Optional<LocalDateTime> getDateTime(Column key) {
        // A value of any other type gives an empty result instead of a cast failure.
        return getValue(key)
            .filter(LocalDateTime.class::isInstance)
            .map(LocalDateTime.class::cast);
    }

    public Optional<String> getText(Column key) {
        return findText(key, true);
    }

    public Optional<String> getTextValue(Column key) {
        // Explicit text is returned even for images that are not sortable, because it bypasses
        // findValue.
        return Optional.ofNullable(textValues.get(key))
            .or(() -> getText(key));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Optional<String> findText(Column key, boolean obeyOverride) {
        return findValue(key, obeyOverride)
            .<String>map(r -> CsvEscaper.format(r, key.getFormat()));
    }

    @Override
    public boolean equals(Object o) {
        var result = false;
        // The identity is the path only; attribute values play no part.
        if (o instanceof ImageFile image) {
            result = image.path.equals(this.path);
        }
        return result;
    }

    @Override
    public String toString() {
        return path == null ? "" : path.toString();
    }

    /**
     * Returns the stored list itself, and setSiblings stores the given list without copying.
     */
    public List<Path> getSiblings() {
        return siblings;
    }

    public Path getPath() {
        return path;
    }

    public boolean isSortable() {
        return sortStatus == SortStatus.SORTABLE;
    }

    public boolean isNotSortable() {
        return !isSortable();
    }

    public SortStatus getSortStatus() {
        return sortStatus;
    }

    @Override
    public int hashCode() {
        return this.path == null ? super.hashCode() : this.path.hashCode();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setSiblings(List<Path> siblings) {
        this.siblings = siblings;
    }

    /**
     * Changing the path changes equals and hashCode. Do not call this while the image is a key in
     * a hash set or map.
     */
    public void setPath(Path srcFile) {
        this.path = toNormalizedAbsolutePath(srcFile);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setSortStatus(SortStatus status) {
        sortStatus = status;
    }

    public Optional<Path> getDestinationPath() {
        // The name and extension are joined under the new path, or else under the current
        // directory. For example, a new path /out, the name IMG_1 and the extension jpg give
        // /out/IMG_1.jpg.
        return this.<Path>getValue(ExifTag.ES_NEW_PATH)
            .flatMap(p -> getExtendedFileName().map(p::resolve))
            .or(() -> this.<Path>getValue(ExifTag.ES_CURRENT_DIRECTORY)
                .flatMap(d -> getExtendedFileName()
                    .map(d::resolve)));
    }

    public Optional<Path> resolvePath(String extension) {
        // Unlike getDestinationPath, there is no fallback to the current directory.
        return this.<Path>getValue(ExifTag.ES_NEW_PATH).flatMap(p -> buildFileName(extension).map(p::resolve));
    }

    public Optional<String> buildFileName(String ext) {
        // The extension is expected without a dot, since one is inserted here. A null extension
        // gives an empty result.
        return Optional.ofNullable(ext).flatMap(e -> getText(ExifTag.ES_NEW_FILE_NAME_WITHOUT_EXTENSION).map(name -> name + "." + ext));
    }

    private Optional<String> getExtendedFileName() {
        return getText(ExifTag.ES_EXTENSION).flatMap(this::buildFileName);
    }

    public Path getOutputDirectory() {
        // Returns null when neither directory is set or the image is not sortable.
        return this.<Path>getValue(ExifTag.ES_NEW_PATH).or(() -> this.<Path>getValue(ExifTag.ES_CURRENT_DIRECTORY)).orElse(null);
    }

}
