/*
 * Lists the program's own file columns. All of them have type FILE, a variable and three flags:
 * text, sanitized and common. The one-argument constructor marks a column as text and sanitized
 * but not common. Only the base-name column is common.
 */
package am.amok.exifsorter.model.tag;

/**
 * The program's own columns: file names, folders and derived values.
 */
public enum ExifTag implements Column {

    ES_FILE_NAME("filename"),
    ES_FILE_NAME_WITHOUT_EXTENSION("basename", true, true, true),
    /**
     * A null word leaves the variable null. The new name, the new path, the thumbnail and the
     * orientation columns therefore have no placeholder.
     */
    ES_NEW_FILE_NAME(null),
    ES_NEW_FILE_NAME_WITHOUT_EXTENSION(null),
    ES_NEW_PATH(null),
    ES_EXTENSION("extension"),
    ES_CURRENT_DIRECTORY("directory"),
    /** The path separator: splits the folder pattern into subfolders. */
    ES_DIR("dir", false, false, false),
    /**
     * These two columns are not text, so MetadataType.textColumns leaves them out of the table,
     * the columns dialog and the export.
     */
    ES_THUMBNAIL(null, false, true, false),
    ES_ORIENTATION(null, false, true, false);

    private final String variable;
    private final boolean text;
    private final boolean sanitized;
    private final boolean common;

    ExifTag(String word) {
        this(word, true, true, false);
    }

    ExifTag(String word, boolean text, boolean sanitized, boolean common) {
        this.variable = word == null ? null : '%' + word + '%';
        this.text = text;
        this.sanitized = sanitized;
        this.common = common;
    }

    @Override
    public MetadataType getType() {
        return MetadataType.FILE;
    }

    @Override
    public String getVariable() {
        return variable;
    }

    @Override
    public boolean isText() {
        return text;
    }

    @Override
    public boolean isSanitized() {
        return sanitized;
    }

    @Override
    public boolean isCommon() {
        return common;
    }
}
