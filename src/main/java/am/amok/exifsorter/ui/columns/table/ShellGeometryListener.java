/*
 * Copies the shell's position on move and its size on resize into the app properties, but only
 * while remember-position is on.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.AppProperties;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

final class ShellGeometryListener implements ControlListener {

   private MainWindow owner;

   public ShellGeometryListener(final MainWindow owner) {
      this.owner = owner;
   }

   @Override
   public void controlMoved(final ControlEvent event) {
      // Read on every event, so switching the setting takes effect without re-registering the
      // listener.
      AppProperties props = owner.appContext.getConfig();
      if (!props.isRememberPosition()) return;

      // The listener must be added to a Shell, since the event widget is cast to one.
      Point location = ((Shell)event.widget).getLocation();
      props.setWindowX(location.x);
      props.setWindowY(location.y);
   }

   @Override
   public void controlResized(final ControlEvent event) {
      AppProperties props = owner.appContext.getConfig();
      if (!props.isRememberPosition()) return;

      Point size = ((Shell)event.widget).getSize();
      props.setWindowWidth(size.x);
      props.setWindowHeight(size.y);
   }
}
