/*
 * Defines the EXIF columns. Each column has a placeholder variable made by putting percent signs
 * around its word. The date columns also carry a date pattern and a common flag. The plain tag
 * columns use the one-argument constructor, so they have no format and are not common. The
 * original and the digitized date groups each hold one full date-time column and nine part columns
 * that use the AppConstants patterns. isCommon is true only for the nine parts of the original
 * date.
 */
package am.amok.exifsorter.model.tag;

import static am.amok.exifsorter.profile.AppConstants.DATE_TIME_PATTERN;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_DAY;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_HOUR;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_MINUTE;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_MONTH;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_MONTH_NAME;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_SECOND;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_WEEK;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_WEEKDAY_NAME;
import static am.amok.exifsorter.profile.AppConstants.PATTERN_YEAR;

/**
 * The EXIF columns. The date parts hold no value of their own: ImageFile links
 * them to their date column, and they show that date in their own format.
 */
public enum ExifColumn implements Column {

    /**
     * Plain tag columns. The one-argument constructor leaves the format null and common false, so
     * only the variable, such as "%aperture%", tells these columns apart.
     */
    EXIF_APERTURE("aperture"),
    EXIF_ARTIST("artist"),
    EXIF_BRIGHTNESS("brightness"),
    EXIF_COMMENT("comment"),
    EXIF_CONTRAST("contrast"),
    EXIF_COPYRIGHT("copyright"),
    EXIF_DESCRIPTION("description"),
    EXIF_DIGITAL_ZOOM_RATIO("digitalzoom"),
    EXIF_EXPOSUERE_TIME("exposuretime"),
    EXIF_EXPOSURE_BIAS("exposurebias"),
    EXIF_EXPOSURE_MODE("exposuremode"),
    EXIF_EXPOSURE_PROGRAM("exposureprogram"),
    EXIF_FLASH_USED("flash"),
    EXIF_FNUMBER("fnumber"),
    EXIF_FOCAL_LENGTH("focallength"),
    EXIF_FOCAL_LENGTH_35MM("focallength35mm"),
    EXIF_HEIGHT("height"),
    EXIF_ISO_SPEED_RATING("iso"),
    EXIF_MAKE("make"),
    EXIF_MAX_APERTURE("maxaperture"),
    EXIF_MODEL("model"),
    EXIF_ORIENTATION("orientation"),
    EXIF_SATURATION("saturation"),
    EXIF_SHARPNESS("sharpness"),
    EXIF_SHUTTERSPEED("shutterspeed"),
    EXIF_SOFTWARE("software"),
    EXIF_VERSION("exifversion"),
    EXIF_WIDTH("width"),
    EXIF_X_RESOLUTION("xresolution"),
    EXIF_Y_RESOLUTION("yresolution"),

    /**
     * The original date-time column takes the full date pattern but, unlike its parts below, is
     * not common.
     */
    EXIF_ORG_DATETIME("datetime", DATE_TIME_PATTERN, false),
    EXIF_ORG_YEAR("year", PATTERN_YEAR, true),
    EXIF_ORG_MONTH("month", PATTERN_MONTH, true),
    EXIF_ORG_MONTH_NAME("monthname", PATTERN_MONTH_NAME, true),
    EXIF_ORG_DAY("day", PATTERN_DAY, true),
    EXIF_ORG_DAY_NAME("dayname", PATTERN_WEEKDAY_NAME, true),
    EXIF_ORG_HOUR("hour", PATTERN_HOUR, true),
    EXIF_ORG_MINUTE("minute", PATTERN_MINUTE, true),
    EXIF_ORG_SECOND("second", PATTERN_SECOND, true),
    EXIF_ORG_WEEK("week", PATTERN_WEEK, true),

    /**
     * The digitized group mirrors the original one, with a "dig" prefix on each word, but none of
     * its columns is common.
     */
    EXIF_DIG_DATETIME("digdatetime", DATE_TIME_PATTERN, false),
    EXIF_DIG_YEAR("digyear", PATTERN_YEAR, false),
    EXIF_DIG_MONTH("digmonth", PATTERN_MONTH, false),
    EXIF_DIG_MONTH_NAME("digmonthname", PATTERN_MONTH_NAME, false),
    EXIF_DIG_DAY("digday", PATTERN_DAY, false),
    EXIF_DIG_DAY_NAME("digdayname", PATTERN_WEEKDAY_NAME, false),
    EXIF_DIG_HOUR("dighour", PATTERN_HOUR, false),
    EXIF_DIG_MINUTE("digminute", PATTERN_MINUTE, false),
    EXIF_DIG_SECOND("digsecond", PATTERN_SECOND, false),
    EXIF_DIG_WEEK("digweek", PATTERN_WEEK, false);

    /**
     * Placeholder text as written in patterns, for example "%iso%" for the word "iso". It is never
     * null, because every constant passes a word.
     */
    private final String variable;
    private final String format;
    private final boolean common;

    ExifColumn(String word) {
        this(word, null, false);
    }

    ExifColumn(String word, String format, boolean common) {
        // A char added to a String concatenates, so the word is simply enclosed in percent signs.
        this.variable = '%' + word + '%';
        this.format = format;
        this.common = common;
    }

    @Override
    public MetadataType getType() {
        return MetadataType.EXIF;
    }

    @Override
    public String getVariable() {
        return variable;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public boolean isCommon() {
        return common;
    }
}
