package am.amok.exifsorter.profile;

import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.model.tag.XmpColumn;
import am.amok.exifsorter.exception.SorterRuntimeException;
import am.amok.exifsorter.rename.SetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AppConstants {

    private static final Logger LOG = LogManager.getLogger(AppConstants.class);

    /**
     * Numeric form produced by parseVersion; Double.MAX_VALUE when the version text does not match
     * the pattern there.
     */
    public static final double VERSION;

    /**
     * The version text as read, or DEV when that text contains a dollar sign.
     */
    public static final String VERSION_NAME;

    public static final String COPYRIGHT;

    private static final int START_YEAR = 2003;

    private static final int BUILD_YEAR;

    /**
     * ProfileManager resolves this name against USER_HOME when it is given no configuration
     * directory.
     */
    public static final String CONFIG_DIR_NAME = ".amokexifsorter";

    public static final String APP_NAME = "AmoK Exif Sorter";

    public static final int FIRST_RELEASE_YEAR = 2000;

    public static final String WEBSITE_URL = "http://www.vendor.example";

    public static final String AUTHOR_NAME = "Alex Sample";

    public static final String UPDATE_CHECK_URL = "http://www.vendor.example/updatecheck.php?prog_id=9";

    public static final String CONTACT_URL_FORMAT = "http://vendor.example/%s/kontakt/";

    public static final String DONATE_URL_FORMAT = "http://vendor.example/%s/spende/";

    /**
     * Read once when the class loads, so later changes to the system property are not seen here.
     */
    public static final String USER_HOME = System.getProperty("user.home");

    public static final String CONFIG_FILE_NAME = "exifsorter.conf";

    public static final String PROFILES_FILE_NAME = "profiles.xml";

    public static final String LOG_FILE_NAME = "exifsorter.log";

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Regex-safe form of the platform file separator for split or replaceAll. The pattern matches
     * one backslash and the replacement writes two, so a backslash becomes an escaped backslash
     * that matches itself literally. A forward slash is left unchanged.
     */
    public static final String FILE_SEPARATOR_REGEX = File.separator.replaceAll("\\\\", "\\\\\\\\");

    static {
        // Try-with-resources closes the stream after reading. An IOException is logged and
        // rethrown unchecked, which makes class initialization fail, so the first use of any
        // constant here ends in ExceptionInInitializerError.
        try (InputStream inStream =
                     AppConstants.class.getResourceAsStream("/program.properties")) {

            Properties prop = new Properties();
            prop.load(inStream);

            String version = prop.getProperty("version");
            String buildTimestamp = prop.getProperty("buildTimestamp");

            VERSION_NAME = normalizeVersion(version);
            VERSION = parseVersion(version);
            BUILD_YEAR = parseBuildYear(buildTimestamp);
            // Must come after BUILD_YEAR is assigned: START_YEAR, a spaced dash, then the build
            // year.
            COPYRIGHT = START_YEAR + " - " + BUILD_YEAR;
        } catch (IOException ex) {
            LOG.error(ex.getMessage(), ex);
            throw new SorterRuntimeException(ex.getMessage(), ex);
        }
    }

    // Keys
    public static final String KEY_VERSION_CHECK = "versioncheck";

    public static final String KEY_USE_PROXY = "useproxy";

    public static final String KEY_PROXY_HOST = "proxyhost";

    public static final String KEY_PROXY_PORT = "proxyport";

    public static final String KEY_SPLASH = "splash";

    public static final String KEY_LANGUAGE = "language";

    public static final String KEY_NO_EXIF_DATE = "noexifdate";

    public static final String KEY_WIDTH = "width";

    public static final String KEY_HEIGHT = "height";

    public static final String KEY_TOP = "top";

    public static final String KEY_LEFT = "left";

    public static final String KEY_REMEMBER_POSITION = "rememberposition";

    public static final String KEY_LOAD_DEFAULT_PROFILE = "loaddefaultprofile";

    public static final String KEY_COLUMNS = "columns";

    public static final String KEY_LOADED_PROFILE_VERSION = "int_loaded_profile_version";

    public static final String KEY_LATEST_VERSION = "latestversion";

    // Values
    public static final String VALUE_YES = "yes";

    public static final String VALUE_NO = "no";

    public static final String VALUE_FALSE = "0";

    public static final String VALUE_TRUE = "1";

    public static final String DASH = "-";

    public static final String UNDERSCORE = "_";

    public static final String SPACE = " ";

    public static final String HASH = "#";

    public static final String EMPTY = "";

    // Profile keys
    public static final String KEY_DEST_DIR = "destDir";

    public static final String KEY_FORMAT_STR_DIR = "formatStrDir";

    public static final String KEY_FORMAT_STR_FILE = "formatStrFile";

    public static final String KEY_LEADING_ZEROS = "leadingZeros";

    public static final String KEY_PROFILE_NAME = "profileName";

    public static final String KEY_SEPARATOR = "seperator";

    public static final String KEY_SORT_METHOD = "sortMethod";

    public static final String KEY_SOURCE_DIR = "sourceDir";

    // Default pattern
    public static final String DEFAULT_DIR_FORMAT = "%year%%dir%%month%%dir%%day%";

    public static final String DEFAULT_FILE_FORMAT = "%year%%month%%day%_%hour%%minute%";

    public static final String EXT_JPG = "jpg";

    public static final String EXT_JPE = "jpe";

    public static final String EXT_JPEG = "jpeg";

    public static final String EXT_THM = "thm";

    private static final Set<String> IMAGE_EXTENSIONS;

    static {
        // Stored in lower case without a leading dot, so a lookup matches only when the caller
        // passes the extension in that form.
        IMAGE_EXTENSIONS = SetUtils.asSet(EXT_JPG, EXT_JPE, EXT_JPEG, EXT_THM);
    }

    private static final List<Column> DEFAULT_COLUMNS;

    static {
        // Copied into a LinkedList because Arrays.asList is fixed-size. getDefaultColumns returns
        // this same instance, so a change made by one caller is seen by every later caller.
        DEFAULT_COLUMNS = new LinkedList<>(Arrays.asList(ExifTag.ES_FILE_NAME, ExifTag.ES_NEW_FILE_NAME, ExifTag.ES_NEW_PATH,
                ExifColumn.EXIF_ORG_DATETIME, ExifColumn.EXIF_EXPOSUERE_TIME, ExifColumn.EXIF_APERTURE,
                ExifColumn.EXIF_ISO_SPEED_RATING, ExifColumn.EXIF_WIDTH, ExifColumn.EXIF_HEIGHT, XmpColumn.XMP_RATING));
    }

    // DateTimeFormat String patterns
    public static final String PATTERN_YEAR = "yyyy";

    /**
     * MM yields the two-digit month, while MMMM and EEEE below yield the full month and weekday
     * names in the formatter's locale.
     */
    public static final String PATTERN_MONTH = "MM";

    public static final String PATTERN_MONTH_NAME = "MMMM";

    public static final String PATTERN_DAY = "dd";

    public static final String PATTERN_WEEKDAY_NAME = "EEEE";

    /**
     * HH is the 24-hour clock hour, 00 to 23; lower-case mm below means minutes, not months.
     */
    public static final String PATTERN_HOUR = "HH";

    public static final String PATTERN_MINUTE = "mm";

    public static final String PATTERN_SECOND = "ss";

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * ww is the two-digit week of the year; how weeks are counted follows the formatter's locale
     * rules.
     */
    public static final String PATTERN_WEEK = "ww";

    private AppConstants() {
    }

    /**
     * @return Returns all recognized image extensions in lower case.
     */
    public static Set<String> getImageExtensions() {
        // Hands out the shared set itself rather than a copy.
        return IMAGE_EXTENSIONS;
    }

    /**
     * @return Returns a list of default TableColumns
     */
    public static List<Column> getDefaultColumns() {
        return DEFAULT_COLUMNS;
    }

    /**
     * Takes the year from a timestamp in yyyy-MM-dd HH:mm form. A timestamp in any other form,
     * such as one with seconds, falls back to the year current when the class loads.
     */
    private static int parseBuildYear(final String buildTimestamp) {
        int buildYear = 0;
        try {
            buildYear = LocalDateTime.parse(buildTimestamp, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).getYear();
        } catch (DateTimeParseException e) {
            buildYear = Year.now().getValue();
        }

        return buildYear;
    }

    /**
     * Needs a single digit in each of the first three parts, followed by at least one more
     * character. The second and third digits become the decimals, so 1.2.3-x gives 1.23.
     * Multi-digit parts, or nothing after the third digit, fail the match and leave
     * Double.MAX_VALUE.
     */
    private static double parseVersion(final String version) {
        Matcher matcher = Pattern.compile("(\\d)\\.(\\d)\\.(\\d).+").matcher(version);

        double result = Double.MAX_VALUE;

        if (matcher.matches()) {
            result = Double.parseDouble(matcher.group(1) + "." + matcher.group(2) + matcher.group(3));
        }

        return result;
    }

    /**
     * Any dollar sign in the text turns the name into DEV; otherwise the text is returned
     * unchanged.
     */
    private static String normalizeVersion(final String buildVersion) {

        String result = buildVersion;

        if (buildVersion.contains("$")) {
            result = "DEV";
        }

        return result;
    }

}
