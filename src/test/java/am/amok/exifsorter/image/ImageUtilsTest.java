/*
 * Exercises ImageUtils.rotateAndResize and resizeToFit on SWT ImageData. The EXIF orientation
 * stored on an ImageFile decides whether the picture is turned or mirrored, and the result is
 * scaled to fit a bounding box with its aspect ratio kept. One test decodes a JPEG fixture from
 * the classpath. The other builds a small 24-bit image whose rows end in padding, so a mirror must
 * move pixels within each row and leave the padding alone.
 */
package am.amok.exifsorter.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.SettingsTypes.Orientation;
import am.amok.exifsorter.model.tag.ExifTag;

import java.io.InputStream;
import java.nio.file.Path;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    @Test
    void rotateAndResizeTurnsRightSideTopAndFitsBounds() throws Exception {
        // photo.jpg is 64x48, blue at the top and orange at the bottom: turned clockwise the orange is on the left
        final ImageData data;
        try (InputStream in = getClass().getResourceAsStream("/photo.jpg")) {
            data = new ImageData(in);
        }
        final ImageFile imageFile = new ImageFile(Path.of("photo.jpg"));
        imageFile.setValue(ExifTag.ES_ORIENTATION, Orientation.RIGHT_SIDE_TOP);

        // A clockwise turn swaps the sides, so 64x48 becomes 48x64; a 100x100 box is larger than
        // both, so no scaling takes place.
        final ImageData turned = ImageUtils.rotateAndResize(imageFile, data, 100, 100).orElseThrow();
        assertEquals(48, turned.width);
        assertEquals(64, turned.height);
        // Row 32 is mid-height. After the turn, column 0 should hold the orange side, which has
        // more red, and column 47 the blue side.
        assertTrue(red(turned, 0, 32) > red(turned, 47, 32));

        // The turned 48x64 picture is fitted into 40x40, where the height limits it. The factor is
        // 40/64 = 0.625, so the width becomes 48 × 0.625 = 30.
        final ImageData fitted = ImageUtils.rotateAndResize(imageFile, data, 40, 40).orElseThrow();
        assertEquals(30, fitted.width);
        assertEquals(40, fitted.height);

        // a box wider than the picture: the height bounds it
        final ImageData wide = ImageUtils.resizeToFit(data, 12, 100).orElseThrow();
        // With bounds 12 and 100, the 48 side scales to 12 by a factor of 0.25, and 64 × 0.25 = 16
        // stays within 100.
        assertEquals(16, wide.width);
        assertEquals(12, wide.height);
    }

    @Test
    void mirroringKeepsRowsOfPaddedImage() {
        // 5 pixels of 3 bytes fill 15 of the 16 bytes of a row
        final ImageData data = new ImageData(5, 2, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        // Row 0 gets the values 0, 0x10 … 0x40 and row 1 gets 0xFF0000 … 0xFF0004, so every
        // position is distinct and a mirrored row must read them in reverse.
        for (int x = 0; x < 5; x++) {
            data.setPixel(x, 0, 0x10 * x);
            data.setPixel(x, 1, 0xFF0000 + x);
        }
        final ImageFile imageFile = new ImageFile(Path.of("photo.jpg"));
        // TOP_RIGHT_SIDE is expected to flip each row left to right without turning, as the loop
        // below checks position by position.
        imageFile.setValue(ExifTag.ES_ORIENTATION, Orientation.TOP_RIGHT_SIDE);

        final ImageData mirrored = ImageUtils.rotateAndResize(imageFile, data, 100, 100).orElseThrow();
        for (int x = 0; x < 5; x++) {
            assertEquals(0x10 * (4 - x), mirrored.getPixel(x, 0));
            assertEquals(0xFF0000 + 4 - x, mirrored.getPixel(x, 1));
        }
    }

    /**
     * Gets the red channel of a pixel by mapping its raw value through the image's palette.
     */
    private static int red(final ImageData data, final int x, final int y) {
        final RGB rgb = data.palette.getRGB(data.getPixel(x, y));
        return rgb.red;
    }
}
