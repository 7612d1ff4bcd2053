/*
 * Holds a comment attachment's local file and thumbnail paths in their own table, keyed by _id
 * equal to the attachment's id.
 */
package onsite.common.model;

public class CommentAttachmentLocation extends AttachmentLocation {
	public static final String TABLE_NAME = "OnSite$CommentAttachmentLocation";
	
	public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY, localPath VARCHAR, thumbnailLocalPath VARCHAR)", TABLE_NAME);

	public CommentAttachmentLocation() {
		super();
	}

	public CommentAttachmentLocation(int id) {
		super(id);
	}
}
