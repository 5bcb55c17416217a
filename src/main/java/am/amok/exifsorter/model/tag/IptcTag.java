/*
 * Lists the IPTC columns. Each has type IPTC and a placeholder variable, but unlike ExifColumn
 * this enum sets no format or flags of its own.
 */
package am.amok.exifsorter.model.tag;

/**
 * The IPTC columns.
 */
public enum IptcTag implements Column {

    IPTC_BY_LINE("byline"),
    IPTC_BY_LINE_TITLE("bylinetitle"),
    IPTC_CAPTION("caption"),
    IPTC_CATEGORY("category"),
    IPTC_CITY("city"),
    IPTC_COPYRIGHT_NOTICE("copyrightnotice"),
    /**
     * The word need not match the constant name: this constant gives "%country%", and the
     * transmission reference gives "%transmissionreference%".
     */
    IPTC_COUNTRY_OR_PRIMARY_LOCATION("country"),
    IPTC_CREDIT("credit"),
    IPTC_DATE_CREATED("datecreated"),
    IPTC_HEADLINE("headline"),
    IPTC_KEYWORDS("keywords"),
    IPTC_OBJECT_NAME("objectname"),
    IPTC_ORIGINAL_TRANSMISSION_REFERENCE("transmissionreference"),
    IPTC_ORIGINATING_PROGRAM("originatingprogram"),
    IPTC_PROVINCE_OR_STATE("province"),
    IPTC_RECORD_VERSION("recordversion"),
    IPTC_RELEASE_DATE("releasedate"),
    IPTC_RELEASE_TIME("releasetime"),
    IPTC_SOURCE("source"),
    IPTC_TIME_CREATED("timecreated"),
    IPTC_WRITER("writer");

    private final String variable;

    IptcTag(String word) {
        // Every constant passes a word, so no IPTC variable is null.
        this.variable = '%' + word + '%';
    }

    @Override
    public MetadataType getType() {
        return MetadataType.IPTC;
    }

    @Override
    public String getVariable() {
        return variable;
    }
}
