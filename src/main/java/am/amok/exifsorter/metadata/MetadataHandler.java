/*
 * Per-image processing step; cancel() does nothing unless an implementer overrides it.
 */
package am.amok.exifsorter.metadata;

import am.amok.exifsorter.model.ImageFile;

public interface MetadataHandler extends Cancellable {
    @Override
    default void cancel() {
        // ignore this by default
    }

    void handle(ImageFile imf);
}
