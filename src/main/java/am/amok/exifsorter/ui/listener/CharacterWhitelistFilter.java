/*
 * Vetoes key presses whose character is in the current operating system's list of characters
 * forbidden in file names.
 */
package am.amok.exifsorter.ui.listener;

import am.amok.exifsorter.exception.SorterRuntimeException;
import am.amok.exifsorter.rename.OperatingSystem;

import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;

/**
 * Filters out all characters except ones allowed in filenames for the current OS. Intended for
 * controls where text is entered for a filename.
 *
 */
public class CharacterWhitelistFilter implements VerifyKeyListener
{
    private final Pattern allowedPattern;

    public CharacterWhitelistFilter()
    {
        // Throws SorterRuntimeException when the operating system cannot be determined, so the
        // filter cannot be built there.
        this(OperatingSystem.current().orElseThrow(() -> new SorterRuntimeException("Unable to determine the operating system")));
    }

    protected CharacterWhitelistFilter(OperatingSystem osType)
    {
        Objects.requireNonNull(osType, "The OS type must be non null");

        // Builds a negated character class from the forbidden list, quoting each character so
        // regex metacharacters are taken literally; for forbidden ':' and '/' the pattern is
        // [^\Q:\E\Q/\E]+?.
        StringBuilder whitelist = new StringBuilder("[^");
        char[] forbiddenCharacters = osType.getForbiddenCharacters();
        for (char c : forbiddenCharacters)
        {
            whitelist.append(Pattern.quote(String.valueOf(c)));
        }
        whitelist.append("]+?");

        allowedPattern = Pattern.compile(whitelist.toString());
    }

    @Override
    public void verifyKey(VerifyEvent event)
    {
        if (isForbidden(event.character))
        {
            // Cancel the key press
            event.doit = false;
        }
    }

    protected boolean isForbidden(char character)
    {
        // The pattern must match the whole one-character string, so a character is allowed exactly
        // when it is not in the forbidden list: 'a' matches, while ':' does not and the key is
        // cancelled.
        return !allowedPattern.matcher(String.valueOf(character)).matches();
    }
}
