/*
 * A comment on an issue, with its attachments. It is kept as Jackson-bound JSON, as a SQLite row
 * described by CREATE_SQL, and as a joined-query row read by the Cursor constructor. The created
 * timestamp is held as a database-format string that setCreatedDate writes and getCreatedDate
 * parses back. JSON excludes opCode, creator and createdDate, so they exist only locally.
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

@JsonIgnoreProperties(ignoreUnknown=true)
public class Comment {

    public static final String TABLE_NAME = "OnSite$Comments";

    public static final String ID = "_id";
    public static final String COMMENT = "comment";
    public static final String CREATOR_ID = "creator_id";
    public static final String CREATED_DATE = "created";
    public static final String OP_CODE = "opCode";
    public static final String ISSUE_ID = "issue_id";

    public static final String JSON_ID = "ID";
    public static final String JSON_Comment = "Comment";
    public static final String JSON_CreatorID = "CreatorID";
    public static final String JSON_Created = "Created";
    public static final String JSON_IssueID = "IssueID";
    /**
     * Attachments have no column in this table; they arrive through JSON, setAttachments or
     * addCommentAttachment.
     */
    public static final String JSON_Attachments= "Attachments";

    /**
     * creator_id and created are NOT NULL, so a comment needs a creator and a timestamp before it
     * is inserted; opCode defaults to 0.
     */
    public static final String CREATE_SQL =
            String.format("CREATE TABLE %s (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, comment TEXT, creator_id INTEGER NOT NULL, " +
                    "created VARCHAR NOT NULL, issue_id INTEGER, opCode INTEGER DEFAULT 0)",
                    TABLE_NAME);

    @JsonProperty(JSON_ID)
    private int id;

    @JsonProperty(JSON_Comment)
    private String comment;

    @JsonProperty(JSON_Created)
    private String created;

    @JsonProperty(JSON_CreatorID)
    private int creatorId;

    @JsonProperty(JSON_IssueID)
    private int issueId;

    /**
     * Starts empty so addCommentAttachment can append without a null check; setAttachments
     * replaces the whole list, and passing null there would make later adds throw.
     */
    @JsonProperty(JSON_Attachments)
    private List<CommentAttachment> attachments = new ArrayList<CommentAttachment>();

    @JsonIgnore
    private int opCode;

    @JsonIgnore
    private Resource creator;

    /**
     * Assigned by setCreatedDate but never read by getCreatedDate, which parses created instead.
     */
    @JsonIgnore
    private Date createdDate;

    public int getId() {
        return id;
    }

    public int getIssueId() { return issueId; }

    public String getComment() {
        return comment;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public String getCreated() {
        return created;
    }

    public List<CommentAttachment> getAttachments() {
        return attachments;
    }

    public Resource getCreator() {
        return creator;
    }

    public int getOpCode() {
        return opCode;
    }

    public Date getCreatedDate() {
        // Parses the created string on every call, so the result follows whatever was last set
        // through setCreated, setCreatedDate or JSON.
        return Util.getDBFormatDate(created);
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setAttachments(List<CommentAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    /**
     * Also copies the creator's id, so creatorId matches the Resource; a null creator throws
     * NullPointerException here.
     */
    public void setCreator(Resource creator) {
        this.creator = creator;
        this.creatorId = creator.getId();
    }

    /**
     * Keeps the Date and also writes its formatted string into created, so JSON and the table see
     * the same moment in the database format.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        this.created = Util.getDBFormatDateString(createdDate).toString();
    }

    public void addCommentAttachment(CommentAttachment ca) {
        this.attachments.add(ca);
    }

    public Comment() {
    }

    public Comment(int commentId) {
        this();
        this.id = commentId;
    }

    /**
     * The query must supply aliased columns such as CommentText and CommentCreated. The creator is
     * built only for list rows, and attachments are never loaded here, so the list stays empty.
     */
    public Comment(Cursor cursor, boolean isInList) {
        this();
        this.id = cursor.getInt(cursor.getColumnIndex(ID));
        this.comment = cursor.getString(cursor.getColumnIndex("CommentText"));
        this.created = cursor.getString(cursor.getColumnIndex("CommentCreated"));
        this.issueId = cursor.getInt(cursor.getColumnIndex("CommentIssueID"));
        this.opCode = cursor.getInt(cursor.getColumnIndex("CommentOpCode"));
        this.creatorId = cursor.getInt(cursor.getColumnIndex("CreatorID"));
        if(isInList)
            this.creator = new Resource(cursor, "Creator");
    }

}
