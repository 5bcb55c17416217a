package am.amok.exifsorter.model.tag;

import am.amok.exifsorter.resources.TagMessages;

/**
 * A piece of image data: shown as a table column, exported, and offered as a
 * %variable% in the name and folder patterns.
 */
public interface Column {

    /**
     * @return the constant's name (implemented by every enum)
     */
    String name();

    /**
     * @return the kind of metadata the column belongs to
     */
    MetadataType getType();

    /**
     * @return the variable used in patterns (e.g. %year%), or null if the column has none
     */
    String getVariable();

    /**
     * @return the unique name of the column: key of its label, element name of the export
     *         and the name stored in the configuration
     */
    default String getName() {
        // For the enums this is the constant's name, so renaming a constant changes the label key,
        // the export element and the name kept in stored configurations.
        return name();
    }

    /**
     * @return the localized label of the column
     */
    default String getLabel() {
        return TagMessages.getTag(getName());
    }

    /**
     * @return the date or number pattern the value is shown with, or null
     */
    default String getFormat() {
        return null;
    }

    /**
     * @return true if characters not allowed in file names are replaced in the value
     */
    default boolean isSanitized() {
        return true;
    }

    /**
     * @return true if the column can be used in a pattern (it has a variable)
     */
    default boolean isSortable() {
        // A column without a variable cannot be written in a pattern, so it is neither sortable
        // nor, by default, selectable.
        return getVariable() != null;
    }

    default boolean isNotSortable() {
        return !isSortable();
    }

    /**
     * @return true if the value reads as text (table, columns dialog, export)
     */
    default boolean isText() {
        return true;
    }

    /**
     * @return true if the variable picker offers the column
     */
    default boolean isSelectable() {
        // Defaults to sortability; a column is offered only if it has a variable.
        return isSortable();
    }

    /**
     * @return true if the column is offered in the short file name picker too
     */
    default boolean isCommon() {
        return false;
    }
}
