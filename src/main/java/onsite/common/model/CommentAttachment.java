/*
 * Models one attachment on a comment, filled either by Jackson from JSON or from one row of a
 * joined cursor query. The file's on-device paths are kept apart in a CommentAttachmentLocation
 * object, which has its own table. The id and cursor constructors copy the attachment id into that
 * object so both rows share a key. The path getters and setters only forward to that object.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentAttachment extends AbstractAttachment {
	public static final String TABLE_NAME = "OnSite$CommentAttachments";

	public static final String COMMENT_ID = "comment_id";
	public static final String GPS = "gps";
	public static final String MAP_URL = "mapUrl";
	public static final String OP_CODE = "opCode";

	// Json fields
	public static final String JSON_CommentId = "CommentID";
	public static final String JSON_Base64File = "Base64File";
	public static final String JSON_GPS = "GPS";
	public static final String JSON_MapUrl = "MapUrl";

	/**
	 * Besides the fields declared here, the fileName, fileSize, contentType and opCode columns
	 * hold inherited attachment fields. issueId and base64File have no column, and the local paths
	 * live in the location table.
	 */
	public static final String CREATE_SQL = String
			.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY, comment_id INTEGER, opCode INTEGER DEFAULT 0, fileName VARCHAR NOT NULL, fileSize BIGINT DEFAULT 0 NOT NULL, contentType VARCHAR DEFAULT '', gps VARCHAR DEFAULT '', mapUrl VARCHAR DEFAULT '')",
					TABLE_NAME);

	/**
	 * Not part of the JSON; only the cursor constructor sets it, and only when the query supplies
	 * an IssueID column, so it stays 0 otherwise.
	 */
	@JsonIgnore
	private int issueId;

	@JsonProperty(JSON_CommentId)
	private int commentId;

	/**
	 * Jackson reads and writes a byte[] as a base64 string under "Base64File". This class has no
	 * setter for it, so only deserialization fills it.
	 */
	@JsonProperty(JSON_Base64File)
	private byte[] base64File;

	@JsonProperty(JSON_GPS)
	private String gps;

	@JsonProperty(JSON_MapUrl)
	private String mapUrl;
	
	/**
	 * Never null after any constructor, so the path accessors below need no null check.
	 */
	@JsonIgnore
	private CommentAttachmentLocation attachmentLocation;

	public CommentAttachment() {
		this.attachmentLocation = new CommentAttachmentLocation();
	}

	/**
	 * Gives the new location the same id, so the two rows it maps to match.
	 */
	public CommentAttachment(int id) {
		super(id);
		this.attachmentLocation = new CommentAttachmentLocation();
		this.attachmentLocation.id = id;
	}

	/**
	 * Expects aliased column names such as "AttachmentID" from a joined query, not the raw names
	 * in CREATE_SQL. Every column here except IssueID must be present.
	 */
	public CommentAttachment(Cursor cursor) {
		this();
		this.id = cursor.getInt(cursor.getColumnIndex("AttachmentID"));
		this.commentId = cursor.getInt(cursor
				.getColumnIndex("AttachmentCommentId"));
		this.opCode = cursor.getInt(cursor.getColumnIndex("AttachmentOpCode"));
		this.fileName = cursor.getString(cursor
				.getColumnIndex("AttachmentFileName"));
		this.fileSize = cursor.getLong(cursor
				.getColumnIndex("AttachmentFileSize"));
		this.contentType = cursor.getString(cursor
				.getColumnIndex("AttachmentContentType"));
		this.gps = cursor.getString(cursor.getColumnIndex("AttachmentGPS"));
		this.mapUrl = cursor.getString(cursor
				.getColumnIndex("AttachmentMapURL"));
		// getColumnIndex returns -1 for a column absent from the query; IssueID is the only column
		// tested this way.
		if (cursor.getColumnIndex("IssueID") != -1) {
			this.issueId = cursor.getInt(cursor.getColumnIndex("IssueID"));
		}
		// Set after id is read, since the delegating constructor left the location id at its
		// default.
		this.attachmentLocation.id = this.id;
		this.attachmentLocation.localPath = cursor.getString(cursor
				.getColumnIndex("AttachmentLocalPath"));
		this.attachmentLocation.thumbnailLocalPath = cursor.getString(cursor
				.getColumnIndex("AttachmentThumbnailLocalPath"));
	}

	public int getIssueId() {
		return issueId;
	}

	public int getCommentId() {
		return commentId;
	}

	public byte[] getBase64File() {
		return base64File;
	}

	public String getGps() {
		return gps;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}
	
	/**
	 * Reads the path from the location object, not from a column of this attachment's own table.
	 */
	public String getLocalPath() {
		return this.attachmentLocation.getLocalPath();
	}

	/**
	 * @param localPath
	 *            the localPath to set
	 */
	public void setLocalPath(String localPath) {
		this.attachmentLocation.localPath = localPath;
	}

	public String getThumbnailLocalPath() {
		return this.attachmentLocation.getThumbnailLocalPath();
	}

	public void setThumbnailLocalPath(String thubmnailLocalPath) {
		this.attachmentLocation.thumbnailLocalPath = thubmnailLocalPath;
	}
}
