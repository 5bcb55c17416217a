/*
 * Progress task that reads metadata for a given list of image files, with optional sidecar
 * handling, and keeps the loaded files for getResults; results stays null until run completes.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.metadata.MetadataHandler;
import am.amok.exifsorter.metadata.MetadataReader;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.resources.Messages;

import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

final class ImageLoadTask implements IRunnableWithProgress {
   private final List<ImageFile> inputFiles;
   private List<ImageFile> results;
   private boolean processSidecarFiles;

   ImageLoadTask(final List<ImageFile> inputFiles, final boolean processSidecarFiles) {
      this.inputFiles = inputFiles;
      this.processSidecarFiles = processSidecarFiles;
   }

   /**
    * SneakyThrows lets the checked InterruptedException leave run without a throws clause.
    */
   @Override
   @SneakyThrows
   public void run(final IProgressMonitor monitor) {
      try {
         // count extracted Images
         monitor.beginTask(Messages.get("Exifsorter.splash.processingImageFiles"), inputFiles.size());
         // Bridges the reader to the monitor: each handle call advances progress by one of
         // inputFiles.size() units, and cancelling the dialog tells the reader to stop.
         final MetadataHandler callback = new MetadataHandler() {

            @Override
            public void handle(final ImageFile inputFile) {
               monitor.worked(1);
            }

            @Override
            public boolean isCancelled() {
               return monitor.isCanceled();
            }
         };

         results = MetadataReader.loadAll(inputFiles, processSidecarFiles, callback);
         // A cancel is reported as InterruptedException, even though results already holds what
         // was loaded.
         if (monitor.isCanceled()) throw new InterruptedException();

      } finally {
         monitor.done();
      }
   }

   public List<ImageFile> getResults() {
      return results;
   }
}
