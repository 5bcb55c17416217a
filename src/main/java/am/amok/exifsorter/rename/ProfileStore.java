/*
 * Stores profiles as XML: a profiles root holds one profile element per profile. The id and the
 * default flag are attributes, and each non-null setting is a child element whose text is the
 * value. Saving builds the DOM with writeProfile and writes it indented in UTF-8. Loading parses
 * the file and rebuilds each profile with readProfile, calling a setter only for the elements that
 * are present. Both directions must use the same element names and encodings, and any failure is
 * rethrown as ProcessingException.
 */
package am.amok.exifsorter.rename;

import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.resources.Messages;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the profiles file (profiles.xml). Fields named by the profile keys of {@link AppConstants}
 * are stored under those keys, all other fields under the element names below.
 */
public final class ProfileStore {

    private static final Logger LOG = LogManager.getLogger(ProfileStore.class);

    private static final String PROFILES_ELEMENT = "profiles";
    private static final String PROFILE_ELEMENT = "profile";
    private static final String ID_ATTRIBUTE = "id";
    private static final String DEFAULT_ATTRIBUTE = "default";

    /**
     * Element names for the remaining settings. The stored names are independent of the settings
     * they hold, but files already written depend on them. Changing a value makes older files lose
     * that setting on load, because readProfile then finds no element and never calls the setter.
     */
    private static final String ALWAYS_COUNT = "overwriteExisting";
    private static final String START_WITH_ZERO = "deleteSource";
    private static final String CHANGE_DATE = "useExifDate";
    private static final String SEARCH_SUBDIRECTORIES = "keepTimestamps";
    private static final String PROCESS_SIDECAR_FILES = "preserveFolders";
    private static final String DAYS = "padWidth";
    private static final String MONTHS = "startNumber";
    private static final String YEARS = "counterOffset";
    private static final String HOURS = "maxLength";
    private static final String MINUTES = "minLength";
    private static final String SECONDS = "limit";

    private ProfileStore() {
    }

    /**
     * Loads the profiles from the given file.
     *
     * @param path    The profiles file
     * @param version The program version that wrote the configuration; the file format has a single version, so
     *                it is not needed to read the file
     * @return The stored profiles, an empty list if there is no file yet
     * @throws ProcessingException If the file cannot be read
     */
    public static List<Profile> loadProfiles(Path path, Double version) {
        // A missing file is not an error: the result is an empty, modifiable list.
        if (!Files.exists(path)) {
            LOG.info("No profiles file {} yet", path);
            return new ArrayList<>();
        }
        // The version is only logged; reading the file does not depend on it.
        LOG.debug("Loading profiles from file {} (configuration version {})", path, version);

        try (InputStream in = Files.newInputStream(path)) {
            Document doc = newDocumentBuilder().parse(in);
            // Matches profile elements at any depth, in document order, so the returned list keeps
            // the order of the file.
            NodeList nodes = doc.getDocumentElement().getElementsByTagName(PROFILE_ELEMENT);
            // One bad profile, such as a missing id or a non-numeric number field, fails the whole
            // load, and no partial list is returned.
            return IntStream.range(0, nodes.getLength())
                .mapToObj(i -> readProfile((Element) nodes.item(i)))
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ProcessingException(Messages.format("ProfileStore.exception.load", path), e);
        }
    }

    /**
     * Writes all given profiles to the given file, replacing its content.
     *
     * @param path     The profiles file
     * @param profiles The profiles to store
     * @throws ProcessingException If the file cannot be written
     */
    public static void saveProfiles(Path path, List<Profile> profiles) {
        LOG.debug("Storing profiles in file {}", path);

        // Without options, the file is created, or truncated if it exists, before anything is
        // written.
        try (OutputStream out = Files.newOutputStream(path)) {
            Document doc = newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement(PROFILES_ELEMENT);
            doc.appendChild(rootElement);
            profiles.forEach(profile -> rootElement.appendChild(writeProfile(doc, profile)));

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Secure processing is turned on for the transformer as well as for the parser.
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new ProcessingException(Messages.format("ProfileStore.exception.save", path), e);
        }
    }

