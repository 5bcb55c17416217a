/*
 * Looks up localized tag names in a resource bundle. When a key is missing, it logs the error and
 * returns the key between exclamation marks.
 */
package am.amok.exifsorter.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Message bundle class to get localized meta tag strings.
 */
public class TagMessages {

    private static final Logger LOG = LogManager.getLogger(TagMessages.class);

    private TagMessages() {
    }

    private static final String BUNDLE_NAME = "am.amok.exifsorter.messages.tags";

    /**
     * Not final, so reload can swap in a freshly loaded bundle; getTag always reads the current
     * one.
     */
    private static ResourceBundle bundle = loadBundle();

    private static ResourceBundle loadBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }

    public static String getTag(final String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            LOG.error(e.getMessage(), e);
            return '!' + key + '!';
        }
    }

    /**
     * Reloads the tags
     */
    public static void reload() {
        bundle = loadBundle();
    }
}
