/*
 * Static helpers that turn image data into display-ready SWT thumbnails, plus one AWT scaling
 * helper. createThumbnail loads either the embedded metadata thumbnail or the full file and hands
 * its ImageData to rotateAndResize. That method first applies the EXIF orientation through
 * applyOrientation, which calls rotateData and then flipData. It then shrinks the result through
 * resizeToFit, computeFitBounds and scaleData. Rotation and flipping copy pixels byte by byte into
 * new buffers and leave the input untouched, and scaleImage separately stretches a BufferedImage
 * to an exact size.
 */
package am.amok.exifsorter.image;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.SettingsTypes.Orientation;
import am.amok.exifsorter.model.tag.ExifTag;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class ImageUtils {

    private static final Logger logger = LogManager.getLogger(ImageUtils.class);

    private ImageUtils() {
        // no public constructor for static helper class
    }

    /**
     * Draws the source stretched to exactly width by height, so the aspect ratio is not kept, and
     * the RGB target type drops any alpha channel. The graphics context is disposed once drawing
     * is done.
     */
    public static BufferedImage scaleImage(BufferedImage image, int width, int height) {
        var newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var graphics = newImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return newImage;
    }

    /**
     * Compares aspect ratios by cross-multiplying in long arithmetic, so large dimensions cannot
     * overflow int. The limiting side is pinned to its maximum and the other side is scaled and
     * truncated. Example: a 4000x2000 image into 800 wide by 600 high gives 2,400,000 > 1,600,000,
     * so width wins with scale 0.2 and the result is 800x400. Equal ratios take the height branch.
     * Note that height comes before width in the parameters.
     */
    public static Rectangle computeFitBounds(int maxHeight, int maxWidth, int imageWidth, int imageHeight) {
        int newWidth;
        int newHeight;
        double scale;
        if ((long) imageWidth * maxHeight > (long) maxWidth * imageHeight) {
            scale = (double) maxWidth / imageWidth;
            newWidth = maxWidth;
            newHeight = (int) (imageHeight * scale);
        } else {
            scale = (double) maxHeight / imageHeight;
            newHeight = maxHeight;
            newWidth = (int) (imageWidth * scale);
        }
        return new Rectangle(0, 0, newWidth, newHeight);
    }

    /**
     * Returns empty when the image already fits both bounds, so callers must keep the original
     * data then. Only an image exceeding a bound is scaled, and the scale is then below one.
     */
    public static Optional<ImageData> resizeToFit(ImageData imageData, int maxHeight, int maxWidth) {
        if (imageData == null) {
            return Optional.empty();
        }
        int width = imageData.width;
        int height = imageData.height;

        Optional<ImageData> scaled = Optional.empty();
        if (maxWidth < width || maxHeight < height) {
            var bounds = computeFitBounds(maxHeight, maxWidth, width, height);
            scaled = scaleData(imageData, bounds.width, bounds.height);
            logger.debug("Resized the image from {}x{} to {}x{}", width, height, bounds.width, bounds.height);
        }
        return scaled;
    }

    public static Optional<ImageData> scaleData(ImageData src, int newWidth, int newHeight) {
        return Optional.ofNullable(src)
                       .map(imageData -> imageData.scaledTo(newWidth, newHeight));

    }

    /**
     * Uses the thumbnail bytes stored in metadata and treats an empty array as absent; only when
     * there are none does it decode the full file. Returns null when nothing could be loaded or
     * any step throws, and errors are logged, not propagated. The returned Image holds native
     * resources that the caller must dispose.
     */
    public static Image createThumbnail(Display display, ImageFile imageFile, int maxWidth, int maxHeight) {
        Image thumbnail = null;
        Image loaded = null;
        Optional<byte[]> thumbnailBytes = imageFile.<byte[]>getValue(ExifTag.ES_THUMBNAIL)
                                              .filter(data -> data.length != 0);
        try {
            if (thumbnailBytes.isPresent()) {
                try (var in = new ByteArrayInputStream(thumbnailBytes.get())) {
                    loaded = new Image(display, in);
                }
            } else {
                logger.debug("No thumbnail in metadata found, creating a new thumb image");
                var path = imageFile.getPath();
                if (Files.exists(path)) {
                    loaded = new Image(display, path.toString());
                }
            }
            if (loaded == null) {
                return null;
            }
            var resized = rotateAndResize(imageFile, loaded.getImageData(), maxWidth, maxHeight);
            if (resized.isPresent()) {
                thumbnail = new Image(display, resized.get());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // The intermediate image is released on success and failure alike; only the new
            // thumbnail outlives this call.
            if (loaded != null && !loaded.isDisposed()) {
                loaded.dispose();
            }
        }
        return thumbnail;
    }

    /**
     * Orientation is applied before resizing so the size limits are checked against the rotated
     * dimensions, because a quarter turn swaps width and height. When a step returns empty, the
     * data from the previous step is kept. A missing orientation tag becomes null, which
     * applyOrientation treats as no change.
     */
    public static Optional<ImageData> rotateAndResize(ImageFile imageFile, ImageData imageData, int maxWidth, int maxHeight) {
        if (imageData == null) {
            return Optional.empty();
        }
        logger.debug("Rotating and resizing the image");
        Optional<ImageData> rotated = applyOrientation(imageData,
                imageFile.<Orientation>getValue(ExifTag.ES_ORIENTATION).orElse(null));
        if (rotated.isPresent()) {
            imageData = rotated.get();
        }
        Optional<ImageData> resized = resizeToFit(imageData, maxHeight, maxWidth);
        if (resized.isPresent()) {
            imageData = resized.get();
        }
        return Optional.ofNullable(imageData);
    }

    /**
     * Fix orientation of an image.
     *
     * @param imageData   ImageData
     * @param orientation Orientation as value
     * @return Optional Fixed orientation ImageData
     */
    private static Optional<ImageData> applyOrientation(ImageData imageData, Orientation orientation) {
        if (imageData == null || orientation == null) {
            return Optional.empty();
        }


        // flip stays null when no mirroring is needed; false mirrors left to right and true
        // mirrors top to bottom, as flipData reads it. A rotation of 0 means none, since SWT.DOWN,
        // SWT.LEFT and SWT.RIGHT are all non-zero.
        Boolean flip = null;
        int rotation = 0;
        /*
         * The pictures where taken with the camera being in a certain angle, so the correct view
         * results from rotating the view accordingly.
         */
        switch (orientation) {
        case TOP_RIGHT_SIDE:
            flip = false;
            break;
        case BOTTOM_LEFT_SIDE:
            flip = true;
            break;
        case BOTTOM_RIGHT_SIDE:
            rotation = SWT.DOWN;
            break;
        case RIGHT_SIDE_TOP:
            rotation = SWT.RIGHT;
            break;
        case LEFT_SIDE_BOTTOM:
            rotation = SWT.LEFT;
            break;
        // Order matters here. Rotating right maps (x, y) to (H-1-y, x), and the horizontal mirror
        // that follows gives (y, x), a transpose. Mirroring first would give the other diagonal.
        case LEFT_SIDE_TOP:
            flip = false;
            rotation = SWT.RIGHT;
            break;
        case RIGHT_SIDE_BOTTOM:
            flip = false;
            rotation = SWT.LEFT;
            break;
        // Any other orientation leaves flip null and rotation 0, so the data comes back unchanged
        // but still present.
        default:
        }
        /*
         * An image can be rotated only in one direction at a time
         */
        if (rotation != 0) {
            imageData = rotateData(imageData, rotation);
            if (logger.isDebugEnabled()) {
                var direction = "";
                switch (rotation) {
                case SWT.RIGHT:
                    direction = "to the right";
                    break;
                case SWT.LEFT:
                    direction = "to the left";
                    break;
                case SWT.DOWN: // 180
                    direction = "180 degrees";
                    break;
                default:
                }
                logger.debug("Rotated the image {}", direction);
            }
        }
        if (flip != null) {
            imageData = flipData(imageData, flip);
            if (logger.isDebugEnabled()) {
                logger.debug("Flipped the image {}", flip ? "vertical" : "horizontal");
            }
        }
        return Optional.ofNullable(imageData);
    }

    /**
     * Rotates an image.
     *
     * @param imageData ImageData to rotate
     * @param rotation  Rotation direction
     * @return New ImageData object, rotated
     */
    private static ImageData rotateData(ImageData imageData, int rotation) {
        if (imageData == null) {
            return null;
        }
        // Bytes per pixel comes from the padded line length; for example, 300 bytes per line at
        // width 100 gives 3. Destination lines carry no padding: they are height times
        // bytesPerPixel long for a quarter turn and width times bytesPerPixel long for a half
        // turn.
        var bytesPerPixel = imageData.bytesPerLine / imageData.width;
        var destBytesPerLine = (rotation == SWT.DOWN) ? imageData.width * bytesPerPixel : imageData.height * bytesPerPixel;
        var newData = new byte[(rotation == SWT.DOWN) ? imageData.height * destBytesPerLine : imageData.width * destBytesPerLine];
        // These are set inside the loop to the output dimensions, swapped for quarter turns, and
        // stay 0 if the source has no pixels.
        int width = 0;
        int height = 0;
        for (int srcY = 0; srcY < imageData.height; srcY++) {
            for (int srcX = 0; srcX < imageData.width; srcX++) {
                int destX = 0;
                int destY = 0;
                int destIndex = 0;
                int srcIndex = 0;

                switch (rotation) {
                case SWT.DOWN:
                    destX = imageData.width - srcX - 1;
                    destY = imageData.height - srcY - 1;
                    width = imageData.width;
                    height = imageData.height;
                    break;
                // This is a counter-clockwise quarter turn, in which (x, y) goes to (y, W-1-x).
                // For a 4x3 source, the top-left pixel (0, 0) lands at (0, 3), the bottom-left of
                // the 3x4 result.
                case SWT.LEFT:
                    destX = srcY;
                    destY = imageData.width - srcX - 1;
                    width = imageData.height;
                    height = imageData.width;
                    break;
                // This is a clockwise quarter turn, in which (x, y) goes to (H-1-y, x). For a 4x3
                // source, (0, 0) lands at (2, 0), the top-right of the 3x4 result.
                case SWT.RIGHT:
                    destX = imageData.height - srcY - 1;
                    destY = srcX;
                    width = imageData.height;
                    height = imageData.width;
                    break;
                }

                destIndex = (destY * destBytesPerLine) + (destX * bytesPerPixel);
                srcIndex = (srcY * imageData.bytesPerLine) + (srcX * bytesPerPixel);
                System.arraycopy(imageData.data, srcIndex, newData, destIndex, bytesPerPixel);
            }
        }
        try {
            // A scanline pad of 1 matches the unpadded destination lines built above. If the
            // constructor rejects the data, the caller gets the unrotated original back.
            return new ImageData(width, height, imageData.depth, imageData.palette, 1, newData);
        } catch (Exception e) {
            logger.warn("Unable to rotate the image", e);
            return imageData;
        }
    }

    /**
     * Flips an image.
     *
     * @param imageData ImageData
     * @param vertical  True if vertical, else horizontal
     * @return Flipped ImageData
     */
    public static ImageData flipData(ImageData imageData, boolean vertical) {
        // imageData must not be null, since it is dereferenced at once. The output keeps the
        // source's size, line length and scanline pad, so the padding bytes at the end of each row
        // stay zero in the new buffer.
        var bytesPerPixel = imageData.bytesPerLine / imageData.width;
        var destBytesPerLine = imageData.bytesPerLine;
        var newData = new byte[imageData.data.length];
        for (int srcY = 0; srcY < imageData.height; srcY++) {
            for (int srcX = 0; srcX < imageData.width; srcX++) {
                int destX = 0;
                int destY = 0;
                int destIndex = 0;
                int srcIndex = 0;
                // Vertical mirrors rows, so y becomes H-1-y; horizontal mirrors columns, so x
                // becomes W-1-x. At width 4, the pixel at x 0 moves to x 3.
                if (vertical) {
                    destX = srcX;
                    destY = imageData.height - srcY - 1;
                } else {
                    destX = imageData.width - srcX - 1;
                    destY = srcY;
                }
                destIndex = (destY * destBytesPerLine) + (destX * bytesPerPixel);
                srcIndex = (srcY * imageData.bytesPerLine) + (srcX * bytesPerPixel);
                System.arraycopy(imageData.data, srcIndex, newData, destIndex, bytesPerPixel);
            }
        }
        return new ImageData(imageData.width, imageData.height, imageData.depth, imageData.palette, imageData.scanlinePad, newData);
    }
}
