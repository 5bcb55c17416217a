package am.amok.exifsorter.profile;

/**
 * Called after profiles are loaded, added, replaced or removed, unless ProfileManager has
 * notifications suspended.
 */
@FunctionalInterface
public interface ChangeListener {

    /**
     * Notifies a listener that the list of profiles has been changed.
     */
    void listChanged();
}
