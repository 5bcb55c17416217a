/*
 * Orders image files by the text of one chosen metadata column, case-insensitively; in ascending
 * order, files lacking a value sort after those that have one.
 */
package am.amok.exifsorter.comparator;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.Column;

import java.util.Comparator;

public class MetadataComparator implements Comparator<ImageFile> {
    private Column tag;
    private boolean descending;

    public int compareItems(ImageFile left, ImageFile right) {

        int result = 0;

        var v1 = left.getText(tag).orElse(null);
        var v2 = right.getText(tag).orElse(null);

        if (v1 != null && v2 == null) {
            result = -1;
        } else if (v1 == null && v2 != null) {
            result = 1;
        } else if (v1 != null) {
            result = v1.compareToIgnoreCase(v2);
        }

        // The sign flip reverses every outcome, missing values included: ascending, "abc" against
        // no value gives -1, while descending gives 1, so missing values come first. Two missing
        // values give 0 either way.
        return result * (descending ? -1 : 1);
    }

    public void setTag(Column tag) {
        this.tag = tag;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(ImageFile left, ImageFile right) {
        return compareItems(left, right);
    }
}
