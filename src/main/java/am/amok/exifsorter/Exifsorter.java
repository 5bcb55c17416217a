/*
 * Entry point: logs the launch, picks the UI locale from the default profile's language setting,
 * installs it as the JVM default and then starts the application.
 */
package am.amok.exifsorter;

import am.amok.exifsorter.model.SettingsTypes.Language;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.splash.ApplicationStarter;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Exifsorter {
    private static final Logger logger = LogManager.getLogger(Exifsorter.class);

    public static void main(String[] args) {
        logger.info("Launching {}, Version {}", AppConstants.APP_NAME, AppConstants.VERSION_NAME);
        try {
            ApplicationStarter starter = new ApplicationStarter();
            // If the configured tag yields no Language, English is used instead.
            Locale locale = Language.fromTag(ProfileManager.getDefaultInstance().getConfig().getLanguage())
                    .map(Language::toLocale)
                    .orElse(Language.ENGLISH.toLocale());
            // Set before start() so everything started afterwards sees the chosen locale as the
            // default.
            Locale.setDefault(locale);
            starter.start();
        } catch (Exception e) {
            // Failures are logged with their stack trace and rethrown, so the launch still ends
            // abnormally.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
}
