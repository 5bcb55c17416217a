/*
 * On a spinner change, hands the current profile and the spinner's new value to the consumer, then
 * refreshes the window.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.Profile;

import java.util.function.ObjIntConsumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Spinner;

final class SpinnerSelectionListener extends SelectionAdapter {

   private ObjIntConsumer<Profile> consumer;
   private MainWindow panel;

   public SpinnerSelectionListener(final MainWindow panel, final ObjIntConsumer<Profile> consumer) {
      this.panel = panel;
      this.consumer = consumer;
   }

   @Override
   public void widgetSelected(final SelectionEvent event) {
      Spinner widget = (Spinner)event.widget;
      panel.currentProfile()
         .ifPresent(profile -> consumer.accept(profile, widget.getSelection()));
      // Runs even when no profile is current, in which case the consumer is skipped.
      panel.updateUi();
   }
}
