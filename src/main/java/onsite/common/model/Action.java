/*
 * An action item belonging to an issue, kept in three shapes: Jackson-bound JSON fields, a SQLite
 * table described by CREATE_SQL and the column constants, and rows from a joined query read by the
 * Cursor constructor. The due date travels as a string, and getDueDate and setDueDate convert it
 * through Util's database date format. JSON ignores opCode, creator, assignee and dueDate, so they
 * exist only locally. The two Resource fields are filled only when a row is read for a list.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import onsite.common.util.Util;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Action {

    public static final String TABLE_NAME = "OnSite$Actions";

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String ASSIGNEE_ID = "assignee_id";
    public static final String CREATOR_ID = "creator_id";
    public static final String DUE_DATE = "due";
    public static final String COMPLETE = "complete";
    public static final String ISSUE_ID = "issue_id";
    public static final String OP_CODE = "opCode";

    public static final String JSON_ID = "ID";
    public static final String JSON_Name = "Name";
    public static final String JSON_AssignedID = "AssignedID";
    public static final String JSON_CreatorID = "CreatorID";
    public static final String JSON_Due = "Due";
    public static final String JSON_Complete = "Complete";
    public static final String JSON_IssueID = "IssueID";
    /**
     * created has no table column, so it lives only in JSON and in memory.
     */
    public static final String JSON_Created = "Created";

    /**
     * name and complete are NOT NULL. assignee_id, creator_id and opCode default to 0, which the
     * int getters cannot tell apart from a real value of 0. due is stored as text.
     */
    public static final String CREATE_SQL =
            String.format("CREATE TABLE %s (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, assignee_id INTEGER DEFAULT 0, " +
                            "creator_id INTEGER DEFAULT 0, due VARCHAR, complete SMALLINT NOT NULL, issue_id INTEGER, opCode INTEGER DEFAULT 0)",
                    TABLE_NAME);


    @JsonProperty(JSON_ID)
    private int id;

    @JsonProperty(JSON_Name)
    private String name;

    @JsonProperty(JSON_Created)
    private String created;

    @JsonProperty(JSON_Due)
    private String due;

    @JsonProperty(JSON_Complete)
    private boolean complete;

    @JsonProperty(JSON_IssueID)
    private int issueId;

    @JsonProperty(JSON_CreatorID)
    private int creatorId;

    @JsonProperty(JSON_AssignedID)
    private int assignedId;

    @JsonIgnore
    private int opCode;

    @JsonIgnore
    private Resource creator;

    @JsonIgnore
    private Resource assignee;

    /**
     * Not read by getDueDate and not written by setDueDate; both work on the due string.
     */
    @JsonIgnore
    private Date dueDate;

    public int getId() {
        return id;
    }

    public int getIssueId() { return issueId; }

    public String getName() {
        return name;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public int getAssignedId() {
        return assignedId;
    }

    public String getCreated() {
        return created;
    }

    public String getDue() {
        return due;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getOpCode() {
        return opCode;
    }

    public Resource getCreator() {
        return creator;
    }

    public Resource getAssignee() {
        return assignee;
    }




    /**
     * Parses the due string on every call; the result for a null or malformed string is whatever
     * Util.getDBFormatDate returns.
     */
    public Date getDueDate() {
        return Util.getDBFormatDate(due);
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public void setAssignedId(int assignedId) {
        this.assignedId = assignedId;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDue(String due) {
        this.due = due;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public void setCreator(Resource creator) {
        this.creator = creator;
    }

    public void setAssignee(Resource assignee) {
        this.assignee = assignee;
    }

    public void setDueDate(Date dueDate) {
        // Writes the date into due as a database-format string and leaves the dueDate field
        // unchanged, so getDueDate round-trips through that format.
        this.due = Util.getDBFormatDateString(dueDate).toString();
    }

    public Action() {
    }

    /**
     * Sets only the id; every other field keeps its default, with name and due null and complete
     * false.
     */
    public Action(int actionId) {
        this.id = actionId;
    }

    /**
     * Reads one row of a joined query whose columns carry aliases such as ActionName and ActionDue
     * instead of the table's own column names, so the query must supply every alias read here.
     */
    public Action(Cursor cursor, boolean isInList) {
        this();
        this.id = cursor.getInt(cursor.getColumnIndex(ID));
        this.name = cursor.getString(cursor.getColumnIndex("ActionName"));
        this.due = cursor.getString(cursor.getColumnIndex("ActionDue"));
        // complete is stored as SMALLINT, and only 1 reads as true, so 0, 2 or NULL (read as 0)
        // all give false.
        this.complete = (cursor.getInt(cursor.getColumnIndex("ActionComplete")) == 1);
        this.opCode = cursor.getInt(cursor.getColumnIndex("ActionOpCode"));
        this.issueId = cursor.getInt(cursor.getColumnIndex("ActionIssueID"));
        this.creatorId = cursor.getInt(cursor.getColumnIndex("CreatorID"));
        // Outside lists, both Resource fields stay null while creatorId and assignedId are still
        // set. Inside lists, the row must also hold whatever columns Resource reads for the
        // Creator and Assignee prefixes.
        if(isInList)
            this.creator = new Resource(cursor, "Creator");
        this.assignedId = cursor.getInt(cursor.getColumnIndex("AssigneeID"));
        if(isInList)
            this.assignee = new Resource(cursor, "Assignee");
    }
}
