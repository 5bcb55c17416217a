/*
 * Labels Profile elements with their profile name as is; other element types fail the cast.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.Profile;

import org.eclipse.jface.viewers.LabelProvider;

class TitleLabelProvider extends LabelProvider {
   TitleLabelProvider(final MainWindow mainWindow) {
      this.owner = mainWindow;
   }

   private final MainWindow owner;

   @Override
   public String getText(final Object element) {
      return ((Profile)element).getProfileName();
   }
}
