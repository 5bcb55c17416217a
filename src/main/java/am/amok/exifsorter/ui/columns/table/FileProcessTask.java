package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.ImageRename;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.rename.FileNameListener;
import am.amok.exifsorter.rename.FileOperations;
import am.amok.exifsorter.resources.Messages;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Copies, moves or renames the sortable files by the mode of a profile, one progress step per file.
 */
class FileProcessTask implements IRunnableWithProgress {

   private static final Logger LOG = LogManager.getLogger(FileProcessTask.class);

   private final Profile profile;
   private final List<ImageFile> files;
   private List<ImageRename> errors;
   private int processedCount;

   public FileProcessTask(final Profile profile, final List<ImageFile> files) {
      this.profile = profile;
      this.files = files;
   }

   @Override
   @SneakyThrows
   public void run(final IProgressMonitor monitor) {
      // Only sortable files get a step, so the bar fills only if the operations report each
      // sortable file once through the listener.
      final int total = (int) files.stream().filter(ImageFile::isSortable).count();
      monitor.beginTask(Messages.get("Exifsorter.splash.processingImageFiles"), total);
      try {
         final FileNameListener listener = fileName -> {
            monitor.subTask(fileName);
            monitor.worked(1);
         };
         // With no matching mode the result is an empty list, so both counts are zero and errors
         // is set, not null.
         final List<ImageRename> renames = OperationMode.select(profile.getCopyMode(),//
               () -> FileOperations.copyAll(files, listener),//
               () -> FileOperations.renameAll(files, listener),//
               () -> FileOperations.moveAll(files, listener))//
               .orElseGet(List::of);
         // A rename whose new name stays unset counts as processed; one with a name set counts as
         // an error.
         processedCount = (int) renames.stream().filter(ImageRename::isNameUnset).count();
         errors = renames.stream().filter(Predicate.not(ImageRename::isNameUnset)).collect(Collectors.toList());
         LOG.info("{} of {} files processed, {} errors", processedCount, renames.size(), errors.size());
         // Cancellation is checked only after the whole operation returned and the counts are
         // stored; the InterruptedException tells the runner the task was cancelled.
         if (monitor.isCanceled()) throw new InterruptedException();

      } finally {
         // Runs on every exit, including the cancellation throw.
         monitor.done();
      }
   }

   /**
    * @return the number of files processed without an error
    */
   public int getProcessedCount() {
      return processedCount;
   }

   /**
    * @return the renames that failed, each with its error message as new name; empty before the task ran
    */
   public Optional<List<ImageRename>> getErrors() {
      return Optional.ofNullable(errors);
   }
}
