/*
 * Holds the configuration as string key-value pairs that FileUtils loads and stores, with typed
 * getters and setters converting in both directions. Flags go through getFlag and setFlag, and
 * numbers through getInteger, which turns a missing or malformed value into null. setOrRemove
 * deletes a key when given null, so an absent key means "use the default". The loaded profile
 * version is kept only at run time: prepareForStore drops it, and save restores it after writing.
 * Columns are stored as one comma-joined list of names.
 */
package am.amok.exifsorter.model;

import am.amok.exifsorter.model.SettingsTypes.DateSource;
import am.amok.exifsorter.model.SettingsTypes.Language;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.MetadataType;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.rename.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The program's configuration, kept in the configuration file. Flags are stored as yes / no.
 */
public class AppProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * A column name that contained a comma would be split into two unknown names, and both would
     * be dropped when read.
     */
    private static final String COLUMN_SEPARATOR = ",";

    /**
     * Kept out of Java serialization of this Properties; after deserializing, the path would be
     * null.
     */
    private final transient Path filePath;

    /**
     * @param filePath the configuration file, loaded when it exists
     */
    public AppProperties(Path filePath) {
        super();
        this.filePath = filePath;
        // When the file is missing the table stays empty, so every getter returns its default.
        if (Files.exists(filePath)) {
            FileUtils.loadProperties(filePath, this);
        }
    }

    public Path getFilePath() {
        return filePath;
    }

    /**
     * Writes the configuration to its file.
     *
     * @throws IOException when the file cannot be written
     */
    public void save() throws IOException {
        // The version is captured before storing and set back afterwards, so it is still present
        // in memory after save, whatever storing does with the key.
        final Double version = getLoadedProfileVersion();
        FileUtils.storeProperties(filePath, this);
        setLoadedProfileVersion(version);
    }

    /**
     * Removes the values that are only kept while the program runs.
     */
    public void prepareForStore() {
        remove(AppConstants.KEY_LOADED_PROFILE_VERSION);
    }

    /**
     * @param version the program version that wrote the loaded file, null if unknown
     */
    public void setLoadedProfileVersion(Double version) {
        setOrRemove(AppConstants.KEY_LOADED_PROFILE_VERSION, version);
    }

    public Double getLoadedProfileVersion() {
        // A malformed stored value makes Double.valueOf throw NumberFormatException; unlike
        // getInteger, nothing here catches it.
        return Optional.ofNullable(getProperty(AppConstants.KEY_LOADED_PROFILE_VERSION))
                       .map(Double::valueOf)
                       .orElse(null);
    }

    public boolean isCheckVersion() {
        return getFlag(AppConstants.KEY_VERSION_CHECK, false);
    }

    public void setCheckVersion(boolean checkVersion) {
        setFlag(AppConstants.KEY_VERSION_CHECK, checkVersion);
    }

    public boolean isUseProxy() {
        return getFlag(AppConstants.KEY_USE_PROXY, false);
    }

    public void setUseProxy(boolean useProxy) {
        setFlag(AppConstants.KEY_USE_PROXY, useProxy);
    }

    /**
     * @return the proxy host, null when none is set
     */
    public String getProxyHost() {
        return getProperty(AppConstants.KEY_PROXY_HOST);
    }

    public void setProxyHost(String proxyHost) {
        // A blank host removes the key and any other host is trimmed; for example, " abc " is
        // stored as "abc" and " " is not stored.
        setOrRemove(AppConstants.KEY_PROXY_HOST, proxyHost == null || proxyHost.isBlank() ? null : proxyHost.trim());
    }

    /**
     * @return the proxy port, null when none is set
     */
    public Integer getProxyPort() {
        return getInteger(AppConstants.KEY_PROXY_PORT);
    }

    public void setProxyPort(Integer proxyPort) {
        setOrRemove(AppConstants.KEY_PROXY_PORT, proxyPort);
    }

    public boolean isShowSplash() {
        return getFlag(AppConstants.KEY_SPLASH, true);
    }

    public void setShowSplash(boolean showSplash) {
        setFlag(AppConstants.KEY_SPLASH, showSplash);
    }

    /**
     * @return the language, as {@link java.util.Locale#toString()}; English by default
     */
    public String getLanguage() {
        // When unset, this returns the English locale's string form, "en".
        return getProperty(AppConstants.KEY_LANGUAGE, Language.ENGLISH.toLocale().toString());
    }

    public void setLanguage(String language) {
        setOrRemove(AppConstants.KEY_LANGUAGE, language);
    }

    /**
     * @return the date used for files without an EXIF date; the file date by default
     */
    public DateSource getMissingExifDate() {
        final String value = getProperty(AppConstants.KEY_NO_EXIF_DATE);
        // The match is exact and case-sensitive; for example, "CURRENT_DATE" gives CURRENT_DATE,
        // while "current_date", an unknown value or a missing one falls back to FILE_DATE.
        return Arrays.stream(DateSource.values())
                     .filter(source -> source.name().equals(value))
                     .findFirst()
                     .orElse(DateSource.FILE_DATE);
    }

    public void setMissingExifDate(DateSource dateSource) {
        setOrRemove(AppConstants.KEY_NO_EXIF_DATE, dateSource == null ? null : dateSource.name());
    }

    public boolean isRememberPosition() {
        return getFlag(AppConstants.KEY_REMEMBER_POSITION, true);
    }

    public void setRememberPosition(boolean rememberPosition) {
        setFlag(AppConstants.KEY_REMEMBER_POSITION, rememberPosition);
    }

    public boolean isLoadDefaultProfile() {
        return getFlag(AppConstants.KEY_LOAD_DEFAULT_PROFILE, true);
    }

    public void setLoadDefaultProfile(boolean loadDefaultProfile) {
        setFlag(AppConstants.KEY_LOAD_DEFAULT_PROFILE, loadDefaultProfile);
    }

    /**
     * @return true when the window position is remembered and all four bounds are stored
     */
    public boolean hasWindowBounds() {
        // Short-circuits, so the bounds are not read when remembering is off. A single malformed
        // bound makes getInteger return null and the result false.
        return isRememberPosition()
               && Stream.of(AppConstants.KEY_LEFT, AppConstants.KEY_TOP, AppConstants.KEY_WIDTH, AppConstants.KEY_HEIGHT)
                        .map(this::getInteger)
                        .allMatch(Objects::nonNull);
    }

    public int getWindowX() {
        // Unboxing throws NullPointerException when the key is missing or malformed, so call the
        // window getters only after hasWindowBounds returns true.
        return getInteger(AppConstants.KEY_LEFT);
    }

    public void setWindowX(int x) {
        setOrRemove(AppConstants.KEY_LEFT, x);
    }

    public int getWindowY() {
        return getInteger(AppConstants.KEY_TOP);
    }

    public void setWindowY(int y) {
        setOrRemove(AppConstants.KEY_TOP, y);
    }

    public int getWindowWidth() {
        return getInteger(AppConstants.KEY_WIDTH);
    }

    public void setWindowWidth(int width) {
        setOrRemove(AppConstants.KEY_WIDTH, width);
    }

    public int getWindowHeight() {
        return getInteger(AppConstants.KEY_HEIGHT);
    }

    public void setWindowHeight(int height) {
        setOrRemove(AppConstants.KEY_HEIGHT, height);
    }

    /**
     * @return the table columns in their order; the default columns when none are stored
     */
    public List<Column> getColumns() {
        final String value = getProperty(AppConstants.KEY_COLUMNS);
        if (value == null) {
            // Returns a copy, so callers can change the list without touching the defaults.
            return new ArrayList<>(AppConstants.getDefaultColumns());
        }
        // Indexes every known column by name; when two columns share a name, the merge function
        // keeps the first.
        final Map<String, Column> byName = MetadataType.columns()
                                                       .collect(Collectors.toMap(Column::getName, Function.identity(), (a, b) -> a));
        // Entries are trimmed and unknown names dropped; for example, "A, B,x" with x unknown
        // gives [A, B]. An empty string gives an empty list, not the defaults.
        return Arrays.stream(value.split(COLUMN_SEPARATOR))
                     .map(String::trim)
                     .map(byName::get)
                     .filter(Objects::nonNull)
                     .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * @param columns the table columns in their order, stored by name
     */
    public void setColumns(List<Column> columns) {
        // Null entries are skipped. An empty list stores "", which reads back as an empty list
        // rather than the defaults.
        setProperty(AppConstants.KEY_COLUMNS, columns.stream()
                                                     .filter(Objects::nonNull)
                                                     .map(Column::getName)
                                                     .collect(Collectors.joining(COLUMN_SEPARATOR)));
    }

    private boolean getFlag(String key, boolean defaultValue) {
        final String value = getProperty(key);
        // Only a value equal to VALUE_YES after trimming counts as true; any other text, including
        // a different case, is false.
        return value == null ? defaultValue : AppConstants.VALUE_YES.equals(value.trim());
    }

    private void setFlag(String key, boolean value) {
        setProperty(key, value ? AppConstants.VALUE_YES : AppConstants.VALUE_NO);
    }

    private Integer getInteger(String key) {
        try {
            // For example, " 42 " gives 42, while "4.5" throws NumberFormatException, which is
            // caught below and turned into null.
            return Optional.ofNullable(getProperty(key)).map(String::trim).map(Integer::valueOf).orElse(null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void setOrRemove(String key, Object value) {
        if (value == null) {
            // Removing the key, rather than storing an empty string, lets the getters see it as
            // missing and return their defaults.
            remove(key);
        } else {
            setProperty(key, value.toString());
        }
    }
}
