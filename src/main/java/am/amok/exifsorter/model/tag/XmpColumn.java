/*
 * Defines the single XMP column, rating, with type XMP and the placeholder "%rating%".
 */
package am.amok.exifsorter.model.tag;

/**
 * The XMP columns.
 */
public enum XmpColumn implements Column {

    XMP_RATING("rating");

    private final String variable;

    XmpColumn(String word) {
        this.variable = '%' + word + '%';
    }

    @Override
    public MetadataType getType() {
        return MetadataType.XMP;
    }

    @Override
    public String getVariable() {
        return variable;
    }
}
