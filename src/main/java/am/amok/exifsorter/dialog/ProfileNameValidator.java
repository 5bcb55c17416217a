/*
 * Checks a name proposed in a JFace InputDialog and returns a localized error message, or null
 * when the name is acceptable.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.resources.Messages;

import org.eclipse.jface.dialogs.IInputValidator;

public final class ProfileNameValidator implements IInputValidator {
    private final ProfileManager profiles;

    private final String originalName;

    public ProfileNameValidator(final ProfileManager profiles) {
        // With an empty original name, any name already used by a profile counts as a duplicate.
        this("", profiles);
    }

    public ProfileNameValidator(final String originalName, final ProfileManager profiles) {
        this.originalName = originalName;
        this.profiles = profiles;
    }

    @Override
    public String isValid(final String newText) {
        String msg = null;

        // The duplicate check runs first and is skipped when the text equals the original name, so
        // keeping the current name passes. For example, "ab" fails the length rule, and "abc"
        // passes unless another profile already uses it.
        if (!originalName.equals(newText) && profiles.getProfileList().stream().map(Profile::getProfileName).anyMatch(newText::equals)) {
            msg = Messages.getString("ProfileName.label.profileAlreadyExists");
        } else if (newText.length() < 3) {
            msg = Messages.getString("ProfileName.label.profileNameLength");
        }

        return msg;
    }
}
