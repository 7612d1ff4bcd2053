/*
 * Holds a document attachment's local file and thumbnail paths, in a table whose _id is set equal
 * to the attachment's id.
 */
package onsite.common.model;

public class DocumentAttachmentLocation extends AttachmentLocation {
	public static final String TABLE_NAME = "OnSite$DocumentAttachmentLocation";
	public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY, localPath VARCHAR, thumbnailLocalPath VARCHAR)", TABLE_NAME);

	public DocumentAttachmentLocation() {
		super();
	}

	public DocumentAttachmentLocation(int id) {
		super(id);
	}
}
