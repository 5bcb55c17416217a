/*
 * Holds the settings of one rename and move profile: source and destination folders, subfolder and
 * file name patterns, counter options and six time components from years to seconds. Identity
 * rests only on profileId, so equals and hashCode ignore every other field, and two profiles with
 * identical settings but different ids are unequal. The copy constructor duplicates every field
 * and either keeps the id or draws a fresh random one, letting a copy stand for the same profile
 * or for a new one. createDefault fills in patterns, digit count, separator, copy mode and
 * subfolder search on top of a fresh profile.
 */
package am.amok.exifsorter.model;

import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.model.SettingsTypes.SortKey;
import am.amok.exifsorter.profile.AppConstants;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * Stores values for renaming and moving image files.
 */
public class Profile {

    /**
     * Random on construction unless copied with keepId or set explicitly; the only field that
     * equals and hashCode consult.
     */
    private UUID profileId;
    private String profileName;
    private boolean defaultProfile;
    private Path destinationFolder;
    private String subfolderPattern;
    private String filePattern;
    private Path sourceFolder;
    private OperationMode copyMode;
    private int numberOfDigits;
    private SortKey separator;
    private boolean alwaysCount;
    private boolean startWithZero;
    private boolean changeDate;
    private boolean searchSubdirectories;
    private boolean processSidecarFiles;
    /**
     * The six time components all start at zero and are copied one by one by the copy constructor.
     */
    private int days;
    private int months;
    private int years;
    private int hours;
    private int minutes;
    private int seconds;

    /**
     * Every profile built here gets a fresh random id; the name may be null.
     */
    public Profile(String profileName) {
        super();
        this.profileName = profileName;
        this.profileId = UUID.randomUUID();
    }

    public Profile() {
        // The cast selects the String constructor, since a bare null would be ambiguous between it
        // and the Profile copy constructor.
        this((String) null);
    }

    public Profile(Profile source) {
        // A plain copy gets its own new id, so it never equals its source.
        this(source, false);
    }

    /**
     * With keepId true the copy equals the source; otherwise the new random id makes it a distinct
     * profile with the same settings.
     */
    public Profile(Profile source, boolean keepId) {
        super();
        // A null source fails at once with a NullPointerException carrying this message.
        Objects.requireNonNull(source, "Source profile must be non null");
        if (keepId) {
            profileId = source.profileId;
        } else {
            profileId = UUID.randomUUID();
        }
        changeDate = source.changeDate;
        alwaysCount = source.alwaysCount;
        defaultProfile = source.defaultProfile;
        destinationFolder = source.destinationFolder;
        subfolderPattern = source.subfolderPattern;
        filePattern = source.filePattern;
        years = source.years;
        months = source.months;
        days = source.days;
        hours = source.hours;
        minutes = source.minutes;
        seconds = source.seconds;
        numberOfDigits = source.numberOfDigits;
        processSidecarFiles = source.processSidecarFiles;
        profileName = source.profileName;
        searchSubdirectories = source.searchSubdirectories;
        separator = source.separator;
        copyMode = source.copyMode;
        sourceFolder = source.sourceFolder;
        startWithZero = source.startWithZero;
    }


    /**
     * Fields not set here keep their Java defaults: booleans false, time components zero, folders
     * and profile name null.
     */
    public static Profile createDefault() {
        final var result = new Profile();
        result.setSubfolderPattern(AppConstants.DEFAULT_DIR_FORMAT);
        result.setFilePattern(AppConstants.DEFAULT_FILE_FORMAT);
        result.setNumberOfDigits(2);
        result.setSeparator(SortKey.HYPHEN);
        result.setCopyMode(OperationMode.COPY);
        result.setSearchSubdirectories(true);
        return result;
    }

    @Override
    public String toString() {
        return "Profile [id=" + profileId + ", profileName=" + profileName + "]";
    }

    public boolean isAlwaysCount() {
        return alwaysCount;
    }

    public void setAlwaysCount(boolean alwaysCount) {
        this.alwaysCount = alwaysCount;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        return Objects.hash(profileId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass never equals a Profile, even with
        // the same id.
        if (getClass() != o.getClass()) {
            return false;
        }
        final var other = (Profile) o;
        return Objects.equals(profileId, other.profileId);
    }

    public Path getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(Path destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public String getSubfolderPattern() {
        return subfolderPattern;
    }

    public boolean hasSubfolderPattern() {
        // Null and the empty string both count as no pattern; a string of only spaces still counts
        // as a pattern.
        return subfolderPattern != null && !subfolderPattern.isEmpty();
    }

    public void setSubfolderPattern(String subfolderPattern) {
        this.subfolderPattern = subfolderPattern;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public Path getSourceFolder() {
        return sourceFolder;
    }

    public void setSourceFolder(Path sourceFolder) {
        this.sourceFolder = sourceFolder;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public OperationMode getCopyMode() {
        return copyMode;
    }

    public void setCopyMode(OperationMode copyMode) {
        this.copyMode = copyMode;
    }

    public SortKey getSeparator() {
        return separator;
    }

    public void setSeparator(SortKey separator) {
        this.separator = separator;
    }

    public boolean isStartWithZero() {
        return startWithZero;
    }

    public void setStartWithZero(boolean startWithZero) {
        this.startWithZero = startWithZero;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public int getNumberOfDigits() {
        return numberOfDigits;
    }

    public void setNumberOfDigits(int numberOfDigits) {
        this.numberOfDigits = numberOfDigits;
    }

    public int getYears() {
        return years;
    }

    public void setYears(int years) {
        this.years = years;
    }

    public boolean isChangeDate() {
        return changeDate;
    }

    public void setChangeDate(boolean changeDate) {
        this.changeDate = changeDate;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(boolean defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    public boolean isProcessSidecarFiles() {
        return processSidecarFiles;
    }

    public void setProcessSidecarFiles(boolean processSidecarFiles) {
        this.processSidecarFiles = processSidecarFiles;
    }

    public boolean isSearchSubdirectories() {
        return searchSubdirectories;
    }

    public void setSearchSubdirectories(boolean searchSubdirectories) {
        this.searchSubdirectories = searchSubdirectories;
    }


    public void setSeparatorByIndex(int separatorIndex) {
        // An index past the last constant yields null, so if SortKey had three constants, index 3
        // would give null; a negative index passes the check and the array access throws
        // ArrayIndexOutOfBoundsException.
        separator = SortKey.values().length > separatorIndex ? SortKey.values()[separatorIndex] : null;
    }

    public void setCopyModeByName(String copyModeName) {
        // Null clears the mode; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        copyMode = copyModeName != null ? OperationMode.valueOf(copyModeName) : null;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public void setProfileId(UUID profileId) {
        // Changing the id changes equals and hashCode, so a profile already held in a hash-based
        // set or as a map key would no longer be found under its old hash.
        this.profileId = profileId;
    }

}
