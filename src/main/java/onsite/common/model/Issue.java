/*
 * Models an issue and its links to other records. Jackson maps the server keys; related records
 * travel only as int ids, and the related objects themselves are ignored by JSON. Those objects
 * are filled from a joined cursor row or through the object-taking setters. Dates are kept as
 * strings in the stored format, and the Date accessors convert through Util on each call. The
 * opCode is stored only locally, and the template id is stored neither locally nor read from JSON.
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

@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue {

    public final static String JSON_Name = "Name";
    public final static String JSON_ProjectID = "ProjectID";
    public final static String JSON_RatingID = "RatingID";
    public final static String JSON_CategoryID = "CategoryID";
    public final static String JSON_EscalationID = "EscalationID";
    public final static String JSON_CreatorID = "CreatorID";
    public final static String JSON_AssignedID = "AssignedID";
    public final static String JSON_StatusID = "StatusID";
    public final static String JSON_Comments = "Comments";
    public final static String JSON_ID = "ID";
    public final static String JSON_Created = "Created";
    public final static String JSON_Due = "Due";
    public final static String JSON_Actions = "Actions";
    public final static String JSON_CanManage = "CanManage";

    public final static String TABLE_NAME = "OnSite$Issues";

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String PROJECT_ID = "project_id";
    public static final String RATING_ID = "rating_id";
    public static final String CATEGORY_ID = "category_id";
    public static final String ESCALATION_ID = "escalation_id";
    public static final String ASSIGNED_ID = "assignee_id";
    public static final String CREATOR_ID = "creator_id";
    public static final String STATUS_ID = "status_id";
    public static final String OP_CODE = "opCode";

    public static final String CREATED_DATE = "created";
    public static final String DUE_DATE = "due";
    public static final String CAN_MANAGE = "canManage";
    public static final String TAG = Issue.class.getSimpleName();

    /**
     * The 14 placeholders pair with TABLE_NAME and then 13 column names in this exact order. An
     * insert must supply name, project, rating, creator, status, created and canManage. Category,
     * escalation, assignee and opCode fall back to 0, and due may be null.
     */
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (" +
            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "%s VARCHAR NOT NULL, " +
            "%s INTEGER NOT NULL, " +
            "%s INTEGER NOT NULL, " +
            "%s INTEGER DEFAULT 0, " +
            "%s INTEGER DEFAULT 0, " +
            "%s INTEGER DEFAULT 0, " +
            "%s INTEGER NOT NULL, " +
            "%s INTEGER NOT NULL, " +
            "%s VARCHAR NOT NULL, " +
            "%s VARCHAR, "+
            "%s INTEGER DEFAULT 0, " +
            "%s SMALLINT NOT NULL)", TABLE_NAME,
            ID, NAME, PROJECT_ID, RATING_ID, CATEGORY_ID, ESCALATION_ID,
            ASSIGNED_ID, CREATOR_ID, STATUS_ID, CREATED_DATE, DUE_DATE, OP_CODE,
            CAN_MANAGE);

    @JsonProperty(JSON_ID)
    private int id;
    @JsonProperty(JSON_Name)
    private String name;
    @JsonProperty(JSON_Created)
    private String created;
    @JsonProperty(JSON_Due)
    private String due;
    /**
     * Ignored by Jackson; it lives only in the local opCode column and reaches the object through
     * the cursor or setOpCode.
     */
    @JsonIgnore
    private int opCode;

    @JsonProperty(JSON_CanManage)
    private boolean canManage;

    /**
     * Not in the table and not in JSON; the cursor constructor sets it to -1, so only
     * setIssueTemplateId gives it another value.
     */
    @JsonIgnore
    private int issueTemplateId;

    @JsonProperty(JSON_ProjectID)
    private int projectId;
    @JsonIgnore
    private Project project;

    @JsonProperty(JSON_RatingID)
    private int ratingId;
    @JsonIgnore
    private IssueRating issueRating;

    @JsonProperty(JSON_CategoryID)
    private int categoryId;
    @JsonIgnore
    private IssueCategory issueCategory;

    @JsonProperty(JSON_EscalationID)
    private int escalationId;
    @JsonIgnore
    private IssueEscalation issueEscalation;

    @JsonProperty(JSON_CreatorID)
    private int creatorId;
    @JsonIgnore
    private Resource creator;

    @JsonProperty(JSON_AssignedID)
    private int assignedId;
    @JsonIgnore
    private Resource assignee;

    @JsonProperty(JSON_StatusID)
    private int statusId;
    @JsonIgnore
    private IssueStatus issueStatus;

    /**
     * Both lists start empty, so addComment works on a new issue or on one deserialized without a
     * Comments key; setComments replaces the list that addComment appends to.
     */
    @JsonProperty(JSON_Actions)
    private List<Action> actions = new ArrayList<>();
    @JsonProperty(JSON_Comments)
    private List<Comment> comments = new ArrayList<>();

    @JsonIgnore
    private Date createdDate;
    @JsonIgnore
    private Date dueDate;

    public Issue(){}

    /**
     * Sets only the id; names, dates and related ids keep their defaults, and both lists stay
     * empty.
     */
    public Issue(int id) {
        this();
        this.id = id;
    }

    /**
     * Reads the current row of a joined query that exposes issue columns under Issue* aliases and
     * related ids under names such as ProjectID. With populateRelations false, the related objects
     * stay null and only their ids are set. With true, each related object is built from the same
     * row, so the query must also carry its columns, for example CategoryID and CategoryName for
     * the category.
     */
    public Issue(Cursor cursor, boolean populateRelations) {
        this();
        this.id = cursor.getInt(cursor.getColumnIndex("IssueID"));
        this.name = cursor.getString(cursor.getColumnIndex("IssueName"));
        this.created = cursor.getString(cursor.getColumnIndex("IssueCreated"));
        this.due = cursor.getString(cursor.getColumnIndex("IssueDue"));
        this.opCode = cursor.getInt(cursor.getColumnIndex("IssueOpCode"));
        int saved = cursor.getInt(cursor.getColumnIndex("IssueCanManage"));
        // As in DocumentStep, only a stored 1 becomes true.
        this.canManage = saved == 1;

        // The template id is not stored in the local table
        this.issueTemplateId = -1;


        this.projectId = cursor.getInt(cursor.getColumnIndex("ProjectID"));
        if(populateRelations){
            this.project = new Project(cursor);
        }

        this.ratingId = cursor.getInt(cursor.getColumnIndex("RatingID"));
        if(populateRelations){
            this.issueRating = new IssueRating(cursor);
        }

        this.categoryId = cursor.getInt(cursor.getColumnIndex("CategoryID"));
        if(populateRelations){
            this.issueCategory = new IssueCategory(cursor);
        }

        this.escalationId = cursor.getInt(cursor.getColumnIndex("EscalationID"));
        if(populateRelations){
            this.issueEscalation = new IssueEscalation(cursor);
        }

        this.creatorId = cursor.getInt(cursor.getColumnIndex("CreatorID"));
        if(populateRelations){
            // Creator and assignee are both read from this one row, so each Resource is built with
            // a different string, "Creator" or "Assignee".
            this.creator = new Resource(cursor, "Creator");
        }

        // The alias is spelled AssigneeID, unlike the JSON key AssignedID and the column
        // assignee_id; the query must use this spelling.
        this.assignedId = cursor.getInt(cursor.getColumnIndex("AssigneeID"));
        if(populateRelations){
            this.assignee = new Resource(cursor, "Assignee");
        }

        this.statusId = cursor.getInt(cursor.getColumnIndex("StatusID"));
        if(populateRelations){
            this.issueStatus = new IssueStatus(cursor);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getRatingId() {
        return ratingId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getEscalationId() {
        return escalationId;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public int getAssignedId() {
        return assignedId;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getCreated() {
        return created;
    }

    public String getDue() {
        return due;
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public boolean getCanManage() {
        return canManage;
    }
    /**
     * Parses created through Util on every call, so a later setCreated shows up in the next
     * result; what comes back for a null or unparsable string is decided by Util.
     */
    public Date getCreatedDate() {
        return Util.getDBFormatDate(created);
    }

    public Date getDueDate() {
        return Util.getDBFormatDate(due);
    }

    public int getOpCode() {
        return opCode;
    }

    public Project getProject() {
        return project;
    }

    public IssueRating getIssueRating() {
        return issueRating;
    }

    public IssueCategory getIssueCategory() {
        return issueCategory;
    }

    public IssueEscalation getIssueEscalation() {
        return issueEscalation;
    }

    public Resource getCreator() {
        return creator;
    }

    public Resource getAssignee() {
        return assignee;
    }

    public IssueStatus getIssueStatus() {
        return issueStatus;
    }

    public int getIssueTemplateId() {
        return issueTemplateId;
    }

    // Setters
    public void setId(int id) {this.id = id; }

    public void setName(String name) {
        this.name = name;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setRatingId(int ratingId) {
        this.ratingId = ratingId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setEscalationId(int escalationId) {
        this.escalationId = escalationId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public void setAssignedId(int assignedId) {
        this.assignedId = assignedId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDue(String due) {
        this.due = due;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setIssueTemplateId(int issueTemplateId) {
        this.issueTemplateId = issueTemplateId;
    }

    public void addComment(Comment comment){
        this.comments.add(comment);
    }

    public void setCanManage(boolean canManage){
        this.canManage = canManage;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    /**
     * Sets the object and its id together so they agree. A null argument throws
     * NullPointerException after project has already been replaced. Only project, creator and
     * status have object setters; rating, category, escalation and assignee can be changed only
     * through their ids.
     */
    public void setProject(Project project) {
        this.project = project;
        this.projectId = project.getId();
    }

    /**
     * Same pairing as setProject: the creator object and creatorId change together, and a null
     * argument throws.
     */
    public void setCreator(Resource creator) {
        this.creator = creator;
        this.creatorId = creator.getId();
    }

    /**
     * Same pairing as setProject: the status object and statusId change together, and a null
     * argument throws.
     */
    public void setIssueStatus(IssueStatus issueStatus) {
        this.issueStatus = issueStatus;
        this.statusId = issueStatus.getId();
    }

    public void setCreatedDate(Date createdDate) {
        // Converts through Util and stores the text in created, so getCreated, getCreatedDate and
        // the stored column all see the new value.
        this.created = Util.getDBFormatDateString(createdDate).toString();
    }
    public void setDueDate(Date dueDate) {
        // Same conversion as setCreatedDate, written into due.
        this.due = Util.getDBFormatDateString(dueDate).toString();
    }
}
