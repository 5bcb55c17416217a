/*
 * Progress task that collects image files under a root folder, optionally recursing into
 * subfolders. The result is read through getFoundFiles once run returns and is null before that.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.metadata.FileFinder;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.resources.Messages;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

class FileSearchTask implements IRunnableWithProgress {

   private static final Logger LOG = LogManager.getLogger(FileSearchTask.class);

   private List<Path> foundFiles;
   private boolean recursive;
   private Path root;

   public FileSearchTask(final Path root, final boolean recursive) {
      this.root = root;
      this.recursive = recursive;
   }

   /**
    * SneakyThrows lets the checked InterruptedException and InvocationTargetException leave run,
    * whose signature here declares neither.
    */
   @Override
   @SneakyThrows
   public void run(final IProgressMonitor monitor) {
      // The file count is not known in advance, so the task runs with an unknown total.
      monitor.beginTask(Messages.get("Exifsorter.splash.searchingImageFiles"), IProgressMonitor.UNKNOWN);
      try {
         // The scan polls the monitor's cancel flag so it can stop early.
         foundFiles = FileFinder
            .of(root)
            .addExtensions(AppConstants.getImageExtensions())
            .setRecursive(recursive)
            .scanWith(() -> monitor.isCanceled())
            .getFiles();
         // A cancel surfaces as InterruptedException, the JFace convention, even though foundFiles
         // was already set.
         if (monitor.isCanceled()) throw new InterruptedException();

      } catch (ProcessingException e) {
         LOG.error(e.getMessage(), e);
         // Scan failures are logged, then wrapped so the caller of the runnable sees them as
         // InvocationTargetException.
         throw new InvocationTargetException(e, e.getMessage());
      } finally {
         monitor.done();
      }
   }

   public List<Path> getFoundFiles() {
      return foundFiles;
   }
}
