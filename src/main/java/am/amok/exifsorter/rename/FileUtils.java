/*
 * Path and configuration helpers that split file names into base name and extension and normalize
 * paths. They also read and write the application properties file, whose first comment line
 * carries the profile version.
 */
package am.amok.exifsorter.rename;

import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.model.AppProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtils {

    private static final Logger logger = LogManager.getLogger(FileUtils.class);

    private FileUtils() {
        // no public constructor for helper class
    }

    /**
     * The name is cut at the last dot, so 'photo.tar.gz' gives 'photo.tar' and '.hidden' gives an
     * empty string. A name without a dot is returned whole, and a null path gives null.
     */
    public static String getBaseName(Path path) {
        String result = null;
        if (path != null) {
            var fileName = path.getFileName().toString();
            if (fileName.contains(".")) {
                result = fileName.substring(0, fileName.lastIndexOf('.'));
            } else {
                result = fileName;
            }
        }
        return result;
    }

    public static String getBaseName(String path) {
        if (path == null) {
            return null;
        }
        return getBaseName(Paths.get(path));
    }

    /**
     * Only the file name part is examined, so dots in directory names are ignored.
     */
    public static String getExtension(Path path) {
        return Optional.ofNullable(path)
                       .map(Path::getFileName)
                       .map(Path::toString)
                       .map(FileUtils::getExtension)
                       .orElse(null);
    }

    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        // 'a.jpg' gives 'jpg', 'a.' gives an empty string, and a name without a dot gives null.
        int i = path.lastIndexOf('.');
        return i <= -1 ? null : path.substring(i + 1, path.length());
    }

    /**
     * Lombok's SneakyThrows lets I/O errors escape unchecked. The file is read twice: once for the
     * version on the first line, and once as properties, where that '#' line is just a comment.
     * Example: a first line '#App 1.2.3' gives groups 1, 2 and 3 and version 1.23. No match or an
     * empty file leaves the version null.
     */
    @SneakyThrows
    public static AppProperties loadProperties(Path configurationPath, AppProperties properties) {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading properties from file {}", configurationPath.toAbsolutePath().toString());
        }
        Double version = null;
        try (BufferedReader in = Files.newBufferedReader(configurationPath)) {
            Pattern pattern = Pattern.compile("#.*(\\d)\\.(\\d).(\\d)");
            String line = in.readLine();
            if (line != null) {
                Matcher versionLine = pattern.matcher(line);
                if (versionLine.matches()) {
                    version = Double.valueOf(versionLine.group(1) + "." + versionLine.group(2) + versionLine.group(3));
                }
            }
        }
        try (InputStream in = Files.newInputStream(configurationPath)) {
            properties.load(in);
        }
        properties.setLoadedProfileVersion(version);
        return properties;
    }

    @SneakyThrows
    public static void storeProperties(Path configurationPath, AppProperties properties) {
        if (logger.isDebugEnabled()) {
            logger.debug("Storing properties in file {}", configurationPath.toAbsolutePath().toString());
        }
        properties.prepareForStore();
        try (OutputStream out = Files.newOutputStream(configurationPath)) {
            // The header is written as a '#' comment line at the top of the file, which is the
            // line loadProperties reads its version from.
            properties.store(out, AppConstants.APP_NAME + " " + AppConstants.VERSION_NAME);
        }
    }

    /**
     * Null passes through, and 'a/../b' becomes the working directory followed by '/b'.
     */
    public static Path toNormalizedAbsolutePath(Path path) {
        return path == null ? null : path.toAbsolutePath().normalize();
    }
}
