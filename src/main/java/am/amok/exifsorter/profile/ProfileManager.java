package am.amok.exifsorter.profile;

import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.model.AppProperties;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.rename.ProfileStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the profiles list. Also makes the profiles usable from every location within the application.
 */
public class ProfileManager {

    private static final Logger LOG = LogManager.getLogger(ProfileManager.class);

    /**
     * Single shared instance. It is created lazily by getInstance and cleared by reset, and
     * creation takes no lock.
     */
    private static ProfileManager instance;

    private final AppProperties config;

    private final List<ChangeListener> listeners = new ArrayList<>();

    private final List<Profile> profiles = new ArrayList<>();

    // Files managed by the application
    private final Path profileDir;

    private final Path profilesFile;

    private boolean notificationsSuspended;

    private ProfileManager(final Path configDirectory) {
        Objects.requireNonNull(configDirectory, "No profile directory set");

        profileDir = configDirectory;

        profilesFile = profileDir.resolve(AppConstants.PROFILES_FILE_NAME);
        Path configPath = profileDir.resolve(AppConstants.CONFIG_FILE_NAME);

        // The directory is created before AppProperties and load run, so both work against an
        // existing directory.
        if (!profileDirExists()) {
            createProfileDirectory();
        }

        // config must be assigned before load(), which reads the loaded profile version through
        // getConfig().
        config = new AppProperties(configPath);

        load();
    }

    /**
     * @param configDirectory Directory where configuration will be kept.
     * @return Returns a ProfileManager instance.
     */
    public static ProfileManager getInstance(final Path configDirectory) {

        Path configDir;

        if (configDirectory == null) {
            configDir = Paths.get(AppConstants.USER_HOME).resolve(AppConstants.CONFIG_DIR_NAME);
        } else {
            configDir = configDirectory;
        }

        // The directory only matters on the first call. Later calls return the existing instance
        // whatever path they pass, until reset is called.
        if (instance == null) {
            instance = new ProfileManager(configDir);
        }
        return instance;
    }

    /**
     * Creates an instance with the default configuration directory
     *
     * @return An instance of the ProfileManager
     */
    public static ProfileManager getDefaultInstance() {
        return getInstance(null);
    }

    /**
     * Creates the profile directory
     */
    private void createProfileDirectory() {
        // Checked again here, so calling this is harmless when the directory already exists.
        if (!profileDirExists()) {
            LOG.info("Profile directory does not exist. Creating a new directory.");
            try {
                Files.createDirectories(profileDir);
            } catch (Exception e) {
                // The failure is rethrown unchecked with a localized message naming the directory.
                String errorMsg =
                        MessageFormat.format(Messages.format("Application.exception.failedToCreateConfigurationDirectory"), profileDir);
                LOG.error(errorMsg, e);
                throw new ProcessingException(errorMsg, e);
            }
        }
    }

    /**
     * Checks whether the profile directory already exists.
     *
     * @return Returns true if the directory already exists.
     */
    private boolean profileDirExists() {
        return Files.exists(profileDir);
    }

    /**
     * Sets the default columns used in the app.
     *
     * @param columns The columns to use as defaults
     */
    public void setColumns(final List<Column> columns) {
        this.config.setColumns(columns);
    }

    /**
     * Returns the default columns used in the app.
     *
     * @return Returns the default columns used in the app
     */
    public List<Column> getColumns() {
        return config.getColumns();
    }

