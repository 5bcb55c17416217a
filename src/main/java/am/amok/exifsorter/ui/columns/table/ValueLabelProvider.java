/*
 * Renders one table column per instance: each image file shows its text value for that column, or
 * an empty string when it has none.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.Column;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

class ValueLabelProvider extends ColumnLabelProvider {
   final Column column;

   ValueLabelProvider(final MainWindow mainWindow, final Column column) {
      this.owner = mainWindow;
      this.column = column;
   }

   private final MainWindow owner;

   @Override
   public Color getBackground(final Object element) {
      var imageFile = ((ImageFile)element);

      // Files that cannot be sorted get the owner's disabled colour; null keeps the default
      // background.
      return imageFile.isSortable() ? null : owner.disabledBackground;
   }

   @Override
   public String getText(final Object element) {
      var imageFile = ((ImageFile)element);
      return imageFile.getTextValue(column).orElse("");
   }
}
