package am.amok.exifsorter.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import lombok.SneakyThrows;

/**
 * Loads the program's icons from the classpath on first use and keeps them until {@link #dispose()}.
 */
public final class IconRegistry {

    private static final Logger LOG = LogManager.getLogger(IconRegistry.class);

    private static final String IMAGE_PATH = "/am/amok/exifsorter/ui/images/";

    private static final IconRegistry INSTANCE = new IconRegistry();

    private final Map<ImageKey, Image> images = new ConcurrentHashMap<>();

    private IconRegistry() {
    }

    public static IconRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the image of a key, loading it on first use.
     *
     * @param key the image key
     * @return the shared image; do not dispose it
     */
    public Image getImage(final ImageKey key) {
        // Each key is loaded at most once, even from several threads. A load that throws stores
        // nothing, so the next call tries again.
        return images.computeIfAbsent(key, IconRegistry::load);
    }

    /**
     * Lets the IOException from closing the stream leave the computeIfAbsent lambda without being
     * declared.
     */
    @SneakyThrows(IOException.class)
    private static Image load(final ImageKey key) {
        LOG.debug("Loading image {}", key.getFileName());
        try (InputStream in = IconRegistry.class.getResourceAsStream(IMAGE_PATH + key.getFileName())) {
            return new Image(Display.getDefault(), in);
        }
    }

    /**
     * Disposes all loaded images.
     */
    public void dispose() {
        // Images handed out before this point are disposed too. Clearing the map makes the next
        // getImage load a fresh copy.
        images.values().forEach(Image::dispose);
        images.clear();
    }
}
