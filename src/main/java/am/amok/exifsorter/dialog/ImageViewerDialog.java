package am.amok.exifsorter.dialog;

import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.ImageUtils;
import am.amok.exifsorter.image.UiUtils;
import am.amok.exifsorter.model.ImageFile;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a photo fitted to the window and turned by its orientation. The arrow keys, Home and End
 * move over the sortable files of the list, Escape closes. The dialog opens on construction; the
 * constructor returns when it is closed.
 *
 */
public class ImageViewerDialog extends Dialog
{
    private static final Logger LOG = LogManager.getLogger(ImageViewerDialog.class);

    private final List<ImageFile> images;
    private int index;
    private Shell shell;
    private Canvas canvas;
    /** the loaded photo, at most as large as the screen */
    private ImageData imageData;
    /** the photo as shown: turned and fitted to the canvas */
    private Image image;

    public ImageViewerDialog(Shell parent, ImageFile imageFile, List<ImageFile> imageFiles)
    {
        super(parent, SWT.APPLICATION_MODAL);
        // Only sortable files can be browsed. Unsortable files are dropped from the list.
        images = imageFiles.stream()
            .filter(ImageFile::isSortable)
            .collect(Collectors.toList());
        // indexOf gives -1 when the file is not among the sortable ones, so the viewer starts at
        // the first photo. An empty list keeps 0, and showImage then does nothing.
        index = Math.max(0, images.indexOf(imageFile));
        open();
    }

    private void open()
    {
        buildShell();

        Rectangle area = shell.getMonitor().getClientArea();
        // The window takes 80 % of the monitor's client area. For example, 1920 x 1040 gives 1536
        // x 832.
        shell.setSize(area.width * 4 / 5, area.height * 4 / 5);
        UiUtils.centerShell(getParent(), shell);
        shell.open();
        // The key listener sits on the canvas, so the canvas needs focus for arrows, Home, End and
        // Escape to work.
        canvas.setFocus();
        // The photo is loaded only once the shell is sized and open, so that fitImage sees a
        // non-zero client area.
        showImage();

        // Blocks execution of the main thread until the dialog is disposed
        Display display = getParent().getDisplay();
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
    }

    private void buildShell()
    {
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
        shell.setImage(IconRegistry.getInstance().getImage(ImageKey.VIEW_IMAGE));
        shell.setLayout(new FillLayout());
        // Image holds native resources and must be freed when the window goes away.
        shell.addListener(SWT.Dispose, event -> disposeImage());

        canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        canvas.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        // Every resize rebuilds the shown image from imageData at the new canvas size.
        canvas.addListener(SWT.Resize, event -> fitImage());
        canvas.addListener(SWT.Paint, event -> paint(event.gc));
        canvas.addKeyListener(new ShortcutKeyAdapter(this, this));
    }

    private void paint(GC gc)
    {
        if (image == null)
        {
            return;
        }
        Rectangle area = canvas.getClientArea();
        Rectangle bounds = image.getBounds();
        // This centers the photo. For example, a canvas of 800 x 600 and an image of 400 x 600
        // draw at (200, 0).
        gc.drawImage(image, (area.width - bounds.width) / 2, (area.height - bounds.height) / 2);
    }

    /**
     * Loads the current photo, sets the title and shows it.
     */
    private void showImage()
    {
        if (images.isEmpty())
        {
            return;
        }
        ImageFile imageFile = images.get(index);
        shell.setText(imageFile.getPath().getFileName().toString());

        Rectangle screen = shell.getMonitor().getBounds();
        // The longer screen side bounds both dimensions, so portrait and landscape photos are
        // capped alike.
        int maxSize = Math.max(screen.width, screen.height);
        try
        {
            ImageData loaded = new ImageData(imageFile.getPath().toString());
            // keep no more pixels than the screen can show, so that fitting stays quick
            imageData = ImageUtils.resizeToFit(loaded, maxSize, maxSize).orElse(loaded);
        }
        catch (SWTException ex)
        {
            LOG.error("Unable to load the image {}", imageFile.getPath(), ex);
            // Clearing the data makes the canvas show black rather than the previous photo, while
            // the title already names the failed file.
            imageData = null;
        }
        fitImage();
    }

    /**
     * Turns the loaded photo by its orientation and fits it into the canvas.
     */
    private void fitImage()
    {
        // The previous Image is freed before each refit. The canvas is redrawn even when nothing
        // new is shown.
        disposeImage();
        Rectangle area = canvas.getClientArea();
        // The client area can be zero before layout or while minimized, and then no image is
        // built.
        if (imageData != null && area.width > 0 && area.height > 0)
        {
            image = ImageUtils.rotateAndResize(images.get(index), imageData, area.width, area.height)
                .map(data -> new Image(shell.getDisplay(), data))
                .orElse(null);
        }
        canvas.redraw();
    }

    private void disposeImage()
    {
        Optional.ofNullable(image)
            .filter(img -> !img.isDisposed())
            .ifPresent(Image::dispose);
        image = null;
    }

    public void showPrevious()
    {
        // Navigation stops at the ends of the list and does not wrap.
        if (index > 0)
        {
            index--;
            showImage();
        }
    }

    public void showNext()
    {
        if (index < images.size() - 1)
        {
            index++;
            showImage();
        }
    }

    public void showFirst()
    {
        // On an empty list the index is already 0, so nothing happens.
        if (index != 0)
        {
            index = 0;
            showImage();
        }
    }

    public void showLast()
    {
        // Without the empty check, the index would become -1.
        if (!images.isEmpty() && index != images.size() - 1)
        {
            index = images.size() - 1;
            showImage();
        }
    }

    public void close()
    {
        // The key handler may ask to close after the shell is already gone.
        if (!shell.isDisposed())
        {
            shell.close();
        }
    }
}
