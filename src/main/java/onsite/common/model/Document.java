/*
 * Models a document, linked by id to a project, creator, status, deleter and template, and holding
 * lists of steps and signatures. It is filled either by Jackson from JSON using the JSON_ names,
 * or from one row of a joined cursor that can also build the linked objects. Dates are kept as
 * database-format strings, and the Date getters and setters convert through Util on every call.
 * The column-name constants match CREATE_SQL and ALTER_SQL_V5.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import onsite.common.util.Util;

/**
 * Lets Jackson skip JSON properties that have no field here instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {
	public static final String TABLE_NAME = "OnSite$Documents";
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String CHAIN_ID = "chainId";
	public static final String IS_DELETED = "isDeleted";
	public static final String DELETED = "deleted";
	public static final String MODIFIED = "modified";
	public static final String DUE_DATE = "due";
	public static final String IS_ONSITE = "isOnSite";
	public static final String AUTO_NUMBER = "autoNumber";
	public static final String OP_CODE = "opCode";
	public static final String PROJECT_ID = "project_id";
	public static final String CREATOR_ID = "creator_id";
	public static final String TEMPLATE_ID = "template_id";
	public static final String DELETED_BY = "deletedBy_id";
	public static final String STATUS_ID = "status_id";
	public static final String ID = "_id";
	public static final String CAN_SIGNOFF = "canSignOff";

	// Json fields
	public static final String JSON_Name = "Name";
	public static final String JSON_StatusID = "StatusID";
	public static final String JSON_TemplateID = "TemplateID";
	public static final String JSON_ProjectID = "ProjectID";
	public static final String JSON_CreatorID = "CreatorID";
	public static final String JSON_DeletedBy = "DeletedBy";
	public static final String JSON_ChainID = "ChainID";
	public static final String JSON_Version = "Version";
	public static final String JSON_IsDeleted = "IsDeleted";
	public static final String JSON_Deleted = "Deleted";
	public static final String JSON_Modified = "Modified";
	public static final String JSON_Due = "Due";
	public static final String JSON_IsOnSite = "IsOnSite";
	public static final String JSON_AutoNumber = "AutoNo";
	public static final String JSON_Signatures = "Signatures";
	public static final String JSON_Steps = "Steps";
	public static final String JSON_ID = "ID";
	public static final String JSON_CanSignOff = "CanSignOff";

	/**
	 * A table created from this statement already has canSignOff, so ALTER_SQL_V5 is for tables
	 * created without that column.
	 */
	public static final String CREATE_SQL = String
			.format("CREATE TABLE %s ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name VARCHAR NOT NULL, "
					+ "template_id INTEGER, "
					+ "project_id INTEGER, "
					+ "creator_id INTEGER, "
					+ "status_id INTEGER, "
					+ "chainId INTEGER, "
					+ "version INTEGER, "
					+ "isDeleted INTEGER, "
					+ "deletedBy_id INTEGER, "
					+ "deleted VARCHAR, "
					+ "modified VARCHAR, "
					+ "due VARCHAR, "
					+ "isOnSite INTEGER NOT NULL, "
					+ "autoNumber INTEGER NOT NULL, "
					+ "opCode INTEGER DEFAULT 0, "
					+ "canSignOff INTEGER DEFAULT 0)", TABLE_NAME);
	
	/**
	 * Adds canSignOff with default 0 to an older table. SQLite rejects ADD COLUMN for a column
	 * that already exists, so this must not run on a table built from the current CREATE_SQL.
	 */
	public static final String[] ALTER_SQL_V5 = new String[]{String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, CAN_SIGNOFF)};

	public static final String TAG = "Document";

	@JsonProperty(JSON_ID)
	private int id;

	@JsonProperty(JSON_Name)
	private String name;

	@JsonProperty(JSON_TemplateID)
	private int templateId;

	/**
	 * The object references (template, project, creator, documentStatus, deleteBy) are not in
	 * JSON. They are only filled by the cursor constructor when isRelatedEntities is true and are
	 * null otherwise, while the matching ids are always read.
	 */
	@JsonIgnore
	private Template template;

	@JsonProperty(JSON_ProjectID)
	private int projectId;

	@JsonIgnore
	private Project project;

	@JsonProperty(JSON_CreatorID)
	private int creatorId;

	@JsonIgnore
	private Resource creator;

	@JsonProperty(JSON_StatusID)
	private int statusId;

	@JsonIgnore
	private DocumentStatus documentStatus;

	@JsonProperty(JSON_DeletedBy)
	private int deletedById;

	@JsonIgnore
	private Resource deleteBy;

	@JsonProperty(JSON_ChainID)
	private int chainId;

	@JsonProperty(JSON_Version)
	private int version;

	@JsonProperty(JSON_IsDeleted)
	private boolean isDeleted;

	@JsonProperty(JSON_Deleted)
	private String deleted;

	@JsonIgnore
	private Date deletedDate;

	@JsonProperty(JSON_Modified)
	private String modified;

	/**
	 * Not sent as JSON; it is read from the DocumentOpCode column or set locally.
	 */
	@JsonIgnore
	private int opCode;

	@JsonIgnore
	private Date createdDate;

	@JsonProperty(JSON_Due)
	private String due;

	@JsonIgnore
	private Date dueDate;

	@JsonProperty(JSON_IsOnSite)
	private boolean isOnSite;

	@JsonProperty(JSON_AutoNumber)
	private int autoNumber;

	/**
	 * Has no setter; only Jackson or the cursor constructor sets it.
	 */
	@JsonProperty(JSON_CanSignOff)
	private boolean canSignOff;

	/**
	 * Jackson replaces these lists when the JSON has Signatures or Steps; otherwise they stay the
	 * empty lists made by the default constructor.
	 */
	@JsonProperty(JSON_Signatures)
	private List<DocumentSignature> documentSignatures;

	@JsonProperty(JSON_Steps)
	private List<DocumentStep> documentSteps;

	/**
	 * Starts both lists empty, so getters return an empty list rather than null for documents with
	 * no steps or signatures.
	 */
	public Document() {
		documentSteps = new ArrayList<DocumentStep>();
		documentSignatures = new ArrayList<DocumentSignature>();
	}

	/**
	 * Reads aliased columns ("DocumentID", "ProjectID", ...) from a joined query, so every alias
	 * used here must be in the select list. When isRelatedEntities is true, the linked objects are
	 * built from the same row and read their own aliases.
	 */
	public Document(Cursor cursor, boolean isRelatedEntities) {
		this();
		this.id = cursor.getInt(cursor.getColumnIndex("DocumentID"));
		this.name = cursor.getString(cursor.getColumnIndex("DocumentName"));
		this.chainId = cursor.getInt(cursor.getColumnIndex("DocumentChainID"));
		this.version = cursor.getInt(cursor.getColumnIndex("DocumentVersion"));
		// Only a stored 1 gives true; 0, 2 or any other value gives false. The same rule holds for
		// IsOnSite and CanSignOff.
		this.isDeleted = ((cursor.getInt(cursor
				.getColumnIndex("DocumentIsDeleted")) == 1));
		this.deleted = cursor.getString(cursor
				.getColumnIndex("DocumentDeleted"));
		this.modified = cursor.getString(cursor
				.getColumnIndex("DocumentModified"));
		this.opCode = cursor.getInt(cursor.getColumnIndex("DocumentOpCode"));
		this.due = cursor.getString(cursor.getColumnIndex("DocumentDue"));
		this.isOnSite = ((cursor.getInt(cursor
				.getColumnIndex("DocumentIsOnSite")) == 1));
		this.autoNumber = cursor.getInt(cursor
				.getColumnIndex("DocumentAutoNumber"));
		this.canSignOff = ((cursor.getInt(cursor
				.getColumnIndex("DocumentCanSignOff")) == 1));
		// related entities
		this.projectId = cursor.getInt(cursor.getColumnIndex("ProjectID"));
		if (isRelatedEntities) {
			this.project = new Project(cursor);
		}
		this.creatorId = cursor.getInt(cursor.getColumnIndex("CreatorID"));
		if (isRelatedEntities) {
			// The "Creator" and "Deleted" arguments let one row carry two resources, the creator
			// and the deleter, under different column names.
			this.creator = new Resource(cursor, "Creator");
		}
		this.statusId = cursor.getInt(cursor.getColumnIndex("StatusID"));
		if (isRelatedEntities) {
			// DocumentStatus(cursor) reads StatusID, the same alias read into statusId just above,
			// so the status object and statusId agree.
			this.documentStatus = new DocumentStatus(cursor);
		}
		this.deletedById = cursor.getInt(cursor.getColumnIndex("DeletedID"));
		if (isRelatedEntities) {
			this.deleteBy = new Resource(cursor, "Deleted");
		}
		this.templateId = cursor.getInt(cursor.getColumnIndex("TemplateID"));
		if (isRelatedEntities) {
			this.template = new Template(cursor);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getTemplateId() {
		return templateId;
	}

	public int getProjectId() {
		return projectId;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public int getStatusId() {
		return statusId;
	}

	public int getChainId() {
		return chainId;
	}

	public int getVersion() {
		return version;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public int getDeletedById() {
		return deletedById;
	}

	public String getDeleted() {
		return deleted;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Returns the held list itself, so changes by the caller change this document.
	 */
	public List<DocumentStep> getDocumentSteps() {
		return documentSteps;
	}

	public String getDue() {
		return due;
	}

	public boolean isOnSite() {
		return isOnSite;
	}

	public int getAutoNumber() {
		return autoNumber;
	}

	public List<DocumentSignature> getDocumentSignatures() {
		return documentSignatures;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public void setChainId(int chainId) {
		this.chainId = chainId;
	}

	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setIsOnSite(boolean isOnSite) {
		this.isOnSite = isOnSite;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}

	public int getOpCode() {
		return opCode;
	}

	public Project getProject() {
		return project;
	}

	public Resource getCreator() {
		return creator;
	}

	public Resource getDeleteBy() {
		return deleteBy;
	}

	public DocumentStatus getDocumentStatus() {
		return documentStatus;
	}

	public Template getTemplate() {
		return template;
	}

	/**
	 * Parses the stored string on each call; what a null or malformed string gives depends on
	 * Util.getDBFormatDate.
	 */
	public Date getModifiedDate() {
		return Util.getDBFormatDate(this.modified);
	}

	public Date getDueDate() {
		return Util.getDBFormatDate(this.due);
	}

	public Date getDeletedDate() {
		return Util.getDBFormatDate(this.deleted);
	}
	
	public boolean getCanSignOff()
	{
		return this.canSignOff;
	}

	public void setModifiedDate(Date modifiedDate) {
		// Stores the formatted string, not the Date, so the getModifiedDate getter parses it back
		// on the next read.
		this.modified = Util.getDBFormatDateString(modifiedDate).toString();
	}

	public void setDueDate(Date dueDate) {
		this.due = Util.getDBFormatDateString(dueDate).toString();
	}

	public void setDeletedDate(Date deletedDate) {
		this.deleted = Util.getDBFormatDateString(deletedDate).toString();
	}

	public void setDocumentSteps(List<DocumentStep> documentSteps) {
		this.documentSteps = documentSteps;
	}

	/**
	 * Keeps statusId in step with the object; passing null throws a NullPointerException at
	 * getId().
	 */
	public void setDocumentStatus(DocumentStatus documentStatus) {
		this.documentStatus = documentStatus;
		this.statusId = documentStatus.getId();
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public void setName(String name) {
		this.name = name;
	}
}
