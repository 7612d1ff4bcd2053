/*
 * Base for attachment records that hold an id plus local paths to a file and its thumbnail, with
 * column-name constants for those three values.
 */
package onsite.common.model;

public abstract class AttachmentLocation {

    public static final String ID = "_id";
    public static final String LOCAL_PATH = "localPath";
    public static final String THUMBNAIL_LOCAL_PATH = "thumbnailLocalPath";


    /**
     * There is no setter, so id is set only by the int constructor or by subclasses, and is
     * otherwise 0.
     */
    protected int id;

    protected String localPath;

    protected String thumbnailLocalPath;

    public int getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getThumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setThumbnailLocalPath(String thumbnailLocalPath) {
        this.thumbnailLocalPath = thumbnailLocalPath;
    }

    public AttachmentLocation() {
    }

    public AttachmentLocation(int id) {
        this.id = id;
    }
}
