/*
 * Saves the main file table's on-screen column order into the app context whenever the handler
 * runs, except while the columns dialog is open.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.tag.Column;

import java.util.LinkedList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

final class ColumnOrderListener implements Listener {

   private MainWindow owner;

   public ColumnOrderListener(final MainWindow owner) {
      this.owner = owner;
   }

   @Override
   public void handleEvent(final Event event) {
      if (owner.columnsDialogOpen) return;
      var table = owner.fileTableViewer.getTable();
      // getColumnOrder lists creation indexes in display order, and each column's data holds its
      // Column; for order [2, 0, 1], the list starts with the column created third.
      var columns =
         IntStream.of(table.getColumnOrder())
            .mapToObj(table::getColumn)
            .map(Widget::getData)
            .map(Column.class::cast)
            .collect(Collectors.toCollection(LinkedList::new));

      owner.appContext.setColumns(columns);
   }
}
