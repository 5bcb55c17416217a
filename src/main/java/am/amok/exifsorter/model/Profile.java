package am.amok.exifsorter.model;

import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.model.SettingsTypes.SortKey;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * Stores values for renaming and moving image files.
 */
public class Profile {

    private UUID profileId;
    private String profileName;
    private boolean renameOnly;
    private Path destinationFolder;
    private String subfolderPattern;
    private String filePattern;
    private Path exportPath;
    private OperationMode copyMode;
    private int sequenceNumber;
    private SortKey separator;
    private boolean overwriteExisting;
    private boolean deleteSource;
    private boolean useExifDate;
    private boolean keepTimestamps;
    private boolean preserveFolders;
    private int padWidth;
    private int startNumber;
    private int counterOffset;
    private int maxLength;
    private int minLength;
    private int limit;

    public Profile(String profileName) {
        super();
        this.profileName = profileName;
        this.profileId = UUID.randomUUID();
    }

    public Profile() {
        this((String) null);
    }

    public Profile(Profile source) {
        this(source, false);
    }

    public Profile(Profile source, boolean keepId) {
        super();
        Objects.requireNonNull(source, "Source profile must be non null");
        if (keepId) {
            profileId = source.profileId;
        } else {
            profileId = UUID.randomUUID();
        }
        useExifDate = source.useExifDate;
        overwriteExisting = source.overwriteExisting;
        renameOnly = source.renameOnly;
        destinationFolder = source.destinationFolder;
        subfolderPattern = source.subfolderPattern;
        filePattern = source.filePattern;
        counterOffset = source.counterOffset;
        startNumber = source.startNumber;
        padWidth = source.padWidth;
        maxLength = source.maxLength;
        minLength = source.minLength;
        limit = source.limit;
        sequenceNumber = source.sequenceNumber;
        preserveFolders = source.preserveFolders;
        profileName = source.profileName;
        keepTimestamps = source.keepTimestamps;
        separator = source.separator;
        copyMode = source.copyMode;
        exportPath = source.exportPath;
        deleteSource = source.deleteSource;
    }


    public static Profile createDefault() {
        final var result = new Profile();
        result.setSubfolderPattern("%year%%dir%%month%%dir%%day%");
        result.setFilePattern("%year%%month%%day%_%hour%%minute%");
        result.setSequenceNumber(2);
        result.setSeparator(SortKey.HYPHEN);
        result.setCopyMode(OperationMode.COPY);
        result.setKeepTimestamps(true);
        return result;
    }

    @Override
    public String toString() {
        return "Profile [id=" + profileId + ", profileName=" + profileName + "]";
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    public void setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    @Override
    public int hashCode() {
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

    public Path getExportPath() {
        return exportPath;
    }

    public void setExportPath(Path exportPath) {
        this.exportPath = exportPath;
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

    public boolean isDeleteSource() {
        return deleteSource;
    }

    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    public int getPadWidth() {
        return padWidth;
    }

    public void setPadWidth(int padWidth) {
        this.padWidth = padWidth;
    }

    public int getStartNumber() {
        return startNumber;
    }

    public void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getCounterOffset() {
        return counterOffset;
    }

    public void setCounterOffset(int counterOffset) {
        this.counterOffset = counterOffset;
    }

    public boolean isUseExifDate() {
        return useExifDate;
    }

    public void setUseExifDate(boolean useExifDate) {
        this.useExifDate = useExifDate;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isRenameOnly() {
        return renameOnly;
    }

    public void setRenameOnly(boolean renameOnly) {
        this.renameOnly = renameOnly;
    }

    public boolean isPreserveFolders() {
        return preserveFolders;
    }

    public void setPreserveFolders(boolean preserveFolders) {
        this.preserveFolders = preserveFolders;
    }

    public boolean isKeepTimestamps() {
        return keepTimestamps;
    }

    public void setKeepTimestamps(boolean keepTimestamps) {
        this.keepTimestamps = keepTimestamps;
    }


    public void setSeparatorByIndex(int separatorIndex) {
        separator = SortKey.values().length > separatorIndex ? SortKey.values()[separatorIndex] : null;
    }

    public void setCopyModeByName(String copyModeName) {
        copyMode = copyModeName != null ? OperationMode.valueOf(copyModeName) : null;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public void setProfileId(UUID profileId) {
        this.profileId = profileId;
    }

}
