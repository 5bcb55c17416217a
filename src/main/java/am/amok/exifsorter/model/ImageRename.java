/*
 * Pairs an ImageFile with the new name chosen for it; the with-methods set a field and return the
 * same instance so calls chain, and isNameUnset reports that no name is assigned yet.
 */
package am.amok.exifsorter.model;

public class ImageRename {

    private ImageFile image;
    private String newName;

    public ImageFile getImage() {
        return image;
    }

    public void setImage(ImageFile image) {
        this.image = image;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public boolean isNameUnset() {
        return newName == null;
    }

    public ImageRename withNewName(String newName) {
        setNewName(newName);
        return this;
    }

    public ImageRename withImage(ImageFile image) {
        setImage(image);
        return this;
    }

}
