/*
 * Sorts image files by renaming each sortable file in place, or by copying or moving it with its
 * sibling files to the destination path it already holds. Each pass walks the sortable files,
 * tells the optional listener the file name, and performs the file system operations. It then
 * updates the ImageFile's path and siblings and records one ImageRename per file. A failure is
 * logged and its message stored as that entry's new name, and the loop goes on with the next file.
 */
package am.amok.exifsorter.rename;

import am.amok.exifsorter.exception.SorterRuntimeException;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.ImageRename;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.resources.Messages;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileOperations {

    private static final Logger logger = LogManager.getLogger(FileOperations.class);

    private FileOperations() {
        // no public constructor for helper class
    }

    private static void notifyNextFile(FileNameListener listener, ImageFile image) {
        if (listener != null) {
            listener.nextFile(image.getText(ExifTag.ES_FILE_NAME).orElse(null));
        }
    }

    /**
     * Missing parent directories are created as well, and an existing directory is left as it is.
     */
    private static void ensureDirectory(Path path) throws IOException {
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }
    }

    public static List<ImageRename> renameAll(List<ImageFile> files, FileNameListener listener) {
        List<ImageRename> result = new ArrayList<>();
        for (ImageFile imageFile : filesToProcess(files)) {
            renameOne(listener, result, imageFile);
        }
        return result;
    }

    /**
     * Siblings get names from buildFileName with their own extension, resolved in the image's
     * current directory, so they stay beside the renamed image. ATOMIC_MOVE makes a move that
     * cannot be done atomically fail instead of falling back to copy and delete. Nothing happens
     * when the destination equals the current path. The entry is added in finally, so every
     * sortable file gets exactly one entry.
     */
    private static void renameOne(FileNameListener listener, List<ImageRename> result, ImageFile imageFile) {
        ImageRename imageRename = new ImageRename().withImage(imageFile);
        try {
            notifyNextFile(listener, imageFile);
            var newPath = imageFile.getDestinationPath().orElseThrow(() -> new SorterRuntimeException(Messages.format("Application.exception.newFileNameNotSet")));
            var oldPath = imageFile.getPath();
            if (!newPath.equals(oldPath)) {
                Path destDir = imageFile.<Path>getValue(ExifTag.ES_CURRENT_DIRECTORY).orElse(null);
                Files.move(oldPath, newPath, StandardCopyOption.ATOMIC_MOVE);
                // The path is updated before the siblings move, so a sibling failure leaves the
                // image at its new path while its sibling list still holds the old paths.
                imageFile.setPath(newPath);

                List<Path> newSiblings = new ArrayList<>();
                for (var sibling : imageFile.getSiblings()) {
                    var siblingDest = imageFile.buildFileName(FileUtils.getExtension(sibling))
                                               .map(destDir::resolve);
                    if (siblingDest.isPresent()) {
                        var newName = siblingDest.get();
                        Files.move(sibling, newName, StandardCopyOption.ATOMIC_MOVE);
                        newSiblings.add(newName);
                    }
                }
                imageFile.setSiblings(newSiblings);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            imageRename.setNewName(e.getLocalizedMessage());
        } finally {
            result.add(imageRename);
        }
    }

    /**
     * The originals stay in place while the ImageFile is pointed at the copies. Without
     * REPLACE_EXISTING, an existing target makes Files.copy fail, and the failure is reported in
     * the entry; COPY_ATTRIBUTES carries over attributes such as timestamps.
     */
    public static List<ImageRename> copyAll(List<ImageFile> files, FileNameListener listener) {
        List<ImageRename> result = new ArrayList<>();
        for (ImageFile imageFile : filesToProcess(files)) {
            var imageRename = new ImageRename().withImage(imageFile);
            try {
                notifyNextFile(listener, imageFile);
                var newPath = imageFile.getDestinationPath().orElseThrow(() -> new SorterRuntimeException(Messages.format("Application.exception.newFileNameNotSet")));
                // Destination directories are created on demand, so a name pattern may introduce
                // new folders.
                ensureDirectory(newPath.getParent());

                Files.copy(imageFile.getPath(), newPath, StandardCopyOption.COPY_ATTRIBUTES);
                List<Path> newSiblings = new ArrayList<>();
                for (var sibling : imageFile.getSiblings()) {
                    var newName = imageFile.resolvePath(FileUtils.getExtension(sibling))
                                           .orElseThrow(() -> new SorterRuntimeException(Messages.format("Application.exception.newAbsoluteFileNameNotSet")));
                    Files.copy(sibling, newName, StandardCopyOption.COPY_ATTRIBUTES);
                    newSiblings.add(newName);
                }
                imageFile.setSiblings(newSiblings);
                imageFile.setPath(newPath);
            } catch (AccessDeniedException e) {
                logger.error(e.getMessage(), e);
                imageRename.setNewName(Messages.format("Application.exception.accessDenied", e.getMessage()));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                imageRename.setNewName(e.getLocalizedMessage());
            } finally {
                result.add(imageRename);
            }
        }
        return result;
    }

    /**
     * Iterates on a list of Files and retrieves all object that can be sorted.
     * <p>
     * Sorting means moving or copying the image file to a new location.
     *
     * @param files List&lt;ImageFile&gt;
     * @return Iterable of ImageFile in a list.
     */
    private static Iterable<ImageFile> filesToProcess(List<ImageFile> files) {
        // The Iterable streams the list afresh for each iterator and filters on isSortable lazily,
        // so files that are not sortable get no entry in the result.
        return () -> files.stream()
                          .filter(ImageFile::isSortable)
                          .iterator();
    }

    /**
     * This works like copyAll, except that files are moved and the path is updated as soon as the
     * main file has moved. Files.move without options fails when the target already exists.
     */
    public static List<ImageRename> moveAll(List<ImageFile> files, FileNameListener listener) {
        List<ImageRename> result = new ArrayList<>();
        for (ImageFile imageFile : filesToProcess(files)) {
            var imageRename = new ImageRename().withImage(imageFile);
            try {
                notifyNextFile(listener, imageFile);
                var newPath = imageFile.getDestinationPath().orElseThrow(() -> new SorterRuntimeException(Messages.format("Application.exception.newFileNameNotSet")));
                ensureDirectory(newPath.getParent());
                Files.move(imageFile.getPath(), newPath);
                imageFile.setPath(newPath);

                List<Path> newSiblings = new ArrayList<>();
                for (var sibling : imageFile.getSiblings()) {
                    var newName = imageFile.resolvePath(FileUtils.getExtension(sibling))
                                           .orElseThrow(() -> new SorterRuntimeException(Messages.format("Application.exception.newAbsoluteFileNameNotSet")));
                    Files.move(sibling, newName);
                    newSiblings.add(newName);
                }
                imageFile.setSiblings(newSiblings);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                imageRename.setNewName(e.getLocalizedMessage());
            } finally {
                result.add(imageRename);
            }
        }
        return result;
    }
}
