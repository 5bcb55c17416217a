/*
 * Adapts a function from an optional rename to an optional string into a JFace column label
 * provider, so each table column can be defined by one lambda.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.ImageRename;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * An image rename column label provider
 * 
 */
class FunctionLabelProvider extends ColumnLabelProvider {

	private final Function<Optional<ImageRename>, Optional<String>> function;

	public FunctionLabelProvider(ErrorListDialog errorListDialog, Function<Optional<ImageRename>, Optional<String>> function) {
		this.function = function;
	}

	@Override
	public String getText(Object element) {
		// Null or non-ImageRename elements become an empty Optional, so the function never
		// receives a wrong type.
		Optional<ImageRename> imageRename = Optional.ofNullable(element).filter(ImageRename.class::isInstance).map(ImageRename.class::cast);
		// An empty result is shown as an empty cell rather than null.
		return function.apply(imageRename).orElse("");
	}
}
