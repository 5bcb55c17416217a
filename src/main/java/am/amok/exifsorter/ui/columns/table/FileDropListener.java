/*
 * Handles file drops on the table. It turns the dropped names into paths, expands each folder
 * through the window's scanPath and passes the resulting list to addFiles. The expansion and the
 * add run later on the UI thread, so the drop event finishes before any scan starts.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.image.UiUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;

/**
 * Adds the files dropped on the file table. Dropped folders are scanned as "add directory" does.
 */
final class FileDropListener extends DropTargetAdapter {

   private static final Logger LOG = LogManager.getLogger(FileDropListener.class);

   /**
    * Window used for scanning and adding; drop and scan go only through this reference.
    */
   private MainWindow ownerRef;

   final MainWindow owner;

   public FileDropListener(final MainWindow owner, final MainWindow ownerRef) {
      super();
      this.owner = owner;
      this.ownerRef = ownerRef;
   }

   @Override
   public void drop(final DropTargetEvent event) {
      // Drops of other data types, or drops with no data, are ignored.
      if (!FileTransfer.getInstance().isSupportedType(event.currentDataType) || event.data == null) {
         return;
      }
      // For a FileTransfer drop the data is an array of path names, kept here in drop order.
      final List<Path> dropped = Arrays.stream((String[]) event.data)
         .map(Paths::get)
         .collect(Collectors.toList());
      LOG.debug("Dropped {} paths", dropped.size());
      // scan and load after the drop has finished, the progress dialogs run their own event loop
      UiUtils.runOnUiThread(() -> ownerRef.addFiles(dropped.stream()
         .flatMap(path -> Files.isDirectory(path) ? scan(path) : Stream.of(path))
         .collect(Collectors.toList())));
   }

   /**
    * A null scan result counts as an empty folder and adds nothing. The files of each folder take
    * the place of that folder in the dropped order.
    */
   private Stream<Path> scan(final Path directory) {
      return Optional.ofNullable(ownerRef.scanPath(directory))
         .map(List::stream)
         .orElseGet(Stream::empty);
   }
}
