package am.amok.exifsorter.image;

/**
 * The icons of the program, each with the file name of its image under {@code ui/images}.
 */
public enum ImageKey {
    /**
     * Each file name is looked up under IconRegistry's image path on the classpath and must match
     * the resource name exactly, case included.
     */
    ADD_FILE("add_file.png"),
    ADD_FOLDER("add_folder.png"),
    ADD_FOLDER_DISABLED("add_folder_disabled.png"),
    CHANGELOG("changelog.png"),
    CHANGE_COLUMNS("change_columns.png"),
    DELETE("delete.png"),
    DESTINATION_FOLDER("destination_folder.png"),
    ERROR("error.png"),
    EXIF("exif.png"),
    EXIF16("exif16.png"),
    EXIFSORT48("exifsort48.png"),
    EXPORT("export.png"),
    FILE_TEXT("file_text.png"),
    FILE_XML("file_xml.png"),
    INFO("info.png"),
    IPTC("iptc.png"),
    IPTC16("iptc16.png"),
    OPTIONS("options.png"),
    PROFILE_MANAGER("profile_manager.png"),
    RESET_PROFILE("reset_profile.png"),
    SAVE("save.png"),
    SAVE_AS("save_as.png"),
    TEXT_EDIT("text_edit.png"),
    TEXT_EDIT_DISABLED("text_edit_disabled.png"),
    UPDATE("update.png"),
    VIEW_IMAGE("view_image.png");

    private final String fileName;

    /**
     * One image file per constant. Disabled looks are separate constants, not derived at run time.
     */
    ImageKey(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the file name of the image
     */
    public String getFileName() {
        return fileName;
    }
}
