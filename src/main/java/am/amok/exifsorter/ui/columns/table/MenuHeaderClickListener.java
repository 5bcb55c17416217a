/*
 * Rebuilds the table's context menu by where it was opened. menuDetected records whether the
 * pointer was over the header, and handleEvent disposes all items and runs one of two callbacks,
 * so menuDetected must fire first.
 */
package am.amok.exifsorter.ui.columns.table;

import java.util.Arrays;

import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

final class MenuHeaderClickListener implements MenuDetectListener, Listener {

   private final Menu menu;
   private final Table table;
   private boolean headerClicked;
   private final Runnable onHeaderClick;
   private final Runnable onOtherClick;

   MenuHeaderClickListener(final MainWindow owner, final Table table, final Runnable onHeaderClick, final Runnable onOtherClick) {
      this.owner = owner;
      this.table = table;
      this.onHeaderClick = onHeaderClick;
      this.onOtherClick = onOtherClick;
      // The table's menu must already be set, since it is captured only once here.
      this.menu = table.getMenu();
   }

   final MainWindow owner;

   @Override
   public void handleEvent(final Event event) {
      Arrays.stream(menu.getItems()).forEach(Widget::dispose);
      (headerClicked ? onHeaderClick : onOtherClick).run();
   }

   @Override
   public void menuDetected(final MenuDetectEvent menuDetectEvent) {
      // remember whether the menu was requested over the table header
      Point point = table.toControl(menuDetectEvent.x, menuDetectEvent.y);
      Rectangle clientArea = table.getClientArea();
      // Header strip test on table coordinates, top inclusive: with clientArea.y 0 and header
      // height 25, y 10 counts as header and y 25 does not.
      headerClicked = clientArea.y <= point.y && point.y < (clientArea.y + table.getHeaderHeight());
   }
}
