package am.amok.exifsorter.rename;

import java.util.Locale;
import java.util.Optional;

/**
 * The operating systems and the characters they forbid in file names.
 */
public enum OperatingSystem {
    WINDOWS(new char[]{'\\', '/', ':', '*', '?', '"', '<', '>', '|'}),
    MAC(new char[]{'/', ':'}),
    UNIX(new char[]{'/'});

    private final char[] forbiddenCharacters;

    OperatingSystem(char[] forbiddenCharacters) {
        this.forbiddenCharacters = forbiddenCharacters;
    }

    /**
     * @return the operating system the program runs on, empty if it is not known
     */
    public static Optional<OperatingSystem> current() {
        // Defaults to empty text if the property is missing; ROOT keeps lowercasing independent of
        // the default locale.
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Optional.of(WINDOWS);
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return Optional.of(MAC);
        }
        // Matches names such as Linux ("nux"), FreeBSD ("bsd") and SunOS; anything else stays
        // unknown.
        if (name.contains("nux") || name.contains("nix") || name.contains("bsd") || name.contains("sunos") || name.contains("aix")) {
            return Optional.of(UNIX);
        }
        return Optional.empty();
    }

    /**
     * @return the characters not allowed in a file name (printable ones only)
     */
    public char[] getForbiddenCharacters() {
        // A copy, so that callers cannot change the array shared by the enum constant.
        return forbiddenCharacters.clone();
    }
}
