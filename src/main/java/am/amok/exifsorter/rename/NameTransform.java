/*
 * Rewrites text for a given image file; chain runs this step first and feeds its output to the
 * next step with the same file.
 */
package am.amok.exifsorter.rename;

import am.amok.exifsorter.model.ImageFile;

import java.util.Objects;
import java.util.function.BiFunction;

interface NameTransform extends BiFunction<String, ImageFile, String> {
    default NameTransform chain(NameTransform other) {
        return (text, file) -> {
            return Objects.requireNonNull(other).apply(apply(text, file), file);
        };
    }
}
