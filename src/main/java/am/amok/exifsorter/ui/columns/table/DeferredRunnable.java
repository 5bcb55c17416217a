/*
 * Runs on a new thread: passes the history's current profile, if there is one, to the consumer on
 * the UI thread, then calls onFinished.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.ProfileHistory;
import am.amok.exifsorter.image.UiUtils;

import java.util.Objects;
import java.util.function.Consumer;

final class DeferredRunnable implements Runnable {
   private Consumer<Profile> consumer;
   private ProfileHistory history;
   private Runnable onFinished;

   public DeferredRunnable(final MainWindow owner, final ProfileHistory history, final Runnable onFinished, final Consumer<Profile> consumer) {
      this.owner = owner;
      this.history = Objects.requireNonNull(history);
      this.onFinished = Objects.requireNonNull(onFinished);
      this.consumer = Objects.requireNonNull(consumer);
   }

   final MainWindow owner;

   @Override
   public void run() {
      new Thread(() -> {
         UiUtils.runInUi(() -> history.getCurrent().ifPresent(consumer::accept));
         // onFinished runs on the background thread, and it still runs when the history has no
         // current profile.
         onFinished.run();
      }).start();
   }
}
