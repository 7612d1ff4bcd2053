/*
 * Models one file attached to a document step, filled either by Jackson from JSON or from one
 * aliased row of a joined cursor. Local file and thumbnail paths live in a separate
 * DocumentAttachmentLocation object, whose table shares the attachment's id. The id and cursor
 * constructors copy the id into that object. The path accessors forward to it, so the attachment
 * and its location move together.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentAttachment extends AbstractAttachment {
	public static final String TABLE_NAME = "OnSite$DocumentAttachments";

	public static final String DOCUMENT_ID = "document_id";
	public static final String STEP_NO = "stepNo";
	public static final String OP_CODE = "opCode";
	public static final String FILE_DESCRIPTION = "fileDescription";

	// Json
	public static final String JSON_DocumentID = "DocumentID";
	public static final String JSON_StepNo = "StepNo";
	public static final String JSON_Base64File = "Base64File";
	public static final String JSON_FileDescription = "FileDescription";

	/**
	 * Besides the fields declared here, fileName, fileSize, contentType and opCode hold inherited
	 * fields; the local paths are kept in the location table, not here.
	 */
	public static final String CREATE_SQL = String
			.format("CREATE TABLE %s ("
					+ "_id INTEGER PRIMARY KEY, "
					+ "document_id INTEGER, "
					+ "stepNo INTEGER, "
					+ "opCode INTEGER DEFAULT 0, "
					+ "fileName VARCHAR NOT NULL, "
					+ "fileSize BIGINT DEFAULT 0 NOT NULL, "
					+ "contentType VARCHAR DEFAULT '', "
					+ "fileDescription VARCHAR DEFAULT '')", TABLE_NAME);

	public static final String TAG = "DocumentAttachment";

	/**
	 * JSON "DocumentID" maps here, while in the table it is the document_id column.
	 */
	@JsonProperty(JSON_DocumentID)
	private int documentId;

	@JsonProperty(JSON_StepNo)
	private int stepNo;

	@JsonProperty(JSON_FileDescription)
	private String fileDescription;
	
	/**
	 * Not serialized; set in every constructor, so it is never null.
	 */
	@JsonIgnore
	private DocumentAttachmentLocation attachmentLocation;

	public DocumentAttachment() {
		this.attachmentLocation = new DocumentAttachmentLocation();
	}

	/**
	 * Copies the id into the location so both rows use one key.
	 */
	public DocumentAttachment(int id) {
		super(id);
		this.attachmentLocation = new DocumentAttachmentLocation();
		this.attachmentLocation.id = id;
	}

	/**
	 * All the aliased columns read here, such as "AttachmentStepNo" and "AttachmentLocalPath",
	 * must be in the query. Unlike the comment attachment, no column is optional.
	 */
	public DocumentAttachment(Cursor cursor) {
		this();
		this.id = cursor.getInt(cursor.getColumnIndex("AttachmentID"));
		this.documentId = cursor.getInt(cursor
				.getColumnIndex("AttachmentDocumentID"));
		this.opCode = cursor.getInt(cursor.getColumnIndex("AttachmentOpCode"));
		this.fileName = cursor.getString(cursor
				.getColumnIndex("AttachmentFileName"));
		this.fileSize = cursor.getLong(cursor
				.getColumnIndex("AttachmentFileSize"));
		this.contentType = cursor.getString(cursor
				.getColumnIndex("AttachmentContentType"));
		this.stepNo = cursor.getInt(cursor
				.getColumnIndex("AttachmentStepNo"));
		this.fileDescription = cursor.getString(cursor
				.getColumnIndex("AttachmentFileDescription"));
		// Must follow the id read; the delegating constructor left the location id at its default.
		this.attachmentLocation.id = this.id;	
		this.attachmentLocation.localPath = cursor.getString(cursor
				.getColumnIndex("AttachmentLocalPath"));
		this.attachmentLocation.thumbnailLocalPath = cursor.getString(cursor
				.getColumnIndex("AttachmentThumbnailLocalPath"));
	}

	/**
	 * Reads and writes the opCode field inherited from AbstractAttachment.
	 */
	@Override
	public int getOpCode() {
		return opCode;
	}

	public int getDocumentId() {
		return this.documentId;
	}

	public int getStepNo() {
		return this.stepNo;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	@Override
	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}

	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	public void setStepNo(int stepNo) {
		this.stepNo = stepNo;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	/**
	 * Forwards to the location object.
	 */
	public String getLocalPath() {
		return this.attachmentLocation.getLocalPath();
	}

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