    /**
     * Each call makes a new factory and builder, so loads and saves share no parser state.
     */
    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        docFactory.setNamespaceAware(true);
        return docFactory.newDocumentBuilder();
    }

    private static Element writeProfile(Document doc, Profile profile) {
        Element elt = doc.createElement(PROFILE_ELEMENT);
        // The id must be set, since a null id fails here. It is written with UUID.toString, so
        // UUID.fromString reads it back.
        elt.setAttribute(ID_ATTRIBUTE, profile.getProfileId().toString());
        elt.setAttribute(DEFAULT_ATTRIBUTE, String.valueOf(profile.isDefaultProfile()));

        addField(doc, elt, AppConstants.KEY_PROFILE_NAME, profile.getProfileName());
        // The copy mode is stored by its enum constant name and read back with setCopyModeByName.
        addField(doc, elt, AppConstants.KEY_SORT_METHOD, profile.getCopyMode() == null ? null : profile.getCopyMode().name());
        addField(doc, elt, AppConstants.KEY_DEST_DIR, profile.getDestinationFolder());
        addField(doc, elt, AppConstants.KEY_SOURCE_DIR, profile.getSourceFolder());
        addField(doc, elt, AppConstants.KEY_FORMAT_STR_DIR, profile.getSubfolderPattern());
        addField(doc, elt, AppConstants.KEY_FORMAT_STR_FILE, profile.getFilePattern());
        // The separator is stored by ordinal and read back with setSeparatorByIndex. Reordering
        // the SortKey constants therefore changes what stored files mean.
        addField(doc, elt, AppConstants.KEY_SEPARATOR, profile.getSeparator() == null ? null : profile.getSeparator().ordinal());
        addField(doc, elt, AppConstants.KEY_LEADING_ZEROS, profile.getNumberOfDigits());
        addField(doc, elt, ALWAYS_COUNT, profile.isAlwaysCount());
        addField(doc, elt, START_WITH_ZERO, profile.isStartWithZero());
        addField(doc, elt, CHANGE_DATE, profile.isChangeDate());
        addField(doc, elt, SEARCH_SUBDIRECTORIES, profile.isSearchSubdirectories());
        addField(doc, elt, PROCESS_SIDECAR_FILES, profile.isProcessSidecarFiles());
        addField(doc, elt, YEARS, profile.getYears());
        addField(doc, elt, MONTHS, profile.getMonths());
        addField(doc, elt, DAYS, profile.getDays());
        addField(doc, elt, HOURS, profile.getHours());
        addField(doc, elt, MINUTES, profile.getMinutes());
        addField(doc, elt, SECONDS, profile.getSeconds());
        return elt;
    }

    /**
     * Appends a child element holding the value's text; a null value is left out.
     */
    private static void addField(Document doc, Element parent, String name, Object value) {
        // A null value leaves the element out, so on load the matching setter is not called.
        if (value != null) {
            Element field = doc.createElement(name);
            // Paths, numbers and booleans are written through toString, for example "true" or "3",
            // which the parsers in readProfile accept.
            field.setTextContent(value.toString());
            parent.appendChild(field);
        }
    }

    private static Profile readProfile(Element elt) {
        // Without a name element, the profile is created with a null name.
        Profile profile = new Profile(field(elt, AppConstants.KEY_PROFILE_NAME).orElse(null));
        // getAttribute returns an empty string when the attribute is missing. UUID.fromString
        // rejects that, which fails the load.
        profile.setProfileId(UUID.fromString(elt.getAttribute(ID_ATTRIBUTE)));
        // Only "true", in any case, gives true; a missing attribute gives false.
        profile.setDefaultProfile(Boolean.parseBoolean(elt.getAttribute(DEFAULT_ATTRIBUTE)));

        field(elt, AppConstants.KEY_SORT_METHOD).ifPresent(profile::setCopyModeByName);
        field(elt, AppConstants.KEY_DEST_DIR).map(Path::of).ifPresent(profile::setDestinationFolder);
        field(elt, AppConstants.KEY_SOURCE_DIR).map(Path::of).ifPresent(profile::setSourceFolder);
        field(elt, AppConstants.KEY_FORMAT_STR_DIR).ifPresent(profile::setSubfolderPattern);
        field(elt, AppConstants.KEY_FORMAT_STR_FILE).ifPresent(profile::setFilePattern);
        // Integer.valueOf throws on empty or non-numeric text, which fails the whole load.
        field(elt, AppConstants.KEY_SEPARATOR).map(Integer::valueOf).ifPresent(profile::setSeparatorByIndex);
        field(elt, AppConstants.KEY_LEADING_ZEROS).map(Integer::valueOf).ifPresent(profile::setNumberOfDigits);
        // Boolean.valueOf never throws: any text other than "true", ignoring case, reads as false.
        field(elt, ALWAYS_COUNT).map(Boolean::valueOf).ifPresent(profile::setAlwaysCount);
        field(elt, START_WITH_ZERO).map(Boolean::valueOf).ifPresent(profile::setStartWithZero);
        field(elt, CHANGE_DATE).map(Boolean::valueOf).ifPresent(profile::setChangeDate);
        field(elt, SEARCH_SUBDIRECTORIES).map(Boolean::valueOf).ifPresent(profile::setSearchSubdirectories);
        field(elt, PROCESS_SIDECAR_FILES).map(Boolean::valueOf).ifPresent(profile::setProcessSidecarFiles);
        field(elt, YEARS).map(Integer::valueOf).ifPresent(profile::setYears);
        field(elt, MONTHS).map(Integer::valueOf).ifPresent(profile::setMonths);
        field(elt, DAYS).map(Integer::valueOf).ifPresent(profile::setDays);
        field(elt, HOURS).map(Integer::valueOf).ifPresent(profile::setHours);
        field(elt, MINUTES).map(Integer::valueOf).ifPresent(profile::setMinutes);
        field(elt, SECONDS).map(Integer::valueOf).ifPresent(profile::setSeconds);
        return profile;
    }

    /**
     * @return The text of the first child element with the given name, empty if there is none
     */
    private static Optional<String> field(Element parent, String name) {
        // getElementsByTagName searches all descendants, so the first match in document order is
        // taken.
        NodeList nodes = parent.getElementsByTagName(name);
        // An empty element gives empty text. A path field then becomes an empty path, and a number
        // field fails to parse.
        return nodes.getLength() > 0 ? Optional.of(nodes.item(0).getTextContent()) : Optional.empty();
    }
}
