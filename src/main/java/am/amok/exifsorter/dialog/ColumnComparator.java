/*
 * Sorts viewer elements by their position in a shared list.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.tag.Column;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

final class ColumnComparator extends ViewerComparator {

   private final List<Column> order;

   public ColumnComparator(final List order) {
      super();
      this.order = order;
   }

   @Override
   public int compare(final Viewer viewer, final Object e1, final Object e2) {
      // Elements absent from the list get index -1, so they sort before listed ones and compare
      // equal to each other.
      return Integer.compare(order.indexOf(e1), order.indexOf(e2));
   }
}
