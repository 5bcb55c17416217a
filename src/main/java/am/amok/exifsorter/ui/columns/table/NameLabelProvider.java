/*
 * Labels SortKey elements with their name; elements of any other type fail the cast.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.SettingsTypes.SortKey;

import org.eclipse.jface.viewers.LabelProvider;

class NameLabelProvider extends LabelProvider {

   private final MainWindow owner;

   NameLabelProvider(final MainWindow mainWindow) {
      this.owner = mainWindow;
   }

   @Override
   public String getText(final Object element) {
      // The base getText turns a null name into an empty string.
      return super.getText(((SortKey)element).getName());
   }
}
