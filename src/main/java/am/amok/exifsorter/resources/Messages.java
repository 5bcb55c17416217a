package am.amok.exifsorter.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Message bundle class to fetch localized strings
 */
public class Messages {

    private static final Logger LOG = LogManager.getLogger(Messages.class);

    private Messages() {
    }

    private static final String BUNDLE_NAME = "am.amok.exifsorter.messages.applicationMessages";

    /**
     * Loaded once at class initialization. A missing bundle makes the first use of Messages fail
     * with ExceptionInInitializerError.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Format a message with params
     *
     * @param key  Message key
     * @param args String parameters for the message
     * @return Returns a formatted string.
     */
    public static String format(final String key, Object... args) {
        try {
            // MessageFormat treats single quotes as quoting, so a literal apostrophe in bundle
            // text must be written twice.
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            LOG.error(e.getMessage(), e);
            // A missing key yields "!key!", so the gap shows in the UI instead of throwing.
            return '!' + key + '!';
        }
    }

    /**
     * Get a message without formatting
     *
     * @param key Message key
     * @return Returns the message text, or the key between exclamation marks when it is missing.
     */
    public static String getString(final String key) {
        try {
            // Returned unformatted: placeholders like {0} and doubled quotes appear exactly as
            // written.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            LOG.error(e.getMessage(), e);
            return '!' + key + '!';
        }
    }

    /**
     * Get a message without formatting, same as {@link #getString(String)}
     *
     * @param key Message key
     * @return Returns the message text.
     */
    public static String get(final String key) {
        return getString(key);
    }
}
