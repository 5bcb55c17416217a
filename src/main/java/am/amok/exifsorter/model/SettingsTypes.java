package am.amok.exifsorter.model;

import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.resources.Messages;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The small value types of the settings, the profiles and the image files.
 */
public final class SettingsTypes {

    private SettingsTypes() {
    }

    /**
     * Whether an image file can be sorted.
     */
    public enum SortStatus {
        SORTABLE, NOT_SORTABLE
    }

    /**
     * What happens to the files when sorting.
     */
    public enum OperationMode {
        COPY, MOVE, RENAME;

        /**
         * Picks the supplier that matches the given mode.
         *
         * @param mode   the operation mode, may be null
         * @param copy   used for {@link #COPY}
         * @param rename used for {@link #RENAME}
         * @param move   used for {@link #MOVE}
         * @return the supplied value, empty for no mode or a null value
         */
        public static <T> Optional<T> select(OperationMode mode, Supplier<T> copy, Supplier<T> rename, Supplier<T> move) {
            // No mode yields empty without calling any supplier. Only the supplier of the matching
            // mode is called.
            if (mode == null) {
                return Optional.empty();
            }
            // A supplier returning null also yields empty. Note the parameter order: copy, rename,
            // move.
            return Optional.ofNullable(switch (mode) {
                case COPY -> copy.get();
                case MOVE -> move.get();
                case RENAME -> rename.get();
            });
        }
    }

    /**
     * The separator written before a counter. The order is the index stored in the profiles.
     */
    public enum SortKey {
        /**
         * The position is stored in the profiles, so reordering or inserting constants changes
         * what saved profiles mean. New ones go at the end.
         */
        HYPHEN(AppConstants.DASH, null),
        UNDERSCORE(AppConstants.UNDERSCORE, null),
        SPACE(AppConstants.SPACE, "Exifsorter.separator.space"),
        HASH(AppConstants.HASH, null),
        NONE(AppConstants.EMPTY, "Exifsorter.separator.none");

        private final String value;
        private final String messageKey;

        SortKey(String value, String messageKey) {
            this.value = value;
            this.messageKey = messageKey;
        }

        /**
         * @return the separator itself
         */
        public String getValue() {
            return value;
        }

        /**
         * @return the readable text shown in the separator combo
         */
        public String getName() {
            // Only constants with a message key show translated text. The others show the
            // separator itself.
            return messageKey == null ? value : Messages.get(messageKey);
        }
    }

    /**
     * The date used for files without an EXIF date.
     */
    public enum DateSource {
        FILE_DATE, CURRENT_DATE
    }

    /**
     * The EXIF orientations, in EXIF order (1 to 8).
     */
    public enum Orientation {
        /**
         * The constant order must follow EXIF numbering, because fromExif indexes by value - 1.
         */
        TOP_LEFT_SIDE,
        TOP_RIGHT_SIDE,
        BOTTOM_RIGHT_SIDE,
        BOTTOM_LEFT_SIDE,
        LEFT_SIDE_TOP,
        RIGHT_SIDE_TOP,
        RIGHT_SIDE_BOTTOM,
        LEFT_SIDE_BOTTOM;

        /**
         * @param value the EXIF orientation value
         * @return the orientation, null for a value outside 1 to 8
         */
        public static Orientation fromExif(int value) {
            // For example, 6 gives RIGHT_SIDE_TOP, while 0 or 9 give null.
            return value >= 1 && value <= values().length ? values()[value - 1] : null;
        }
    }

    /**
     * The languages the program ships.
     */
    public enum Language {
        ENGLISH("en");

        private final String tag;

        Language(String tag) {
            this.tag = tag;
        }

        /**
         * @param tag the stored language, as {@link Locale#toString()}
         * @return the language with this tag
         */
        public static Optional<Language> fromTag(String tag) {
            // The match is exact, so a stored "en_US" finds no language.
            return Arrays.stream(values()).filter(language -> language.tag.equals(tag)).findFirst();
        }

        public Locale toLocale() {
            return Locale.forLanguageTag(tag);
        }
    }
}
