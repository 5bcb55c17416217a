/*
 * Tracks an editable profile against its last saved state so unsaved edits can be detected or
 * discarded. Current and saved are separate copies that keep the original id, so changing one
 * leaves the other and the object passed in untouched. setCurrent stores a copy and marks it saved
 * at once; hasChanges compares the two field by field through reflection.
 */
package am.amok.exifsorter.model;

import am.amok.exifsorter.exception.SorterRuntimeException;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProfileHistory {

    private static final Logger logger = LogManager.getLogger(ProfileHistory.class);
    private Profile current;
    private Profile saved;

    public Optional<Profile> getCurrent() {
        return Optional.ofNullable(current);
    }

    public void setCurrent(Profile current) {
        // Copies the given profile and marks that copy saved, so hasChanges is false right after;
        // passing null clears both.
        this.current = copyProfile(current);
        saveCurrent();
    }

    public void saveCurrent() {
        this.saved = copyProfile(this.current);
    }

    private Profile copyProfile(Profile profile) {
        return profile == null ? null : new Profile(profile, true);
    }

    public void revertToSaved() {
        // Does nothing when nothing was saved; otherwise current becomes a fresh copy so later
        // edits leave saved intact.
        if (saved != null) {
            this.current = copyProfile(saved);
        }
    }

    @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
    public boolean hasChanges() {
        var result = false;
        final var c = getCurrent();
        final var s = getSaved();
        if (c.isPresent() && s.isPresent()) {
            var currentProfile = c.get();
            var savedProfile = s.get();
            // Compares every declared field of Profile, profileId included, skipping the synthetic
            // field added by JaCoCo coverage instrumentation.
            result = Stream.of(Profile.class.getDeclaredFields())
                .filter(field -> !"$jacocoData".equals(field.getName()))
                .anyMatch(field -> {
                    try {
                        // Private fields need setAccessible before get; a failure is logged and
                        // rethrown as SorterRuntimeException.
                        if (!field.canAccess(currentProfile)) {
                            field.setAccessible(true);
                        }
                        return !Objects.equals(field.get(currentProfile), field.get(savedProfile));
                    } catch (IllegalArgumentException | IllegalAccessException exception) {
                        logger.error(exception.getMessage(), exception);
                        throw new SorterRuntimeException(exception.getMessage(), exception);
                    }
                });
        }
        // Stays false when either profile is absent.
        return result;
    }

    public Optional<Profile> getSaved() {
        return Optional.ofNullable(saved);
    }

}