    /**
     * Loads all profiles from the file system.
     */
    public void load() {
        try {
            // The current list is replaced only after loading succeeds, so a failed load leaves
            // the previous profiles in place.
            List<Profile> list = ProfileStore.loadProfiles(profilesFile, getConfig().getLoadedProfileVersion());

            profiles.clear();
            profiles.addAll(list);
            notifyListeners();
        } catch (ProcessingException ex) {
            LOG.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Saves profiles to the disk.
     */
    public void save() {
        // Does nothing when the directory is missing; it is not recreated here.
        if (profileDirExists()) {
            ProfileStore.saveProfiles(profilesFile, getProfileList());
        }
    }

    /**
     * Returns the global configuration object.
     *
     * @return Returns the global configuration object.
     */
    public AppProperties getConfig() {
        return config;
    }

    /**
     * Returns all profiles.
     *
     * @return The list of all profiles.
     */
    public List<Profile> getProfileList() {
        // Returns the live list. Changes made through it skip listener notification and the
        // active-profile handling done by add, replace and remove.
        return profiles;
    }

    /**
     * Returns an alphabetically sorted list of all profiles.
     *
     * @return An alphabetically sorted list of all profiles.
     */
    public List<Profile> getSortedProfiles() {
        // Builds a new list on each call. A profile with a null name makes the comparator throw
        // NullPointerException.
        return profiles.stream().sorted(Comparator.comparing(Profile::getProfileName)).collect(Collectors.toList());
    }

    /**
     * Replaces an existing profile with a new one. If afterwards no profile in the
     * list is marked as rename-only, the new profile gets marked.
     *
     * @param oldProfile The profile to be replaced
     * @param newProfile The new profile to replace an existing one with
     * @return True if the profile got replaced, false if there was no such profile in
     * the list.
     */
    public boolean replaceProfile(final Profile oldProfile, final Profile newProfile) {
        boolean replaced = false;

        // Matching uses equals, and only the first equal entry is replaced.
        if (profiles.contains(oldProfile)) {
            int indexOf = profiles.indexOf(oldProfile);
            profiles.set(indexOf, newProfile);
            // If the replaced profile was the active one and the new one is not marked, the new
            // one becomes active.
            if (!this.findActive().isPresent()) {
                newProfile.setDefaultProfile(true);
            }

            replaced = true;
            notifyListeners();
        }

        return replaced;
    }

    /**
     * Removes an existing profile
     *
     * @param profile The profile to remove
     * @return True if the profile was removed, false otherwise
     */
    public boolean removeProfile(final Profile profile) {
        boolean removed = profiles.remove(profile);
        // This runs even when nothing was removed. The first remaining profile becomes active, and
        // an empty list keeps none.
        if (!findActive().isPresent()) {
            this.getProfileList().stream().findFirst().ifPresent(p -> p.setDefaultProfile(true));
        }

        if (removed) {
            notifyListeners();
        }

        return removed;
    }

    /**
     * Adds a profile to the end of the list.
     *
     * @param profile The profile to add.
     * @return True if the profile was added to the end of the list, false otherwise
     */
    public boolean addProfile(final Profile profile) {
        boolean added = false;
        if (!profiles.contains(profile)) {
            // The new profile's flag is always overwritten: it becomes active only if no profile
            // is active yet.
            profile.setDefaultProfile(!findActive().isPresent());
            added = profiles.add(profile);
            if (added) {
                notifyListeners();
            }
        }

        return added;
    }

    /**
     * Writes the global configuration back to the disk.
     */
    public void saveConfig() throws IOException {
        this.config.save();
    }

    /**
     * Returns the configuration file path.
     *
     * @return Returns the configuration file path.
     */
    public Path getConfigPath() {
        return this.config != null ? this.config.getFilePath() : null;
    }

    /**
     * Adds a change listener to the ProfileManager.
     *
     * @param listener The change listener to add
     */
    public void addListener(final ChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes a change listener from the ProfileManager.
     *
     * @param listener The change listener to remove
     * @return True if the listener was removed, false if no changes where made
     */
    public boolean removeListener(final ChangeListener listener) {
        return this.listeners.remove(listener);
    }

    /**
     * Returns the active profile.
     *
     * @return The active profile or an empty Optional if there is none
     */
    public Optional<Profile> findActive() {
        // If several profiles are marked, any one of them may be returned.
        return profiles.stream().filter(Profile::isDefaultProfile).findAny();
    }

    /**
     * Used to reset the ProfileManager to null. Test-Hook!
     */
    public static void reset() {
        // The next getInstance call builds a fresh manager and reloads from disk.
        instance = null;
    }

    /**
     * Resumes notifications if they have previously been suspended.
     */
    public void resumeNotifications() {
        // Changes made while suspended are not replayed, and resuming sends no notification.
        this.notificationsSuspended = false;
    }

    /**
     * Suspends change notification until re-enabled
     */
    public void suspendNotifications() {
        this.notificationsSuspended = true;
    }

    /**
     * Sets a given profile to the active profile.
     *
     * @param profile The profile to set as active
     */
    public void setActive(final Profile profile) {
        // Sends no change notification. It marks the given profile even if that profile is not in
        // the list.
        profiles.stream().forEach(p -> p.setDefaultProfile(false));
        profile.setDefaultProfile(true);
    }

    private void notifyListeners() {
        if (notificationsSuspended) {
            return;
        }
        // Listeners run in registration order. Adding or removing a listener from inside
        // listChanged makes ArrayList.forEach throw ConcurrentModificationException.
        this.listeners.forEach(ChangeListener::listChanged);
    }
}
