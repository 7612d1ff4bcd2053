/*
 * Keeps the app's per-user SQLite database. A single shared helper is created for the logged-in
 * user; it builds the schema from TableMetaData, hands version changes to DBUpdateHelper and
 * serves the queries that screens and sync code need. Reads join the OnSite tables and rename
 * columns with fixed aliases, while list and filter methods can prepend a synthetic row with id -1
 * through MatrixCursor and MergeCursor. Downloaded data arrives as a Jackson token stream; each
 * save method skips to the array, replaces or upserts rows inside one transaction, and commits
 * only when the rows were stored. Local edits carry an opCode and, for new records, a negative id;
 * the edited-record queries collect them for upload, and the response handlers clear the opCode
 * and swap in the server id across child tables. Every method works through the static SELF
 * instance, so getDBHelper must have returned a helper before any of them is called.
 */
package onsite.common.orm;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import onsite.common.model.Action;
import onsite.common.model.CheckList;
import onsite.common.model.CheckListItem;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentSaveResponse;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentSignoffSaveResponse;
import onsite.common.model.DocumentStatus;
import onsite.common.model.DocumentStep;
import onsite.common.model.DropDownItem;
import onsite.common.model.DropDownList;
import onsite.common.model.HtmlDocument;
import onsite.common.model.IdGenerator;
import onsite.common.model.InputTypes;
import onsite.common.model.Issue;
import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueItem;
import onsite.common.model.IssueRating;
import onsite.common.model.IssueStatus;
import onsite.common.model.IssueTemplate;
import onsite.common.model.IssueTemplateActions;
import onsite.common.model.Project;
import onsite.common.model.Resource;
import onsite.common.model.Role;
import onsite.common.model.SaveResponse;
import onsite.common.model.SelectedCheckListItem;
import onsite.common.model.SelectedDropDownListItem;
import onsite.common.model.StepOptions;
import onsite.common.model.SyncInfo;
import onsite.common.model.Team;
import onsite.common.model.Template;
import onsite.common.model.TemplateStep;
import onsite.common.model.UseTemplateOnProjectMapping;
import onsite.common.model.helper.IdGeneratorHelper;
import onsite.common.network.Entity;
import onsite.common.util.Constants;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;
import onsite.issues.parcel.UserContext;

/**
 * Helps manage the database. It handles creating and upgrading the database and holds the SQL
 * queries used by the rest of the app.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {

  public final static String   TAG          = DatabaseHelper.class.getSimpleName();

  /**
   * Values stored in each table's opCode column to track work still owed to the server: 0 means
   * nothing pending, 1 a local insert, 2 a local update and 4 a delete flag. Upload queries select
   * rows whose opCode is not 0. Several queries use the raw numbers, such as opCode = 1 OR opCode
   * = 2 for documents and opCode <> 4 to hide attachments marked for deletion.
   */
  public static final  int     OP_CODE_NO_OP         = 0;
  public static final  int     OP_CODE_INSERT        = 1;
  public static final  int     OP_CODE_UPDATE        = 2;
  public static final  int     OP_CODE_DELETE        = 4;

  /**
   * Values for the signOffType argument of getAllDocumentStatus, which matter only when filterBy
   * is DOCUMENT_STATUS_FOR_FINISHING_DOCUMENT_STEP. The creator value keeps every status but
   * Deleted and the role value drops Deleted and Signed Off. Any other value, including the 0
   * here, takes the last branch and drops the same two statuses as the role value.
   */
  public static final  int     DOCUMENT_STATUS_IGNORE_SIGN_OFF_FIELD = 0;
  /**
   * Shares the number 1 with DOCUMENT_STATUS_FOR_CREATOR_CAN_SIGN_OFF, but the two go to different
   * parameters: this one to filterBy, that one to signOffType.
   */
  public static final  int     DOCUMENT_STATUS_FOR_FINISHING_DOCUMENT_STEP = 1;
  public static final  int     DOCUMENT_STATUS_FOR_CREATOR_CAN_SIGN_OFF = 1;
  public static final  int     DOCUMENT_STATUS_FOR_ROLE_CAN_SIGN_OFF = 2;

  /**
   * Values for the filterBy argument of getAllDocumentStatus, which pick its branch. 0 keeps a
   * fixed set of five status names, 2 hides one status depending on the current section, and 1, or
   * any other number, goes to the sign-off branch.
   */
  public static final  int     DOCUMENT_STATUS_FOR_ACTION_MODE_DIALOG = 0;
  public static final  int     DOCUMENT_STATUS_FOR_FILTER_OPTIONS = 2;

  public static final String   DATABASE_NAME  = "uniphi.db";


  /**
   * Tells list methods whether to put a synthetic row ahead of the database rows. Most add none
   * for IGNORE and otherwise add a row labelled with toString and id -1, though each method
   * applies its own rule. The label of ALL is also what filter preference sets contain to mean no
   * filtering, so its text must match those stored values.
   */
  public enum NONE_OR_ALL_LABEL {
    IGNORE ("Ignore"), NONE ("None"), ALL ("All");

    private String label;
    NONE_OR_ALL_LABEL(String labelString) {
      this.label = labelString;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Selects every column of a template step under a TS-prefixed alias, with no WHERE or ORDER BY.
   * It is the same list that getTemplateStepsCursor and getTemplateStep build inline.
   */
  private final String TemplateStepQuerySQL =
      "SELECT TS._id AS _id, " +
          "TS.name AS TSName, " +
          "TS.description AS TSDescription, " +
          "TS.inputType AS TSInputType, " +
          "TS.template_id AS TSTemplateID, " +
          "TS.stringContent AS TSStringContent, " +
          "TS.stepNo AS TSStepNo, " +
          "TS.hideStep AS TSHideStep, " +
          "TS.pageOrientation AS TSPageOrientation, " +
          "TS.pageBreak AS TSPageBreak, " +
          "TS.headingStyle AS TSHeadingStyle, " +
          "TS.checkList_id AS TSCheckListID, " +
          "TS.checkListColumns AS TSCheckListColumns, " +
          "TS.checkListComments AS TSCheckListComments, " +
          "TS.dropDownList_id AS TSDropDownListID, " +
          "TS.escalationId AS TSEscalationID, " +
          "TS.categoryId as TSCategoryID " +
          "FROM OnSite$TemplateSteps TS ";

  /**
   * The one helper shared by all callers. It is null until getDBHelper finds a logged-in user, and
   * null again after reset. Instance methods go through SELF rather than this, so calling them
   * while SELF is null throws.
   */
  private static DatabaseHelper SELF;
  /**
   * Kept from the first getDBHelper call and used by the query builders to read preferences,
   * string resources and the current staff id.
   */
  private        Context        context;
  private        Resources      resources;

  // Instantiates a new DatabaseHelper
  private DatabaseHelper(Context context, String dbName) {
    // Opens the file named by the caller with the default cursor factory. The version is one of
    // two constants, picked by the development flag. When the stored version is lower,
    // SQLiteOpenHelper runs onUpgrade the next time the database is opened.
    super(context, dbName, null, Constants.DEVELOPMENT ? DEVELOPMENT_DATABASE_VERSION : PLAYSTORE_DATABASE_VERSION);
    this.context = context;
    this.resources = context.getResources();
  }

  /**
   * Creates the shared helper on first use, for the database file of the user currently stored by
   * LoginUsersDbHelper. It returns null while no user is logged in, so callers must check the
   * result. Later calls return the same instance, built with the first context whatever context
   * they pass, until reset clears it.
   */
  public static DatabaseHelper getDBHelper(Context context) throws SQLiteException {
    if (SELF == null) {
      UserContext user = LoginUsersDbHelper.getDBHelper(context).getCurrentUser();

      if (user != null) {
        SELF = new DatabaseHelper(context, user.getDatabaseName());
        // Opening here makes SQLiteOpenHelper run onCreate or onUpgrade inside this call, so a
        // schema error surfaces as the SQLiteException this method declares rather than in a later
        // query.
        SELF.getWritableDatabase();
      }
    }
    return SELF;
  }

  /**
   * Closes the open database and drops the shared instance, so the next getDBHelper call reads the
   * current user again and may open a different file. It does nothing when no helper exists.
   */
  public static void reset() {
    if (SELF != null) {
      SELF.close();
      SELF = null;
    }
  }

  /**
   * Runs once for a new database file. It creates every table listed in TableMetaData, then seeds
   * the id generator row and the single sync-info row, which later methods update but never
   * insert.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    ULog.log(TAG, "onCreate");

    // Only element 1 of each entry is run, as a complete SQL statement, and the tables are created
    // in the array's order.
    for (String[] table : TableMetaData.ONSITE_TABLES) {
      db.execSQL(table[1]);
    }

    ContentValues values = new ContentValues();

    // The seed passes 0 as id and -2 as currentId, the same argument order getCurrentId uses when
    // it reads the row back. A negative current id fits the rule elsewhere that a record with a
    // negative id is local and not yet uploaded.
    IdGenerator generator = new IdGenerator(0, -2);
    values.put("currentId", generator.getCurrentId());
    values.put("id", generator.getId());
    db.insert("IdGenerator", null, values);

    values.clear();
    // saveLastModified only updates an existing row for an endpoint. This row, with no sync time
    // yet, is what lets the issue-template endpoint record its last sync.
    values.put("endPoint", Entity.ISSUE_TEMPLATE.getEntityURL());
    values.put("lastSyncTime", (String) null);
    db.insert("OnSite$SyncInfo", null, values);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    ULog.log(TAG, "onUpgrade");

    DBUpdateHelper updateHelper = new DBUpdateHelper(context, db, oldVersion, newVersion);
    updateHelper.update();
  }

  // Project related queries.
  private Cursor getAllProjectsWithIdAppended() {
    // Builds the display name from projId and name: a top-level project with projId 12 named Site
    // shows as 12 - Site, and a child with an empty projId named Roof shows as ' - Roof'. The self
    // LEFT JOIN gives a child its parent's name and projId, and a top-level row falls back to its
    // own, so both share sort keys and parentId 0 puts the parent first. sortId and parentSortId
    // are the projId when converting it to an integer leaves it equal, else 0.
    String sql = "SELECT p._id, " +
        "p.parentId, " +
        "CASE WHEN p.parentId != 0 THEN " +
        "     CASE WHEN p.projId = '' THEN ' - ' || p.name " +
        "          ELSE ' - ' || p.projId || ' - ' || p.name " +
        "          END " +
        "     ELSE " +
        "          CASE WHEN p.projId = '' THEN p.name " +
        "          ELSE p.projId || ' - ' || p.name " +
        "          END " +
        "     END AS name, " +
        "p.projId, " +
        "IFNULL (pp.name, p.name) AS parentName, " +
        "IFNULL (pp.projId, p.projId) AS parentProjId, " +
        "CASE WHEN CAST (p.projId AS INTEGER) = p.projId THEN p.projId " +
        "     ELSE 0 " +
        "     END AS sortId, " +
        "CASE WHEN CAST (IFNULL (pp.projId, p.projId) AS INTEGER) = IFNULL (pp.projId, p.projId) THEN IFNULL (pp.projId, p.projId) " +
        "     ELSE 0 " +
        "     END AS parentSortId " +
        "FROM OnSite$Projects p " +
        "LEFT JOIN OnSite$Projects pp ON pp._id = p.parentId " +
        "ORDER BY " +
        "parentSortId, " +
        "parentProjId, " +
        "LOWER(parentName), " +
        "p.parentId, " +
        "sortID, " +
        "p.projID, " +
        "LOWER(p.name)";

    SQLiteDatabase db = SELF.getReadableDatabase();
    return db.rawQuery(sql, null);
  }

  /**
   * Reads the ProjectFilterIncludeProjID deployment setting. Boolean.parseBoolean yields true only
   * for the text true in any letter case, and a missing row leaves false. saveDeploymentSettings
   * stores booleans as the strings true and false, which this parse expects.
   */
  public boolean appendIdToProjectName() {
    SQLiteDatabase db = SELF.getReadableDatabase();

    Cursor cursor = db.rawQuery(
        "SELECT value " +
            "FROM OnSite$DeploymentSettings " +
            "WHERE key = 'ProjectFilterIncludeProjID'", null);

    boolean appendIdToProjectName = false;
    if (cursor.moveToFirst()) {
      appendIdToProjectName = Boolean.parseBoolean(cursor.getString(0));
    }
    cursor.close();

    return appendIdToProjectName;
  }

  /**
   * Returns the project list for spinners and filters, choosing the query with or without projId
   * in the name according to the deployment setting. Only ALL adds a leading row: the all-projects
   * entry with id -1 and parentId 0. NONE and IGNORE add nothing, and the result is null when no
   * helper exists.
   */
  public Cursor getAllProjects(NONE_OR_ALL_LABEL label) {
    String[] from = { "_id", "parentId", "name", "projId" };
    MatrixCursor allCursor = new MatrixCursor(from);

    boolean hasAllProjects = false;
    if (label.equals(NONE_OR_ALL_LABEL.ALL)) {
      hasAllProjects = true;
      // The issue and document queries treat id -1 as no project filter, so choosing this row
      // shows every project.
      allCursor.addRow(new String[]{ "-1", "0", resources.getString(R.string.all_projects), "0" });
    }

    if (SELF == null)
      return null;

    Cursor projectCursor;
    boolean appendIdToProjectName = appendIdToProjectName();

    if (appendIdToProjectName)
      projectCursor = getAllProjectsWithIdAppended();
    else
      projectCursor = getAllProjectsWithoutIdAppended();

    // MergeCursor walks its cursors in array order, so the all-projects row, when present, comes
    // before every project.
    Cursor[] cursors;
    if (hasAllProjects)
      cursors = new Cursor[] { allCursor, projectCursor };
    else
      cursors = new Cursor[] { projectCursor };

    return new MergeCursor(cursors);
  }

  /**
   * Uses the plain name, with ' - ' before a child, and orders by lower-cased parent name, then
   * parentId, then name. A parent and its children share parentName, and the parent's parentId of
   * 0 sorts first. With parent Site (_id 5) and child Roof, the order is Site, then ' - Roof'.
   */
  private Cursor getAllProjectsWithoutIdAppended() {
    String sql = "SELECT p._id, " +
        "p.parentId, " +
        "CASE WHEN p.parentId != 0 THEN " +
        "          ' - ' || p.name " +
        "     ELSE " +
        "          p.name " +
        "     END AS name, " +
        "p.projId, " +
        "IFNULL (pp.name, p.name) AS parentName, " +
        "IFNULL (pp.projId, p.projId) AS parentProjId " +
        "FROM OnSite$Projects p " +
        "LEFT JOIN OnSite$Projects pp ON pp._id = p.parentId " +
        "ORDER BY " +
        "LOWER(parentName), " +
        "p.parentId, " +
        "LOWER(p.name)";

    SQLiteDatabase db = SELF.getReadableDatabase();
    return db.rawQuery(sql, null);
  }

  /**
   * Looks up the Resources row whose id is the logged-in user's staff id. The result is null when
   * the resource sync has not stored that person.
   */
  public Resource getCurrentStaffResource() {
    return getResource(Preferences.getCurrentUserDetails(context).getStaffID());
  }

  /**
   * Counts direct children only, rows whose parentId equals the given id; grandchildren are not
   * reached.
   */
  public boolean hasSubProjects(int projectId) {
    SQLiteDatabase db = SELF.getReadableDatabase();
    String countStatement = String.format("SELECT COUNT(*) FROM %s WHERE %s = ?", "OnSite$Projects", "parentId");

    long count = DatabaseUtils.longForQuery(db, countStatement, new String[] { projectId + "" });
    return count > 0;
  }

  // Document related queries.
  public boolean dbHasDocuments() {
    // Any row counts, including local records with negative ids that have not been uploaded.
    SQLiteDatabase db = SELF.getReadableDatabase();
    String countStatement = "SELECT COUNT(*) FROM OnSite$Documents";

    long count = DatabaseUtils.longForQuery(db, countStatement, null);
    return count > 0;
  }

  // Project related queries.
  public boolean dbHasProjects() {
    SQLiteDatabase db = SELF.getReadableDatabase();
    String countStatement = "SELECT COUNT(*) FROM OnSite$Projects";

    long count = DatabaseUtils.longForQuery(db, countStatement, null);
    return count > 0;
  }

  /* issues */

  // Issue related queries.
  public boolean dbHasIssues() {
    SQLiteDatabase db = SELF.getReadableDatabase();
    String countStatement = "SELECT COUNT(*) FROM OnSite$Issues";

    long count = DatabaseUtils.longForQuery(db, countStatement, null);
    return count > 0;
  }

  /**
   * Builds the issue list query from the current section, the project and the filter preferences.
   * Creator, project, rating and status are inner joins, so an issue whose id in one of them has
   * no matching row is left out; category, escalation and assignee are LEFT JOINs and may be null.
   * Each WHERE condition is prefixed with AND only when one is already present. I._id is also
   * returned as _id, the column Android's cursor adapters need.
   */
  private Cursor getAllIssuesForProject(Integer projectId) {
    StringBuilder sql = new StringBuilder(2048);
    StringBuilder where = new StringBuilder(512);

    sql.append("SELECT I._id as _id, " +
        "I._id as IssueID, " +
        "I.name as IssueName, " +
        "I.created as IssueCreated, " +
        "I.due as IssueDue, " +
        "I.opCode as IssueOpCode, " +
        "I.canManage as IssueCanManage, " +
        "P._id as ProjectID, " +
        "P.parentId as ProjectParentID, " +
        "P.name as ProjectName, " +
        "P.projId as ProjectProjID, " +
        "P.priority as ProjectPriority, " +
        "IR._id as RatingID, " +
        "IR._order as RatingOrder, " +
        "IR.name as RatingName, " +
        "IR.icon as RatingIcon, " +
        "IC._id as CategoryID, " +
        "IC.name as CategoryName, " +
        "IE._id as EscalationID, " +
        "IE.name as EscalationName, " +
        "IE._order as EscalationOrder, " +
        "R1._id as CreatorID, " +
        "R1.email as CreatorEmail, " +
        "R1.mobile as CreatorMobile, " +
        "R1.name as CreatorName, " +
        "R1.organisation as CreatorOrganisation, " +
        "R1.phone as CreatorPhone, " +
        "R2._id as AssigneeID, " +
        "R2.email as AssigneeEmail, " +
        "R2.mobile as AssigneeMobile, " +
        "R2.name as AssigneeName, " +
        "R2.organisation as AssigneeOrganisation, " +
        "R2.phone as AssigneePhone, " +
        "ST._id as StatusID, " +
        "ST.name as StatusName, " +
        "ST._order as StatusOrder " +
        "FROM OnSite$Issues I " +
        "JOIN OnSite$Resources R1 ON I.creator_id = R1._id " +
        "JOIN OnSite$Projects P ON P._id = I.project_id " +
        "JOIN OnSite$IssueRating IR ON IR._id = I.rating_id " +
        "LEFT JOIN OnSite$IssueCategory IC ON IC._id = I.category_id " +
        "JOIN OnSite$IssueStatus ST ON ST._id = I.status_id " +
        "LEFT JOIN OnSite$IssueEscalation IE ON IE._id = I.escalation_id " +
        "LEFT JOIN OnSite$Resources R2 ON R2._id = I.assignee_id");

    // Handle the user's current section.
    Integer staffId = Preferences.getCurrentStaffId(context);
    String section = Preferences.getCurrentSection(context);
    // In the My issues section, an issue qualifies when it is assigned to the current staff member
    // or has an incomplete action assigned to them. UNION merges both id lists, and the staff id
    // is formatted straight into the SQL.
    if (section.equals(context.getString(R.string.my_issues))) {
      where.append("I._id IN (")
          .append(String.format("SELECT OnSite$Issues._id FROM OnSite$Issues WHERE OnSite$Issues.assignee_id = %s UNION SELECT OnSite$Actions.issue_id AS _id FROM OnSite$Actions WHERE OnSite$Actions.assignee_id = %s AND OnSite$Actions.complete = 0",
              staffId, staffId))
          .append(")");
    }

    // Handle the current project filter.
    if (projectId != null && projectId != -1) {
      // A project filter covers the project itself and its direct children. A null or -1 project
      // means all projects and adds no condition.
      if (where.length() != 0) where.append(" AND ");
      where.append("I.project_id IN (")
          .append(String.format("SELECT OnSite$Projects._id FROM OnSite$Projects WHERE OnSite$Projects._id = %s OR OnSite$Projects.parentId = %s", projectId, projectId))
          .append(")");
    }

    // Each of these three preferences holds the names the user ticked. When a set lacks the All
    // label, the issue's id column must be among the ids whose name is in the set. For a status
    // set of Open and Closed, the added text is I.status_id IN (SELECT _id FROM OnSite$IssueStatus
    // WHERE name IN ('Open', 'Closed')). An issue with a null category or escalation never matches
    // such a list, so it drops out once that filter is active.
    String[] filterTypes = { IssueEscalation.TAG, IssueCategory.TAG, IssueStatus.TAG };

    // Handle additional filter options.
    for (String filterType : filterTypes) {
      // Maps the preference tag to the lookup table whose names the tag's set holds.
      String fromCollection = null;
      if (filterType.equals(IssueEscalation.TAG))
        fromCollection = "OnSite$IssueEscalation";
      else if (filterType.equals(IssueCategory.TAG))
        fromCollection = "OnSite$IssueCategory";
      else if (filterType.equals(IssueStatus.TAG))
        fromCollection = "OnSite$IssueStatus";

      HashSet<String> filterOptions = (HashSet<String>) Preferences.getFilterPreference(context, filterType);
      if (!filterOptions.contains(NONE_OR_ALL_LABEL.ALL.label)) {
        boolean first = true;
        StringBuilder filterWhere = new StringBuilder("SELECT _id FROM ");
        filterWhere.append(fromCollection).append(" WHERE name IN (");
        for (String option : filterOptions) {
          if (first) {
            first = false;
          } else {
            filterWhere.append(", ");
          }

          // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so a
          // name containing a quote stays one SQL string literal.
          filterWhere.append(DatabaseUtils.sqlEscapeString(option));
        }
        filterWhere.append(")");

        if (where.length() != 0) where.append(" AND ");
        if (filterType.equals(IssueEscalation.TAG))
          where.append("I.escalation_id");
        else if (filterType.equals(IssueCategory.TAG))
          where.append("I.category_id");
        else if (filterType.equals(IssueStatus.TAG))
          where.append("I.status_id");

        where.append(" IN (").append(filterWhere.toString()).append(")");
      }
    }

    // Picks the ORDER BY from the saved sort tag, project_id by default. The project tag sorts by
    // project name, then rating id, then issue name. The due and assignee tags put null or empty
    // values last by sorting first on a 0 or 1 key, and the name tag puts null names last. Any
    // other tag is used as the ORDER BY text as it stands, so it must be a valid expression for
    // this query.
    String sortByTag = Preferences.getSortPreference(context, Issue.TAG);
    String orderBy;
    if (sortByTag == null) sortByTag = "project_id";

    if ("project_id".equals(sortByTag)) {
      orderBy = "UPPER (P.name), I.rating_id, UPPER (I.name)";
    } else if (sortByTag.equals("due")) {
      // Rows with a null or empty due get key 1 and sort after the rows that have a date; those
      // then order by the due text.
      orderBy = String.format("CASE WHEN %s IS NULL THEN 1 WHEN %s IS '' THEN 1 ELSE 0 END, %s", "IssueDue", "IssueDue", "IssueDue");
    } else if (sortByTag.equals("assignee_id")) {
      orderBy = String.format("CASE WHEN %s IS NULL THEN 1 WHEN %s IS '' THEN 1 ELSE 0 END, %s", "UPPER (R2.name)", "UPPER (R2.name)", "UPPER (R2.name)");
    } else if (sortByTag.equals("name")) {
      orderBy = String.format("CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s", "IssueName", "IssueName");
    } else {
      orderBy = sortByTag;
    }

    if (where.length() != 0)
      sql.append(" WHERE ").append(where.toString());

    if (!orderBy.isEmpty())
      sql.append(" ORDER BY ").append(orderBy);

    // The full SQL is logged only in development builds.
    if (Constants.DEVELOPMENT) {
      ULog.log("SQL", sql.toString());
    }

    SQLiteDatabase db = SELF.getReadableDatabase();
    return db.rawQuery(sql.toString(), null);
  }

  /**
   * Public entry to the issue list query; the section, filters and sort come from preferences, not
   * from arguments.
   */
  public Cursor getIssuesForProject(Integer projectId) {
    return getAllIssuesForProject(projectId);
  }

  /* information change stacks */

  public List<Issue> getAllEditedIssues() {
    // Collects issues with any pending opCode for upload. Only the issue table's own columns are
    // selected, so related records appear by id alone, without joined names.
    List<Issue> list = new ArrayList<>();
    String sql = "SELECT I._id AS IssueID, " +
        "I.name AS IssueName, " +
        "I.created AS IssueCreated, " +
        "I.due AS IssueDue, " +
        "I.opCode AS IssueOpCode, " +
        "I.canManage AS IssueCanManage, " +
        "I.project_id AS ProjectID, " +
        "I.rating_id AS RatingID, " +
        "I.category_id AS CategoryID, " +
        "I.escalation_id AS EscalationID, " +
        "I.creator_id AS CreatorID, " +
        "I.assignee_id AS AssigneeID, " +
        "I.status_id AS StatusID " +
        "FROM OnSite$Issues I " +
        "WHERE I.opCode <> " + DatabaseHelper.OP_CODE_NO_OP;
    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
      do {
        list.add(new Issue(cursor, false));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  public List<Action> getAllEditedActions() {
    List<Action> list = new ArrayList<>();
    // Selects actions with a pending opCode, but only those whose issue already has a server id.
    // An action of a local issue keeps the negative issue_id until saveIssueResponse rewrites it,
    // and is picked up on a later pass. The WHERE refers to column aliases, which SQLite allows.
    String sql = "SELECT A._id AS _id, " +
        "A.name AS ActionName, " +
        "A.due AS ActionDue, " +
        "A.complete AS ActionComplete, " +
        "A.opCode AS ActionOpCode, " +
        "A.issue_id AS ActionIssueID, " +
        "A.creator_id AS CreatorID, " +
        "A.assignee_id AS AssigneeID " +
        "FROM OnSite$Actions A " +
        "WHERE ActionOpCode <> " + DatabaseHelper.OP_CODE_NO_OP + " " +
        "AND ActionIssueID > 0";
    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
      do {
        list.add(new Action(cursor, false));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  public List<Comment> getAllEditedComments() {
    List<Comment> list = new ArrayList<>();
    // Same rule as for actions: a comment is uploaded only once its issue_id is positive, which
    // saveIssueResponse arranges after the issue itself is saved on the server.
    String sql = "SELECT C._id AS _id, " +
        "C.comment AS CommentText, " +
        "C.created AS CommentCreated, " +
        "C.issue_id AS CommentIssueID, " +
        "C.opCode AS CommentOpCode, " +
        "C.creator_id AS CreatorID " +
        "FROM OnSite$Comments C " +
        "WHERE C.opCode <> " + DatabaseHelper.OP_CODE_NO_OP + " " +
        "AND C.issue_id > 0";
    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
      do {
        list.add(new Comment(cursor, false));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  /**
   * Applies one bulk edit to the chosen issues and marks each one as updated. From the bundle,
   * only the first present key among due, assignee_id, rating_id and project_id is used, in that
   * order. A status_id key does not carry a status: it sends issues the user can manage to Closed,
   * and issues assigned to the user that they cannot manage to Awaiting Review. Returns the number
   * of rows changed.
   */
  public int updateIssues(HashSet<Integer> issueIds, Bundle info) {
    ContentValues values = new ContentValues();
    values.put("opCode", DatabaseHelper.OP_CODE_UPDATE);

    if (info.containsKey("due"))
      values.put("due", (String) info.get("due"));
    else if (info.containsKey("assignee_id"))
      values.put("assignee_id", info.getInt("assignee_id"));
    else if (info.containsKey("rating_id"))
      values.put("rating_id", info.getInt("rating_id"));
    else if (info.containsKey("project_id"))
      values.put("project_id", info.getInt("project_id"));

    SQLiteDatabase db = SELF.getWritableDatabase();
    db.beginTransaction();

    // Joins the ids into a comma list for IN, for example 3,7. HashSet iteration gives no fixed
    // order, which IN does not need.
    StringBuilder where = new StringBuilder();
    boolean isFirst = true;
    for (Integer id : issueIds) {
      if (isFirst) {
        isFirst = false;
      } else {
        where.append(",");
      }
      where.append(id);
    }

    int i;
    // The two updates share the values. Take ids 3 and 7, where 3 is assigned to the user with
    // canManage 0 and 7 has canManage 1: the first update sets 3 to Awaiting Review and the second
    // sets 7 to Closed. An issue that matches neither keeps its status. Both status rows are
    // looked up by name and must exist.
    if (info.containsKey("status_id")) {
      IssueStatus status = getIssueStatus("Awaiting Review");
      values.put("status_id", status.getId());
      String updateSql1 = String.format("_id IN (%s) AND assignee_id = ? AND canManage = 0", where.toString());
      String[] args1 = {Preferences.getCurrentStaffId(context) + ""};
      i = db.update("OnSite$Issues", values, updateSql1, args1);

      status = getIssueStatus("Closed");
      values.put("status_id", status.getId());
      String updateSql2 = String.format("_id IN (%s) AND canManage = 1", where.toString());
      i += db.update("OnSite$Issues", values, updateSql2, null);
    } else {
      String whereSQL = String.format("_id IN (%s)", where.toString());
      i = db.update("OnSite$Issues", values, whereSQL, null);
    }

    // The transaction commits only when at least one row changed; ending it without success
    // discards the update.
    if (i > 0) db.setTransactionSuccessful();
    db.endTransaction();
    return i;
  }

  /**
   * Bulk edit for actions, each marked as updated. Only the first present key among due, complete
   * and assignee_id is applied, and every listed action gets the same values. Returns the number
   * of rows changed.
   */
  public int updateActions(HashSet<Integer> actionIds, Bundle info) {
    ContentValues values = new ContentValues();
    values.put("opCode", DatabaseHelper.OP_CODE_UPDATE);

    if (info.containsKey("due"))
      values.put("due", (String) info.get("due"));
    else if (info.containsKey("complete"))
      values.put("complete", (Integer) info.get("complete"));
    else if (info.containsKey("assignee_id"))
      values.put("assignee_id", (Integer) info.get("assignee_id"));

    SQLiteDatabase db = SELF.getWritableDatabase();
    db.beginTransaction();

    StringBuilder where = new StringBuilder();
    boolean isFirst = true;
    for (Integer id : actionIds) {
      if (isFirst) {
        isFirst = false;
      } else {
        where.append(",");
      }
      where.append(id);
    }

    String whereSQL = String.format("_id IN (%s)", where.toString());
    int i = db.update("OnSite$Actions", values, whereSQL, null);

    if (i > 0) db.setTransactionSuccessful();
    db.endTransaction();
    return i;
  }

  /**
   * Issue templates ordered by name, with an optional leading row that puts the label in the first
   * column and -1 in the second, following the MatrixCursor's column array. IGNORE adds no row;
   * NONE and ALL add one labelled None or All.
   */
  public Cursor getAllIssueTemplates(NONE_OR_ALL_LABEL label) {
    MatrixCursor categoryCursor = new MatrixCursor(IssueDetailsSpinnerAdapter.ISSUE_TEMPLATE_LIST_FROM_COLUMN);
    if (label != NONE_OR_ALL_LABEL.IGNORE)
      categoryCursor.addRow(new String[] { label.toString(), "-1" });

    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor =db.query("OnSite$IssueTemplate", IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN, null, null, null, null, "name");

    return new MergeCursor(new Cursor[] { categoryCursor, cursor });
  }

  /**
   * Issue categories built the same way: ordered by name, with a leading None or All row of id -1
   * unless IGNORE is passed.
   */
  public Cursor getAllIssueCategories(NONE_OR_ALL_LABEL label) {
    MatrixCursor categoryCursor = new MatrixCursor(IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN);
    if (label != NONE_OR_ALL_LABEL.IGNORE)
      categoryCursor.addRow(new String[] { label.toString(), "-1" });

    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor =db.query("OnSite$IssueCategory", IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN, null, null, null, null, "name");

    return new MergeCursor(new Cursor[] { categoryCursor, cursor });
  }


	


    /**
     * Escalations ordered by their _order column, with a leading None or All row of id -1 unless
     * IGNORE is passed.
     */
    public Cursor getAllIssueEscalation(final NONE_OR_ALL_LABEL includeNone) {

        MatrixCursor newRows = new MatrixCursor(IssueDetailsSpinnerAdapter.ISSUE_ESCALATION_FROM_COLUMN);
        if (includeNone != NONE_OR_ALL_LABEL.IGNORE) {
            newRows.addRow(new String[]{includeNone.toString(), "-1"});
        }

        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "IssueEscalation";
        final String orderBy   = "_order";

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.ISSUE_ESCALATION_FROM_COLUMN, null, null, null,
                null, orderBy);

        MergeCursor mc = new MergeCursor(new Cursor[] { newRows, c });

        return mc;
    }

    /**
     * Ratings in _order sequence with no synthetic row, so the first row is always a stored
     * rating.
     */
    public Cursor getAllIssueRating() {
        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "IssueRating";
        final String orderBy   = "_order";

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.ISSUE_RATING_FROM_COLUMN, null, null, null,
                null, orderBy);

        return c;
    }

    /**
     * Resources on the given project's team, ordered by name. Any label other than IGNORE adds a
     * row reading None with id -1 and an empty third value, even for ALL. Because team ids are
     * matched with IN, a person holding several roles on the project appears only once.
     */
    public Cursor getAllResourcesForProject(final int projectId, final NONE_OR_ALL_LABEL includeNone){
        MatrixCursor newRows = new MatrixCursor(IssueDetailsSpinnerAdapter.RESOURCE_FROM_COLUMN);
        if (includeNone != NONE_OR_ALL_LABEL.IGNORE) {
            newRows.addRow(new String[]{ "None", "-1",""});
        }

        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "Resources";
        final String orderBy   = "name";
        StringBuilder where = new StringBuilder();

        where.append(String.format("_id IN (SELECT resource_id FROM OnSite$Teams WHERE project_id = %d)", projectId));

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.RESOURCE_FROM_COLUMN, where.toString(), null, null,
                null, orderBy);

        MergeCursor mc = new MergeCursor(new Cursor[]{ newRows, c});

        return mc;
    }

    /**
     * Issue statuses in _order sequence, except the one whose name is exactly Closed.
     */
    public Cursor getAllNonClosedIssueStatus() {

        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "IssueStatus";
        final String orderBy   = "_order";

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.ISSUE_STATUS_FROM_COLUMN, "name <> 'Closed'", null, null,
                null, orderBy);

        return  c;
    }

    /**
     * Only ALL adds a leading row here; NONE behaves like IGNORE.
     */
    public Cursor getAllIssueStatus( final NONE_OR_ALL_LABEL includeType ) {

        MatrixCursor newRows = new MatrixCursor( IssueDetailsSpinnerAdapter.ISSUE_STATUS_FROM_COLUMN );
        if ( includeType != NONE_OR_ALL_LABEL.IGNORE && includeType != NONE_OR_ALL_LABEL.NONE) {
            newRows.addRow( new String[] { includeType.toString(), "-1" } );
        }

        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "IssueStatus";
        final String orderBy   = "_order";

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.ISSUE_STATUS_FROM_COLUMN, null, null, null,
                null, orderBy);

        MergeCursor mc = new MergeCursor( new Cursor[] { newRows, c } );

        return mc;
    }

    /**
     * True when any attachment row points at the comment, whatever its opCode.
     */
    public boolean hasAttachment( int commentId ){
        SQLiteDatabase db = SELF.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "OnSite$CommentAttachments", "comment_id = ?", new String[]{ commentId+"" } ) > 0 ;
    }

	/**
	 * Public entry to the document list query; filters, section and sort come from preferences.
	 */
	public Cursor getDocumentsForProject(Integer project) {
        return getAllDocumentsForProject(project);
	}

    /**
     * Builds the document list query from the project filter, the template and status filter
     * preferences, the current section and the sort preference, joining the conditions with AND.
     * Project, creator, status and template are inner joins, so a document missing any of them is
     * not listed. The resource that deleted a document is a LEFT JOIN and may be null.
     */
    private Cursor getAllDocumentsForProject( Integer projectId ){
        StringBuilder sql = new StringBuilder();

        sql = sql.append("SELECT D._id as _id, D._id as DocumentID, D.name as DocumentName, D.chainId as DocumentChainID, D.version as DocumentVersion, D.isDeleted as DocumentIsDeleted, D.deleted as DocumentDeleted, D.modified as DocumentModified, D.opCode as DocumentOpCode, D.due as DocumentDue, D.isOnSite as DocumentIsOnSite, D.autoNumber as DocumentAutoNumber, D.canSignOff as DocumentCanSignOff, ")
                .append("P._id as ProjectID, P.parentId as ProjectParentID, P.name as ProjectName, P.projId as ProjectProjID, P.priority as ProjectPriority, ")
                .append("R1._id as CreatorID, R1.email as CreatorEmail, R1.mobile as CreatorMobile, R1.name as CreatorName, R1.organisation as CreatorOrganisation, R1.phone as CreatorPhone, ")
                .append("ST._id as StatusID, ST.name as StatusName, ST._order as StatusOrder, ")
                .append("R2._id as DeletedID, R2.email as DeletedEmail, R2.mobile as DeletedMobile, R2.name as DeletedName, R2.organisation as DeletedOrganisation, R2.phone as DeletedPhone, ")
                .append("T._id as TemplateID, T.name as TemplateName, T.description as TemplateDescription, T.version as TemplateVersion, T.isDisabled as TemplatedIsDisabled, T.creatorCanSignoff as TemplateCreatorCanSignoff, T.roleCanSignoff as TemplateRoleCanSignoff, T.isOnSite as TemplateIsOnSite ")

                .append("FROM OnSite$Documents D JOIN OnSite$Projects P ON D.project_id = P._id JOIN OnSite$Resources R1 ON D.creator_id = R1._id JOIN OnSite$DocumentStatus ST ON D.status_id = ST._id JOIN OnSite$Templates T ON D.template_id = T._id LEFT JOIN OnSite$Resources R2 ON D.deletedBy_id = R2._id ");

        StringBuilder where = new StringBuilder();
        // Falls back to status order when the sort preference is not recognised
        String orderBy = "D.status_id";
        String currentTag;
        String tableName;
        if (projectId != null && projectId != -1) {
            StringBuilder projectSql = new StringBuilder();
            projectSql.append(String.format("SELECT OnSite$Projects._id FROM OnSite$Projects WHERE OnSite$Projects._id = %s OR OnSite$Projects.parentId = %s", projectId, projectId));
            where.append("D.project_id").append(" IN ").append("(").append(projectSql.toString()).append(")");
        }
        // The template filter is the only one handled in this block, so the lookup table is always
        // the templates table and D.template_id is the column restricted.
        currentTag = Template.TAG;

        if (currentTag.equals(Template.TAG)) {
            tableName = "OnSite$Templates";
        } else {
            tableName = null;
        }

        @SuppressWarnings("unchecked")
        HashSet<String> filterPreference = (HashSet<String>) Preferences.getFilterPreference(context, currentTag);
        // The template filter works by name, so every template row with a chosen name matches,
        // whatever its version.
        if (!filterPreference.contains(NONE_OR_ALL_LABEL.ALL.label)) {
            StringBuilder selectSql = new StringBuilder();
            selectSql.append("SELECT _id FROM ").append(tableName).append(" WHERE name IN (");
            boolean firstTime = true;
            for (String filter : filterPreference) {
                if (firstTime) {
                    firstTime = false;
                } else {
                    selectSql.append(", ");
                }
                selectSql.append(DatabaseUtils.sqlEscapeString(filter));
            }
            selectSql.append(")");
            if (where.length() != 0) {
                where.append(" AND ");
            }
            if (currentTag.equals(Template.TAG)) {
                where.append("D.template_id");
            }
            where.append(" IN ").append("(").append(selectSql.toString()).append(")");
        }

        currentTag = DocumentStatus.TAG;
        @SuppressWarnings("unchecked")
        HashSet<String> statusFilterPreference = (HashSet<String>) Preferences.getFilterPreference(context, currentTag);

        // Deleted is matched through the isDeleted flag, not through the status table. With Draft
        // and Deleted chosen, the condition is (D.isDeleted = 1 OR D.status_id IN (ids named
        // Draft)). With Draft alone it is D.isDeleted = 0 AND D.status_id IN (...), and with
        // Deleted alone it is (D.isDeleted = 1). The copy without Deleted is used only to tell
        // whether any other names remain.
        if ( !statusFilterPreference.contains( NONE_OR_ALL_LABEL.ALL.label ) ) {

            HashSet<String> tempStatusFilterPreference = new HashSet<String>(statusFilterPreference);
            final boolean hasDeletedFilter = statusFilterPreference.contains("Deleted");
            if(hasDeletedFilter) tempStatusFilterPreference.remove("Deleted");

            if (where.length() != 0) {
                where.append(" AND ");
            }

            if(hasDeletedFilter) where.append("(");
            where.append("D.isDeleted = ");
            if(hasDeletedFilter) where.append("1");
            else where.append("0");

            if(!tempStatusFilterPreference.isEmpty()){

                if(hasDeletedFilter) where.append(" OR ");
                else where.append(" AND ");

                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT _id FROM OnSite$DocumentStatus WHERE name IN (");
                boolean firstTime = true;
                for (String filter : statusFilterPreference) {
                    if(filter.equals("Deleted")) continue;
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        selectSql.append(", ");
                    }
                    selectSql.append(DatabaseUtils.sqlEscapeString(filter));
                }
                selectSql.append(")");

                where.append("D.status_id");
                where.append(" IN ").append("(").append(selectSql.toString()).append(")");

            }
            if(hasDeletedFilter) where.append(")");



        }else{
            // With All chosen, deleted documents are still hidden; they appear only when Deleted
            // is picked explicitly.
            if (where.length() != 0) {
                where.append(" AND ");
            }
            where.append("D.isDeleted = 0");
        }


        // Both branches of the status block add a condition, so the where text is never empty at
        // this point. The My documents branch below relies on that when it appends AND
        // unconditionally.
        currentTag = Preferences.getCurrentSection(context);
        String groupBy = "";
        // My documents shows the user's own on-site documents with a status id below 5, plus any
        // document with status id 4 that the user can sign off, compared by raw id. When the staff
        // resource is unknown, the creator test is dropped, so every on-site document below 5
        // qualifies. Grouping by chainId returns one row per chain. With a plain GROUP BY, SQLite
        // does not fix which row of the group supplies the columns.
        if (currentTag.equals(context.getString(R.string.my_documents))) {

            where.append(" AND ");
            where.append(" ( ");
            where.append(" ( ");
            Resource r = getCurrentStaffResource();
            if (r != null) {
                where.append(String.format("D.creator_id = %s", r.getId()));
                where.append(" AND ");
            }
            where.append(" D.isOnSite = 1 ");
            where.append(" AND ");
            where.append(" D.status_id < 5 ");
            where.append(" ) ");
            where.append(" OR ");
            where.append(" ( ");
            where.append(" D.status_id = 4 ");
            where.append(" AND ");
            where.append(" D.canSignOff = 1 ");
            where.append(" ) ");
            where.append(" ) ");

            // One row per document chain
            groupBy = "D.chainId";

        }else{
            // Outside My documents, documents with status id 1 are left out.
            if (where.length() != 0) {
                where.append(" AND ");
            }
            where.append("D.status_id <> 1");
        }

        // The sort defaults to most recently modified first. Template, project and name sort
        // case-blind by their upper-cased names, and an unknown tag keeps the status-id order set
        // earlier.
        currentTag = Preferences.getSortPreference(context, Document.TAG);
        if (currentTag == null)
            currentTag = "modified";

        if (currentTag.equals("modified")) {
            orderBy = "D.modified DESC";
        } else if (currentTag.equals("template_id")) {
            orderBy = "UPPER (T.name)";
        } else if (currentTag.equals("project_id")) {
            orderBy = "UPPER (P.name)";
        } else if (currentTag.equals("name")) {
            orderBy = "UPPER (D.name)";
        }

        if (where.length() != 0) {
            sql.append(" WHERE ").append(where.toString());
        }

        if(!groupBy.isEmpty()) sql.append(" GROUP BY ").append(groupBy);

        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        ULog.log("SQL", sql.toString());
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery(sql.toString(), null);

        return c;
    }

    /**
     * Copies the wanted statuses, in _order sequence, into a MatrixCursor of name and id for
     * dialogs and filters. filterBy selects which statuses appear, and signOffType refines the
     * finishing-step case. Only ALL adds a leading row of id -1.
     */
    public Cursor getAllDocumentStatus( final NONE_OR_ALL_LABEL includeType, final int filterBy, final int signOffType  ) {
        MatrixCursor newRows = new MatrixCursor(IssueDetailsSpinnerAdapter.DOCUMENT_STATUS_FROM_COLUMN);

        // Check the currentSection Before Use
        String currentSection = Preferences.getCurrentSection(context);
        final boolean isMyDocuments = currentSection.equals(context.getString(R.string.my_documents));

        if ( includeType != NONE_OR_ALL_LABEL.IGNORE && includeType != NONE_OR_ALL_LABEL.NONE) {
            newRows.addRow( new String[] { includeType.toString(), "-1" } );
        }

        SQLiteDatabase db = SELF.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT _id as StatusID, name as StatusName, _order as StatusOrder FROM OnSite$DocumentStatus ORDER BY _order", null);

        boolean include;
        if ( c.moveToFirst() ) {
            do {

                String statusName = c.getString(c.getColumnIndex("StatusName"));

                // For the filter options, My documents hides Signed Off and every other section
                // hides Private.
                if(filterBy == DOCUMENT_STATUS_FOR_FILTER_OPTIONS){
                    include = isMyDocuments ? !statusName.equals("Signed Off") : !statusName.equals("Private");
                }

                else if ( filterBy == DOCUMENT_STATUS_FOR_ACTION_MODE_DIALOG ) {

                    // The action-mode dialog offers only these five statuses; any other name is
                    // left out.
                    switch(statusName){
                        case "Draft":
                            include = true;
                            break;
                        case "Open for Review":
                            include = true;
                            break;
                        case "Private":
                            include = true;
                            break;
                        case "Awaiting Signoff":
                            include = true;
                            break;
                        case "Closed":
                            include = true;
                            break;
                        default:
                            include = false;
                    }

                } else  {
                    include = true;
                    // With filterBy 1 and signOffType 1, every status but Deleted appears. With
                    // signOffType 2, or 0, both Deleted and Signed Off are left out. A filterBy
                    // value other than 0, 1 or 2 keeps every status.
                    if(filterBy == DOCUMENT_STATUS_FOR_FINISHING_DOCUMENT_STEP) {

                        // The creator can sign off: all but Deleted
                        if (signOffType == DOCUMENT_STATUS_FOR_CREATOR_CAN_SIGN_OFF) {
                            include = !statusName.equals("Deleted");
                        }

                        // A role signs off: neither Signed Off nor Deleted
                        else if (signOffType == DOCUMENT_STATUS_FOR_ROLE_CAN_SIGN_OFF) {
                            if (statusName.equals("Deleted") || statusName.equals("Signed Off"))
                                include = false;
                        }else{
                            if (statusName.equals("Deleted") || statusName.equals("Signed Off"))
                                include = false;
                        }
                    }
                }

                // Include if need to do so!
                if (include) {
                    // Only the first two columns are filled, and any further column of the array
                    // stays null. The id is stored as text, like the synthetic row.
                    String[] temp = new String[IssueDetailsSpinnerAdapter.DOCUMENT_STATUS_FROM_COLUMN.length];
                    temp[0]       = statusName;
                    temp[1]       = c.getInt(c.getColumnIndex("StatusID")) + "";
                    newRows.addRow( temp );
                }

            } while ( c.moveToNext() );
        }
        return newRows;
    }

    /**
     * Bulk edit for documents, each marked as updated. Only the first present key among due,
     * project_id and status_id is applied. An isDeleted key is handled on top of that, and it also
     * stamps the current staff id and the current time, whether the flag is set or cleared.
     * Returns the number of rows changed.
     */
    public int updateDocuments(HashSet<Integer> selections, Bundle bd) {
        ContentValues values = new ContentValues();
        values.put("opCode", OP_CODE_UPDATE);

        if(bd.containsKey("due")) values.put("due", (String) bd.get("due"));
        else if(bd.containsKey("project_id")) values.put("project_id", bd.getInt("project_id"));
        else if(bd.containsKey("status_id")) values.put("status_id", bd.getInt("status_id"));

        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Integer id : selections) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(",");
            }

            sb.append(id);
        }

        if(bd.containsKey("isDeleted")){
            // The flag is stored as 1 or 0, and the time in the database date format that Util
            // produces.
            values.put("isDeleted", bd.getBoolean("isDeleted")?1:0);
            values.put("deletedBy_id", Preferences.getCurrentStaffId(context));
            values.put("deleted", Util.getDBFormatDateString(new Date()).toString());
        }

        int rowsAffected = db.update("OnSite$Documents", values, String.format("_id IN (%s)", sb.toString()), null);
        if (rowsAffected > 0)
            db.setTransactionSuccessful();

        db.endTransaction();

        return rowsAffected;
    }

    /**
     * Enabled templates that the mapping table allows on exactly this project, ordered by name.
     * Mappings to a parent project are not inherited by its children.
     */
    public Cursor getTemplatesForProject(Integer project){
        SQLiteDatabase db = SELF.getReadableDatabase();
        return  db.rawQuery("SELECT _id, name FROM OnSite$Templates WHERE _id IN " +
                "(SELECT templateId FROM OnSite$UseTemplateOnProjectMapping WHERE projectId = ?) " +
                "AND isDisabled = 0 ORDER BY name", new String[] { project+""} );
    }

    /**
     * Raw rows of the checklist items chosen for one step of one document; the caller reads and
     * closes the cursor.
     */
    public Cursor getSelectedCheckListItemsCursor(int documentId, int stepNo){
        SQLiteDatabase db = SELF.getReadableDatabase();
        return db.rawQuery("SELECT * FROM OnSite$SelectedCheckListItems WHERE documentId = ? AND stepNo = ?", new String[]{ documentId+"", stepNo+"" } );
    }

    /**
     * Items of one drop-down list in _order sequence, as _id then name; only NONE prepends a row
     * named None with id -1. A list with no items returns null even when NONE was asked for, so
     * callers must check.
     */
    public Cursor getDropDownListItems( int dropDownList, NONE_OR_ALL_LABEL includeType){

        String[] columns      = new String[] { "_id", "name" };
        MatrixCursor newRows  = null;
        boolean hasProblem    = false;

        if ( includeType == NONE_OR_ALL_LABEL.NONE ) {
            newRows = new MatrixCursor( columns );
            newRows.addRow( new String[] { "-1","None" } );
            hasProblem = true;
        }

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _id, name FROM OnSite$DropDownItems WHERE dropDownList_id = ? ORDER BY _order", new String[] { dropDownList + "" });

        if(!c.moveToFirst()) return null;

        else{
            if(hasProblem) return new MergeCursor( new Cursor[] { newRows, c} );
            else return new MergeCursor( new Cursor[] { c } );
        }
    }

    /**
     * Issues with status id 1 in the project or its direct children, ordered by name. The two
     * optional filters apply only to values above 0: escalation 3 and category 0 add AND
     * escalation_id = 3 and nothing for category. The cursor is returned on its first row, if
     * there is one.
     */
    public Cursor getAllIssuesForDocument( Integer project, Long category, Long escalation ) {

        StringBuilder projectSql = new StringBuilder();
        projectSql.append(String.format("SELECT OnSite$Projects._id FROM OnSite$Projects WHERE OnSite$Projects._id = %s OR OnSite$Projects.parentId = %s", project, project));


        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery( String
                                        .format("SELECT name, _id FROM OnSite$Issues WHERE status_id = 1 AND project_id IN (%s) %s %s ORDER BY name",
                                                projectSql.toString(),
                                                escalation > 0L? String.format("AND escalation_id = %s", escalation) : "",
                                                category > 0L ? String.format("AND category_id = %s", category) : ""),
                                null );
        c.moveToFirst();
        return c;
    }

    /**
     * Documents with a pending insert or update, each loaded in full through getCompleteDocument
     * with its steps and selections. Documents that are only flagged for deletion, opCode 4, are
     * not included.
     */
    public List<Document> getAllEditedDocuments() {

        List<Document> docs = new ArrayList<Document>();
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _id FROM OnSite$Documents WHERE opCode = 1 OR opCode = 2", null);

        if ( c.moveToFirst() ) {

            do {
                docs.add(getCompleteDocument(c.getInt(0)));
            } while ( c.moveToNext() );
        }

        return docs;
    }

    /**
     * Template names for the filter list, one row per name because of GROUP BY. Versions sharing a
     * name collapse into one row, and its id comes from whichever row SQLite picks. My documents
     * lists only on-site templates, and ALL prepends a row with id -1.
     */
    public Cursor getAllTemplates( NONE_OR_ALL_LABEL includeType ) {
        MatrixCursor newRows = new MatrixCursor(IssueDetailsSpinnerAdapter.TEMPLATE_FROM_COLUMN);
        final boolean isMyDocuments = Preferences.getCurrentSection(context).equals(context.getString(R.string.my_documents));

        boolean includeAll = false;
        if ( includeType == NONE_OR_ALL_LABEL.ALL ) {
            newRows.addRow( new String[] { includeType.toString(), "-1" } );
            includeAll = true;
        }

        String sql = String.format("SELECT name, _id FROM OnSite$Templates %s GROUP BY name ORDER BY name",
                isMyDocuments ? "WHERE isOnSite = 1" : "");
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);

        Cursor[] cursors = includeAll ? new Cursor[] { newRows, c } : new Cursor[] { c };
        return new MergeCursor( cursors );
    }

	public Cursor getAllAttachmentsForDocumentStep(int document_id, int stepNo){
	    SQLiteDatabase db = SELF.getReadableDatabase();
		// Attachments of one document step that are not flagged for deletion, with their local
		// file paths. The inner join to the location table leaves out any attachment without a
		// location row. The cursor is returned on its first row.
		Cursor c = db.rawQuery("SELECT " +
                "DA._id AS AttachmentID, " +
                "DA.contentType AS AttachmentContentType, " +
                "DA.document_id AS AttachmentDocumentID, " +
                "DA.fileName AS AttachmentFileName, " +
                "DA.fileSize AS AttachmentFileSize, " +
                "DA.opCode AS AttachmentOpCode, " +
                "DA.stepNo AS AttachmentStepNo, " +
                "DAL.localPath AS AttachmentLocalPath, " +
			    "DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath, " +
                "DA.fileDescription AS AttachmentFileDescription " +
                "FROM OnSite$DocumentAttachments DA " +
                "JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id " +
                "WHERE DA.document_id = ? AND " +
                "DA.stepNo = ? AND " +
                "DA.opCode <> 4 ", new String[]{document_id+"",stepNo+""});
		c.moveToFirst();
		return c;
	}

    /**
     * Ids of document attachments that are flagged for deletion and whose document already has a
     * server id; an empty array when there are none.
     */
    public int[] getAllDeletedDocumentAttachments(){
        int[] ids = {};
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _id FROM OnSite$DocumentAttachments WHERE opCode = 4 AND document_id > 0", null);

        if(c.moveToFirst()){
            ids = new int[c.getCount()]; int i = 0;
            do{
                ids[i++] = c.getInt(0);
            }while (c.moveToNext());

            c.close();
        }

        return ids;
    }

    public int[] getExistingHtmlDocumentIdsForDownload(){
        // Documents that already hold downloaded HTML whose stored modifiedDate no longer equals
        // the document's modified time, meaning the content is out of date. The <> test yields
        // null when either side is null, so a row without a timestamp is not picked here.
        return getHtmlIds("SELECT " +
                "OnSite$Documents._id " +
                "FROM OnSite$Documents " +
                "LEFT JOIN OnSite$HtmlDocuments " +
                "on OnSite$Documents._id = OnSite$HtmlDocuments._id " +
                "WHERE " +
                "OnSite$HtmlDocuments._id IS NOT NULL " +
                "AND OnSite$HtmlDocuments.htmlContent IS NOT NULL " +
                "AND OnSite$HtmlDocuments.modifiedDate <> OnSite$Documents.modified");
    }

    /**
     * Returns ids of documents whose html Data is still not downloaded to phone's Database
     * as well as documents whose html data has expired !
     */
    public int[] getAllHtmlDocumentIdsForDownload(){
        // With the LEFT JOIN, a document with no HTML row has a null _id and is caught by the IS
        // NULL test. Otherwise it is picked when the timestamps differ; IS NOT also counts the null
        // timestamp of HTML never downloaded as different.
        return getHtmlIds("SELECT " +
                "OnSite$Documents._id " +
                "FROM OnSite$Documents " +
                "LEFT JOIN OnSite$HtmlDocuments " +
                "ON OnSite$Documents._id = OnSite$HtmlDocuments._id " +
                "WHERE " +
                "OnSite$HtmlDocuments._id IS NULL " +
                "OR OnSite$HtmlDocuments.modifiedDate IS NOT OnSite$Documents.modified");
    }

    /**
     * Reads the first column of every row as an int id into an array sized from the row count.
     * Returns an empty array when the query finds nothing.
     */
    private int[] getHtmlIds( String query ){

        int[] ids = {};
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery( query, null );

        if(c.moveToFirst()){
            ids = new int[c.getCount()]; int i = 0;
            do{
                ids[i++] = c.getInt(0);
            }while (c.moveToNext());

            c.close();
        }

        return ids;
    }


    public List<DocumentAttachment> getAllDocumentAttachmentForDownload() {
        // Document attachments whose local path is null or empty, meaning the file has not been
        // fetched yet; every opCode is included.
        String select = "SELECT " +
                "DA._id AS AttachmentID, " +
                "DA.contentType AS AttachmentContentType, " +
                "DA.document_id AS AttachmentDocumentID, " +
                "DA.fileName AS AttachmentFileName, " +
                "DA.fileSize AS AttachmentFileSize, " +
                "DA.opCode AS AttachmentOpCode, " +
                "DA.stepNo AS AttachmentStepNo, " +
                "DAL.localPath AS AttachmentLocalPath, " +
                "DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath, " +
                "DA.fileDescription AS AttachmentFileDescription " +
                "FROM OnSite$DocumentAttachments DA " +
                "JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id " +
                "WHERE DAL.localPath IS NULL OR DAL.localPath = ''";

        return getDocumentAttachments(select, null);
    }

    public List<DocumentSignature> getAllDocumentSignaturesForUpload() {
        // Signatures added locally, opCode 1, on documents that already have a server id. A
        // signature on a local document waits until saveDocumentResponse moves it to the server
        // id.
        List<DocumentSignature> documentSignatures = new ArrayList<>();

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM OnSite$DocumentSignatures WHERE document_id > 0 AND opCode = 1",
                null
        );

        if (c.moveToFirst()) {
            do {
                DocumentSignature documentSignature = new DocumentSignature(c);
                documentSignatures.add(documentSignature);
            } while (c.moveToNext());
            c.close();
        }

        return documentSignatures;
    }

    public List<CommentAttachment> getAllCommentAttachmentsForDownload(boolean isImage, boolean isForThumbnailDownload) {
        // Comment attachments that still need a download. With isImage, the file name must end in
        // one of these extensions, which SQLite's LIKE matches ignoring ASCII case; the thumbnail
        // flag also requires a local path. Without isImage, it returns any attachment that lacks a
        // local path. The LEFT JOIN to the location table counts an attachment with no location
        // row as lacking a path.
        String image_condition = "(" +
                "CA.fileName LIKE \"%.jpg\" OR " +
                "CA.fileName LIKE \"%.jpeg\" OR " +
                "CA.fileName LIKE \"%.gif\" OR " +
                "CA.fileName LIKE \"%.png\" OR " +
                "CA.fileName LIKE \"%.bmp\"" +
                ")";
        String url = "SELECT " +
                "CA._id AS AttachmentID, " +
                "CA.comment_id AS AttachmentCommentId, " +
                "CA.opCode AS AttachmentOpCode, " +
                "CA.fileName AS AttachmentFileName, " +
                "CA.fileSize AS AttachmentFileSize, " +
                "CA.contentType AS AttachmentContentType, " +
                "CA.gps AS AttachmentGPS, " +
                "CA.mapUrl AS AttachmentMapURL, " +
                "CAL.localPath AS AttachmentLocalPath, " +
                "CAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath, " +
                "C.issue_id AS IssueID " +
                "FROM OnSite$CommentAttachments CA " +
                "LEFT JOIN OnSite$CommentAttachmentLocation CAL ON CAL._id = CA._id " +
                "LEFT JOIN OnSite$Comments C ON C._id = CA.comment_id " +
                "WHERE";

        if (isImage) {
            url += " " + image_condition + " ";

            if (isForThumbnailDownload) {
                url += "AND CAL.localPath IS NOT NULL";
            }
        } else {
            url += " CAL.localPath IS NULL";
        }

        return getCommentAttachments(url, null);
    }

    /**
     * Checks sqlite_master for a table of that name, so the delete helpers skip tables the current
     * schema lacks.
     */
    private boolean isExistingTable(String tableName) {
        String query =
                "SELECT DISTINCT TBL_NAME FROM SQLITE_MASTER WHERE TBL_NAME = ?";

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(tableName)});

        boolean isExisting = false;
        if (c.moveToFirst()) {
            isExisting = true;
            c.close();
        }

        return isExisting;
    }

    /**
     * Empties a table except rows with ids of 0 or below, which keeps local records with negative
     * ids that still await upload. It then clears the table's entry in sqlite_sequence, so an
     * AUTOINCREMENT counter restarts.
     */
    public void deleteFromTableEx(String tableName) {
        if (!isExistingTable(tableName))
            return;

        SQLiteDatabase db = SELF.getWritableDatabase();

        String query = String.format("DELETE FROM %s WHERE _id > 0", tableName);
        db.execSQL(query);

        query = "DELETE FROM sqlite_sequence WHERE name = ?";
        db.execSQL(query, new Object[]{tableName});
    }

    /**
     * Empties the whole table, local rows included, and resets its sqlite_sequence entry.
     */
    public void deleteFromTable(String tableName) {
        if (!isExistingTable(tableName))
            return;

        SQLiteDatabase db = SELF.getWritableDatabase();

        String query = String.format("DELETE FROM %s", tableName);
        db.execSQL(query);

        query = "DELETE FROM sqlite_sequence WHERE name = ?";
        db.execSQL(query, new Object[]{tableName});
    }

    public void saveProjects(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        // Three tokens move the parser from before the start to the opening of the array: the
        // start of the wrapping object, its field name, and the array start. The payload must
        // therefore be an object whose first field holds the array.
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        // The deletes below use the same helper's writable database, so they run inside this
        // transaction. If it ends without being marked successful, the old rows come back. With an
        // empty array the flag stays false, so nothing is committed and the previous data is kept.
        // A row that fails to insert returns at once, so the list is stored whole or not at all.
        db.beginTransaction();
        try {

            deleteFromTable("OnSite$Projects");
            // Team rows are rebuilt from each project's team list. getAllResourcesForProject,
            // saveIssueTemplateActions and saveDocumentSignature read them later.
            deleteFromTable("OnSite$Teams");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                // readValue consumes the whole object, so the loop's next nextToken lands on the
                // following object or on the end of the array.
                Project project = jacksonMapper.readValue(jp, Project.class);

                values.put("_id", project.getId());
                values.put("name", project.getName());
                values.put("parentId", project.getParentId());
                values.put("priority", project.getPriority());
                values.put("projId", project.getProjId());

                if (db.insert("OnSite$Projects", null, values) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }

                if (isAllSuccess) {
                    for (Team team : project.getTeams()) {
                        values.clear();

                        values.put("project_id", project.getId());
                        values.put("role_id", team.getRoleId());
                        values.put("resource_id", team.getResourceId());

                        if (db.insert("OnSite$Teams", null, values) > 0) {
                            isAllSuccess = true;
                        } else {
                            return;
                        }
                    }
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        // Reached only when the transaction block ends normally. A row that fails to insert
        // returns from inside the try, so finally rolls back and this copy is skipped.
        Util.copyDB();
    }

    /**
     * Replaces the whole resource table from the stream in one transaction, with the same skip,
     * rollback and copy rules as saveProjects. CONFLICT_REPLACE lets a repeated id in the stream
     * overwrite the earlier row instead of failing the sync.
     */
    public void saveResources(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$Resources");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                Resource resource = jacksonMapper.readValue(jp, Resource.class);

                values.put("_id", resource.getId());
                values.put("name", resource.getName());
                values.put("organisation", resource.getOrganisation());
                values.put("email", resource.getEmail());
                values.put("phone", resource.getPhone());
                values.put("mobile", resource.getMobile());

                if (db.insertWithOnConflict("OnSite$Resources", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces the category table. Each object is read with the IssueRating model, and only its id
     * and name are stored.
     */
    public void saveIssueCategory(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$IssueCategory");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                IssueRating issueCategory = jacksonMapper.readValue(jp, IssueRating.class);

                values.put("_id", issueCategory.getId());
                values.put("name", issueCategory.getName());

                if (db.insertWithOnConflict("OnSite$IssueCategory", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces the issue status table with id, name and _order, read through the IssueRating
     * model. updateIssues and getAllNonClosedIssueStatus look statuses up by name, so the names
     * stored here must include the ones they use.
     */
    public void saveIssueStatus(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$IssueStatus");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                IssueRating issueStatus = jacksonMapper.readValue(jp, IssueRating.class);

                values.put("_id", issueStatus.getId());
                values.put("name", issueStatus.getName());
                values.put("_order", issueStatus.getOrder());

                if (db.insertWithOnConflict("OnSite$IssueStatus", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces the rating table with id, name, _order and icon; getAllIssueRating sorts by that
     * order.
     */
    public void saveIssueRating(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$IssueRating");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                IssueRating issueRating = jacksonMapper.readValue(jp, IssueRating.class);

                values.put("_id", issueRating.getId());
                values.put("name", issueRating.getName());
                values.put("_order", issueRating.getOrder());
                values.put("icon", issueRating.getIcon());

                if (db.insertWithOnConflict("OnSite$IssueRating", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces the escalation table with id, name and _order, which getAllIssueEscalation sorts
     * by.
     */
    public void saveIssueEscalation(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$IssueEscalation");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                IssueEscalation issueEscalation = jacksonMapper.readValue(jp, IssueEscalation.class);

                values.put("_id", issueEscalation.getId());
                values.put("name", issueEscalation.getName());
                values.put("_order", issueEscalation.getOrder());

                if (db.insertWithOnConflict("OnSite$IssueEscalation", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces the role table; saveDocumentSignature joins these names to team rows to record
     * which role a signer held.
     */
    public void saveRoles(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$Roles");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                Role role = jacksonMapper.readValue(jp, Role.class);

                values.put("_id", role.getId());
                values.put("name", role.getName());

                if (db.insertWithOnConflict("OnSite$Roles", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces the document status list, then adds the local Deleted status, which the document
     * filters handle through the isDeleted flag.
     */
    public void saveDocumentStatusList(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$DocumentStatus");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;
            int cnt = 0;
            long lastId = -1;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                DocumentStatus status = jacksonMapper.readValue(jp, DocumentStatus.class);

                values.put("_id", status.getId());
                values.put("name", status.getName());
                values.put("_order", status.getOrder());

                lastId = db.insertWithOnConflict("OnSite$DocumentStatus", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                if (lastId > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }

                cnt ++;
            }

            // Append a local "Deleted" status after the last received one
            if (isAllSuccess) {
                values.clear();

                // Six statuses stored with ids 1 to 6 leave lastId at 6 and cnt at 6, so Deleted
                // gets _id 7 and _order 7 and sorts last. lastId is the row id of the last status
                // in stream order.
                lastId += 1;

                values.put("_id", lastId);
                // This status is added locally and never comes from the stream. It is written only
                // when every received status was stored.
                values.put("name", "Deleted");
                values.put("_order", cnt + 1);

                if (db.insertWithOnConflict("OnSite$DocumentStatus", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces drop-down lists and their items together. Each item row records its list id, which
     * getDropDownListItems uses for the join.
     */
    public void saveDropDownList(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$DropDownLists");
            deleteFromTable("OnSite$DropDownItems");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                DropDownList dropDownList = jacksonMapper.readValue(jp, DropDownList.class);

                values.put("_id", dropDownList.getId());
                values.put("name", dropDownList.getName());

                if (db.insert("OnSite$DropDownLists", null, values) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }

                if (isAllSuccess) {
                    for (DropDownItem item : dropDownList.getDropDownItems()) {
                        values.clear();

                        values.put("_id", item.getId());
                        values.put("_order", item.getOrder());
                        values.put("name", item.getName());
                        values.put("dropDownList_id", dropDownList.getId());

                        if (db.insert("OnSite$DropDownItems", null, values) > 0) {
                            isAllSuccess = true;
                        } else {
                            return;
                        }
                    }
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Replaces checklists and their items, keeping each item's default isChecked and comment,
     * which createDocument copies into a new document's selections.
     */
    public void saveCheckList(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            deleteFromTable("OnSite$CheckLists");
            deleteFromTable("OnSite$CheckListItems");

            ContentValues values = new ContentValues();

            boolean isAllSuccess = false;

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                CheckList checkList = jacksonMapper.readValue(jp, CheckList.class);

                values.put("_id", checkList.getId());
                values.put("name", checkList.getName());

                if (db.insert("OnSite$CheckLists", null, values) > 0) {
                    isAllSuccess = true;
                } else {
                    return;
                }

                if (isAllSuccess) {
                    for (CheckListItem item : checkList.getCheckListItems()) {
                        values.clear();

                        values.put("_id", item.getId());
                        values.put("_order", item.getOrder());
                        values.put("name", item.getName());
                        values.put("isChecked", item.getIsChecked());
                        values.put("comment", item.getComment());
                        values.put("checkList_id", checkList.getId());

                        if (db.insert("OnSite$CheckListItems", null, values) > 0) {
                            isAllSuccess = true;
                        } else {
                            return;
                        }
                    }
                }
            }

            if (isAllSuccess) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Merges issue templates instead of replacing the table. Each template is upserted by id, and
     * its actions are upserted when the template row was written. Templates the stream flags as
     * deleted are removed afterwards, together with all their actions. Action rows missing from a
     * template's list stay as they are unless the template itself is deleted.
     */
    public void saveIssueTemplates(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();

            boolean isAnyChanged = false;

            Set<String> idOfDeletedIssueTemplates = new HashSet<>();

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                IssueTemplate issueTemplate = jacksonMapper.readValue(jp, IssueTemplate.class);

                values.put("_id", issueTemplate.getId());
                values.put("name", issueTemplate.getName());
                values.put("dueDays", issueTemplate.getDueDays());
                values.put("dueType", issueTemplate.getDueType());

                if (issueTemplate.isDeleted()) {
                    idOfDeletedIssueTemplates.add("" + issueTemplate.getId());
                } else {
                    // Each upsert overwrites isAnyChanged, so after the loop it holds the outcome
                    // of the last template or action written; the deletion step can then only
                    // raise it.
                    isAnyChanged = insertOrUpdateData(db, "OnSite$IssueTemplate",
                            "_id", "" + issueTemplate.getId(), values);

                    if (isAnyChanged) {
                        for (IssueTemplateActions action : issueTemplate.getActions()) {
                            values.clear();

                            values.put("issueTemplateId", issueTemplate.getId());
                            values.put("_id", action.getId());
                            values.put("desc", action.getDesc());
                            values.put("dueDays", action.getDueDays());
                            values.put("roleId", action.getRoleId());

                            isAnyChanged = insertOrUpdateData(db,  "OnSite$IssueTemplateActions",
                                    "_id", "" + action.getId(), values);
                        }
                    }
                }
            }

            // Deletions count as a change only when a template row was removed; the upserts above
            // still count.
            if (idOfDeletedIssueTemplates.size() > 0) {
                String[] ids = idOfDeletedIssueTemplates.toArray(new String[0]);
                // One statement per id, since each statement binds a single argument
                int result = 0;
                for (String id : ids) {
                    result += db.delete("OnSite$IssueTemplate", "_id = ?", new String[]{id});
                    db.delete("OnSite$IssueTemplateActions", "issueTemplateId = ?", new String[]{id});
                }
                isAnyChanged |= result > 0;
            }

            if (isAnyChanged) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }



	/**
	 * Upsert helper: an insert with CONFLICT_IGNORE returns -1 when the id already exists, and the
	 * row is then updated by id. The id column is first removed from the caller's values, so this
	 * call changes them. For id 12 already present, the insert is ignored and the update on _id =
	 * 12 decides the result.
	 */
	private boolean insertOrUpdateData(SQLiteDatabase db, String tableName, String idColumn, String idValue, ContentValues values){
        long _rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        boolean success = _rowId != -1;

        if(!success){// Conflict
            values.remove(idColumn);
            int rowOfInserted = db.update(tableName, values, idColumn + " = ? ", new String[]{idValue});
            success = rowOfInserted > 0;
        }

        return success;
    }

    /**
     * Replaces downloaded issues, actions, comments and comment attachments while keeping local
     * rows with negative ids. Each issue is stored with its children in one transaction.
     */
    public void saveIssues(ObjectMapper mapper, JsonParser jp) throws Exception{

        // advance the parser to the array of records
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();

        database.beginTransaction();
        try {

            // deleteFromTableEx keeps rows with ids of 0 or below, so issues, actions, comments
            // and attachments created locally survive the refresh.
            deleteFromTableEx("OnSite$Issues");//we are cleaning table manually
            deleteFromTableEx("OnSite$Actions");
            deleteFromTableEx("OnSite$Comments");
            deleteFromTableEx("OnSite$CommentAttachments");
            ContentValues contentValues = new ContentValues();

            // The loop stops at the first token that is not an object, normally END_ARRAY. An empty
            // array inserts nothing and leaves success false, so the transaction is not committed and
            // the deletions above are rolled back; the old rows stay. So does a row that fails to
            // insert: the method returns at once and the whole list rolls back.
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                contentValues.clear();
                Issue issue = mapper.readValue(jp, Issue.class);

                contentValues.put("_id", issue.getId());
                contentValues.put("name", issue.getName());
                contentValues.put("project_id", issue.getProjectId());
                contentValues.put("rating_id", issue.getRatingId());
                contentValues.put("category_id", issue.getCategoryId());
                contentValues.put("escalation_id", issue.getEscalationId());
                contentValues.put("assignee_id", issue.getAssignedId());
                contentValues.put("creator_id", issue.getCreatorId());
                contentValues.put("status_id", issue.getStatusId());
                contentValues.put("created", issue.getCreated());
                contentValues.put("due", issue.getDue());
                contentValues.put("canManage", issue.getCanManage());

                long insertedRowId = database.insert("OnSite$Issues", null, contentValues);
                success = insertedRowId > 0;
                if (!success) return;
                if(success) {
                    List<Action> actions = issue.getActions();
                    for (Action action : actions) {
                        contentValues.clear();
                        contentValues.put("_id", action.getId());
                        contentValues.put("name", action.getName());
                        contentValues.put("assignee_id", action.getAssignedId());
                        contentValues.put("creator_id", action.getCreatorId());
                        contentValues.put("due", action.getDue());
                        contentValues.put("complete", action.isComplete());
                        contentValues.put("issue_id", action.getIssueId());

                        // The result of the action insert is not checked, so an action that fails
                        // to store is skipped without stopping the sync, unlike issues, comments
                        // and attachments.
                        database.insert("OnSite$Actions", null, contentValues);
                    }

                    List<Comment> comments = issue.getComments();
                    for (Comment comment : comments) {
                        contentValues.clear();
                        contentValues.put("_id", comment.getId());
                        contentValues.put("comment", comment.getComment());
                        contentValues.put("creator_id", comment.getCreatorId());
                        contentValues.put("created", comment.getCreated());
                        contentValues.put("issue_id", comment.getIssueId());


                        long commentRowId = database.insert("OnSite$Comments", null, contentValues);
                        success = commentRowId > 0;
                        if (!success) return;
                        List<CommentAttachment> attachments = comment.getAttachments();
                        for (CommentAttachment attachment : attachments) {
                        	contentValues.clear();
                    	
                        	contentValues.put("_id", attachment.getId());
                        	contentValues.put("fileName", attachment.getFileName());
                        	contentValues.put("fileSize", attachment.getFileSize());
                        	contentValues.put("contentType", attachment.getContentType());
                        	contentValues.put("gps", attachment.getGps());
                        	contentValues.put("mapUrl", attachment.getMapUrl());
                        	contentValues.put("comment_id", attachment.getCommentId());

    	        			long commentAttachmentRowId = database.insert("OnSite$CommentAttachments", null, contentValues);
    	        			success = commentAttachmentRowId > 0;//success depends on comment attachments success
    	        			if (!success) return;

    	        			if(success) {
                        		contentValues.clear();
                        		contentValues.put("localPath", attachment.getLocalPath());
                        		contentValues.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                        		contentValues.put("_id", attachment.getId());
                                // This sync does not clear the location table, and CONFLICT_IGNORE
                                // keeps an existing row, so paths of files downloaded earlier
                                // survive. A new attachment gets the paths from the stream.
                                database.insertWithOnConflict("OnSite$CommentAttachmentLocation", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                            }
                        }

                    }
                }
            }

            if (success) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Rebuilds both template-to-project mapping tables from the given templates in one
     * transaction. An empty list returns before anything is deleted. Otherwise the deletes stand
     * only if at least one mapping row is inserted, since ending without success rolls them back.
     */
    public void saveTemplateRelatedMappings(List<Template> templates){

    	if(templates.isEmpty()){
    		return;
    	}

        // commit if at least one mapping was stored
        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();
        database.beginTransaction();

        deleteFromTable("OnSite$SignoffDocumentOnProjectMapping");
        deleteFromTable("OnSite$UseTemplateOnProjectMapping");
        

        ContentValues contentValues = new ContentValues();

        for(Template template: templates){

	        int templateId = template.getId();
	        
	        {
	        	int[] projectIds = template.getUseOnProjects();
	            for (int projectId:projectIds) {
		            contentValues.clear();
		            contentValues.put("templateId", templateId);
		            contentValues.put("projectId", projectId);
		            
		            // A failed mapping insert is skipped; success becomes true with the first row
		            // stored, and that is enough for the commit.
		            long insertedRowId = database.insert("OnSite$UseTemplateOnProjectMapping", null, contentValues);
		            if(insertedRowId > 0) {
		            	success = true;
		            }
				}
	        }
	        
	        {
	        	int[] projectIds = template.getSignOffOnProjects();
	            for (int projectId:projectIds) {
		            contentValues.clear();
		            contentValues.put("templateId", templateId);
		            contentValues.put("projectId", projectId);
		            
		            long insertedRowId = database.insert("OnSite$SignoffDocumentOnProjectMapping", null, contentValues);
		            if(insertedRowId > 0) {
		            	success = true;
		            }
				}
	        }
        }

        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();

    }
    
	/**
	 * Returns the mapping row for the project and template pair, or null when none exists.
	 */
	public UseTemplateOnProjectMapping getTemplateProjectMapping(int projectId, int templateId) {
		SQLiteDatabase database = SELF.getReadableDatabase();

		String query = String.format("SELECT * FROM %s WHERE projectId = ? AND templateId = ?", "OnSite$UseTemplateOnProjectMapping");
		String[] selectionArgs = {projectId+"", templateId+""};

		Cursor cursor = database.rawQuery(query, selectionArgs);

		UseTemplateOnProjectMapping mapping = null;
		
		if(cursor.moveToFirst()){
			mapping = new UseTemplateOnProjectMapping(cursor);
		}
		cursor.close();
		
		return mapping;
	}
	
	/**
	 * Every signature one resource has on one document, one row per recorded role; an empty list
	 * when there are none.
	 */
	public List<DocumentSignature> getDocumentSignatures(int documentId, int currentResourceId) {
		SQLiteDatabase database = SELF.getReadableDatabase();

		String query = String.format("SELECT * FROM %s WHERE document_id = ? AND resource_id = ?", "OnSite$DocumentSignatures");
		String[] selectionArgs = {documentId+"", currentResourceId+""};

		Cursor cursor = database.rawQuery(query, selectionArgs);

		List<DocumentSignature> documentSignatures = new ArrayList<>();

		if(cursor.moveToFirst()){
			do{
				DocumentSignature documentSignature = new DocumentSignature(cursor);
				documentSignatures.add(documentSignature);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return documentSignatures;
	}

    /**
     * Replaces templates, their steps and both mapping tables from the stream in one transaction.
     * Every insert is checked, and any failure returns at once so the whole set rolls back.
     */
    public void saveTemplates(ObjectMapper mapper, JsonParser jp) throws Exception {

        // advance the parser to the array of records
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();
        
        database.beginTransaction();
        try {

            deleteFromTable("OnSite$Templates");//we are cleaning table manually
            deleteFromTable("OnSite$TemplateSteps");
            deleteFromTable("OnSite$SignoffDocumentOnProjectMapping");
            deleteFromTable("OnSite$UseTemplateOnProjectMapping");
        

            ContentValues contentValues = new ContentValues();

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                contentValues.clear();
                Template template = mapper.readValue(jp, Template.class);

                contentValues.put("_id", template.getId());
                contentValues.put("name", template.getName());
                contentValues.put("description", template.getDescription());
                contentValues.put("version", template.getVersion());
                contentValues.put("isDisabled", template.getIsDisabled());
                contentValues.put("isOnSite", template.getIsOnSite());
                contentValues.put("creatorCanSignoff", template.getCreatorCanSignoff());
                contentValues.put("roleCanSignoff", template.getRoleCanSignoff());

                long insertedRowId = database.insert("OnSite$Templates", null, contentValues);
                success = insertedRowId > 0;
                if (!success) return;

            	int templateId = template.getId();
        	
            	{
            		int[] projectIds = template.getUseOnProjects();
    	            for (int projectId:projectIds) {
    		            contentValues.clear();
    		            contentValues.put("templateId", templateId);
    		            contentValues.put("projectId", projectId);
		            
    		            insertedRowId = database.insert("OnSite$UseTemplateOnProjectMapping", null, contentValues);
    		            success = insertedRowId > 0;
    		            if (!success) return;
    				}
            	}
        	
            	{
            		int[] projectIds = template.getSignOffOnProjects();
    	            for (int projectId:projectIds) {
    	            	contentValues.clear();
    		            contentValues.put("templateId", templateId);
    		            contentValues.put("projectId", projectId);
		            
    		            insertedRowId = database.insert("OnSite$SignoffDocumentOnProjectMapping", null, contentValues);
    		            success = insertedRowId > 0;
    		            if (!success) return;
    				}
            	}
        	

                List<TemplateStep> templateSteps = template.getTemplateSteps();
                for (TemplateStep templateStep : templateSteps) {
                    contentValues.clear();
                    // The step row takes its template id from the step object, not from the
                    // enclosing template.
                    contentValues.put("template_id", templateStep.getTemplateId());
                    contentValues.put("stepNo", templateStep.getStepNo());
                    contentValues.put("name", templateStep.getName());
                    contentValues.put("description", templateStep.getDescription());
                    contentValues.put("inputType", templateStep.getInputType());
                    contentValues.put("hideStep", templateStep.getHideStep());
                    contentValues.put("headingStyle", templateStep.getHeadingStyle());
                    contentValues.put("pageBreak", templateStep.getPageBreak());
                    contentValues.put("pageOrientation", templateStep.getPageOrientation());
                    // Step options arrive as name and value pairs and fill the matching columns;
                    // unknown names are ignored. The Integer casts need the value to have been
                    // parsed as a JSON integer. CheckListComments accepts either a boolean or its
                    // text through parseBoolean, and DefaultText and EscalationID are stored as
                    // text.
                    for (StepOptions stepOption : templateStep.getStepOptions()) {
                    	String key = stepOption.getName();
                    	Object value = stepOption.getValue();
                	
                    	if("CheckListID".equals(key)){
                    		contentValues.put("checkList_id", (Integer) value);
                    	} else if("CheckListColumns".equals(key)){
                    		contentValues.put("checkListColumns", (Integer) value);
                    	} else if("CheckListComments".equals(key)){
                    		contentValues.put("checkListComments", Boolean.parseBoolean("" + value));
                    	} else if("DropDownListID".equals(key)){
                    		contentValues.put("dropDownList_id", (Integer) value);
                    	} else if("DefaultText".equals(key)){
                    		contentValues.put("stringContent", "" + value);
                    	} else if("CategoryID".equals(key)){
                    		contentValues.put("categoryId", (Integer) value);
                    	} else if("EscalationID".equals(key)){
                    		contentValues.put("escalationId", "" + value);
                    	}
                    }

                    insertedRowId = database.insert("OnSite$TemplateSteps", null, contentValues);
                    success = insertedRowId > 0;
                    if (!success) return;

                }
            }

            if (success) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        Util.copyDB();
    }

    /**
     * Builds a map from template id to a map of step number to input type, which saveDocuments
     * uses to fill each document step's input type from its template. For template 4 with steps 1
     * and 2 typed issueSelector and customChecklist, get(4).get(2) yields customChecklist. The
     * cache holds only templates stored before the call, so templates must be synced before
     * documents.
     */
    private SparseArray<SparseArray<String>> getTemplateId_StepNo_InputType(SQLiteDatabase database){
      SparseArray<SparseArray<String>> templateStepType = new SparseArray<>();
        Cursor templateIdStepType = database.rawQuery("SELECT template_id, stepNo, inputType FROM OnSite$TemplateSteps ORDER BY template_id, stepNo", null);

        if(templateIdStepType.moveToFirst()){
            int templateId;
            int stepNo;
            String inputType;
            SparseArray<String> stepNoInputType;
            do{
                templateId = templateIdStepType.getInt(0);
                stepNo = templateIdStepType.getInt(1);
                inputType = templateIdStepType.getString(2);
                stepNoInputType = templateStepType.get(templateId);
                if(stepNoInputType == null){
                    stepNoInputType = new SparseArray<>();
                }
                stepNoInputType.put(stepNo, inputType);
                templateStepType.put(templateId, stepNoInputType);
            }while(templateIdStepType.moveToNext());
        }
        templateIdStepType.close();
        return templateStepType;
    }
    
    /**
     * Maps each checklist item id to its name and order, keeping the first row found for an id.
     * saveDocuments reads it to fill every selected item's order and any missing name, so
     * checklists must be synced before documents.
     */
    private SparseArray<Pair<String, Integer>> getCheckListNames_Order(SQLiteDatabase database){
      SparseArray<Pair<String, Integer>> checkListItems = new SparseArray<>();
        Cursor checkListItemsCursor = database.rawQuery("SELECT _id, name, _order FROM OnSite$CheckListItems ORDER BY _id, _order", null);

        if(checkListItemsCursor.moveToFirst()){
        	int itemId;
            String name;
            int order;
            Pair<String, Integer> content;
            do{
            	itemId = checkListItemsCursor.getInt(0);
            	name = checkListItemsCursor.getString(1);
            	order = checkListItemsCursor.getInt(2);
            	
                content = checkListItems.get(itemId);
                if(content == null){
                    content = Pair.create(name, order);
                }
                checkListItems.put(itemId, content);
            }while(checkListItemsCursor.moveToNext());
        }
        checkListItemsCursor.close();
        return checkListItems;
    }

    /**
     * Replaces downloaded documents and all their per-step data, keeping rows with ids of 0 or
     * below. Everything is stored in one transaction that rolls back on the first failed insert.
     * The template and checklist caches are read before the loop, so templates and checklists must
     * already be stored.
     */
    public void saveDocuments(ObjectMapper mapper, JsonParser jp) throws Exception {

        // advance the parser to the array of records
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        
        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();
        database.beginTransaction();
        try {

            deleteFromTableEx("OnSite$Documents");
            deleteFromTableEx("OnSite$DocumentSteps");
            deleteFromTableEx("OnSite$SelectedCheckListItems");
            deleteFromTableEx("OnSite$SelectedDropDownListItems");
            deleteFromTableEx("OnSite$DocumentAttachments");
            deleteFromTableEx("OnSite$DocumentSignatures");
            deleteFromTableEx("OnSite$HtmlDocuments");
            deleteFromTableEx("OnSite$IssueItems");
            deleteFromTableEx("OnSite$SelectedTeamResourceItems");

            ContentValues contentValues = new ContentValues();

            SparseArray<SparseArray<String>> templateIdStepTypeCache = getTemplateId_StepNo_InputType(database);
            SparseArray<Pair<String, Integer>> checkListNames_OrderCache = getCheckListNames_Order(database);
            int templateId;
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                contentValues.clear();
                Document document = mapper.readValue(jp, Document.class);

                contentValues.put("_id", document.getId());
                contentValues.put("name", document.getName());
                contentValues.put("autoNumber", document.getAutoNumber());
                contentValues.put("template_id", document.getTemplateId());
                contentValues.put("project_id", document.getProjectId());
                contentValues.put("creator_id", document.getCreatorId());
                contentValues.put("status_id", document.getStatusId());
                contentValues.put("chainId", document.getChainId());
                contentValues.put("version", document.getVersion());
                contentValues.put("isOnSite", document.isOnSite());
                contentValues.put("isDeleted", document.isDeleted());
                contentValues.put("deletedBy_id", document.getDeletedById());
                contentValues.put("deleted", document.getDeleted());
                contentValues.put("modified", document.getModified());
                contentValues.put("due", document.getDue());
                contentValues.put("canSignOff", document.getCanSignOff());

                long insertRowId = database.insert("OnSite$Documents", null , contentValues);
                success = insertRowId > 0;
                if (!success) return;
            
                if(success){
                	// add an empty html document row for the new document
                	contentValues.clear();
                	// A blank HTML row with a null modifiedDate makes
                	// getAllHtmlDocumentIdsForDownload pick this document, because IS NOT treats
                	// null and the document's modified time as different. saveHtmlDocuments fills
                	// the row later.
                	contentValues.put("_id", document.getId());
                	contentValues.put("htmlContent", (String)null);
                	contentValues.put("modifiedDate", (String)null);
            	
                	database.insert("OnSite$HtmlDocuments", null, contentValues);
                }
                templateId = document.getTemplateId();
                List<DocumentStep> documentSteps = document.getDocumentSteps();
                for (DocumentStep documentStep : documentSteps) {
                    contentValues.clear();
                    contentValues.put("document_id", documentStep.getDocumentId());
                    contentValues.put("stepNo", documentStep.getStepNo());
                    contentValues.put("hideStep", documentStep.getHideStep());
                    contentValues.put("pageBreak", documentStep.getPageBreak());
                    contentValues.put("pageOrientation", documentStep.getPageOrientation());
                    contentValues.put("stepTitle", documentStep.getStepTitle());
                    contentValues.put("stringContent", documentStep.getStringContent());
                    // The input type comes from the template cache, not from the stream, looked up
                    // by the document's template id and the step number.
                    contentValues.put("inputType", templateIdStepTypeCache.get(templateId).get(documentStep.getStepNo()));

                    insertRowId = database.insert("OnSite$DocumentSteps", null , contentValues);
                    success = insertRowId > 0;
                    if (!success) return;

                    {
                    	List<SelectedCheckListItem> selectedItems = documentStep.getSelectedCheckListItem();
    	                for (SelectedCheckListItem selectedCheckListItem : selectedItems) {
    	                    contentValues.clear();
	                    
    	                    contentValues.put("documentId", documentStep.getDocumentId());
    	                    contentValues.put("stepNo", documentStep.getStepNo());
    	                    contentValues.put("itemId", selectedCheckListItem.getItemId());
    	                    contentValues.put("isChecked", selectedCheckListItem.getIsChecked());
    	                    contentValues.put("comment", selectedCheckListItem.getComment());
	
    	                    Pair<String, Integer> checkListContent = checkListNames_OrderCache.get(selectedCheckListItem.getItemId());
    	                    // The order always comes from the checklist definition; the name comes
    	                    // from it only when the stream sends none.
    	                    contentValues.put("_order", checkListContent.second);
	                    
    	                    String name = selectedCheckListItem.getName();
    	                    if(name == null){ //FALL-BACK SCENARIO
    	                    	name = checkListContent.first;
    	                    }
    	                    contentValues.put("name", name);
	
    	                    insertRowId = database.insert("OnSite$SelectedCheckListItems", null, contentValues);
    	                    success = insertRowId > 0;
    	                    if (!success) return;
    	                }
                    }
                
                    SelectedDropDownListItem selectedDropDownListItem = documentStep.getSelectedDropDownListItem();
                    if(selectedDropDownListItem != null){
                    	contentValues.clear();

                    	contentValues.put("documentId", documentStep.getDocumentId());
                    	contentValues.put("stepNo", documentStep.getStepNo());
                    	contentValues.put("itemId", selectedDropDownListItem.getItemId());
                    	contentValues.put("name", selectedDropDownListItem.getName());
                    	contentValues.put("_order", selectedDropDownListItem.getOrder());

                    	insertRowId = database.insert("OnSite$SelectedDropDownListItems", null, contentValues);
                    	success = insertRowId > 0;
                    	if (!success) return;
                    }
                
                    IssueItem issueItem = documentStep.getIssueItem();
                    if(issueItem != null){
                    	contentValues.clear();

                    	contentValues.put("documentId", documentStep.getDocumentId());
                    	contentValues.put("stepNo", documentStep.getStepNo());
                    	contentValues.put("issueId", issueItem.getIssueId());
                    	contentValues.put("category_id", issueItem.getCategoryId());
                    	contentValues.put("escalation_id", issueItem.getEscalationId());

                    	insertRowId = database.insert("OnSite$IssueItems", null, contentValues);
                    	success = insertRowId > 0;
                    	if (!success) return;
                    }

                    DocumentAttachment[] attachments = documentStep.getAttachments();
                    for (DocumentAttachment attachment : attachments) {
                    	contentValues.clear();
                	
                    	contentValues.put("document_id", documentStep.getDocumentId());
                    	contentValues.put("stepNo", documentStep.getStepNo());
                    	contentValues.put("_id", attachment.getId());
                    	contentValues.put("fileName", attachment.getFileName());
                    	contentValues.put("contentType", attachment.getContentType());
                    	contentValues.put("fileDescription", attachment.getFileDescription());

            			insertRowId = database.insert("OnSite$DocumentAttachments", null , contentValues);
            			success = insertRowId > 0;
            			if (!success) return;

            			if(success) {
                    		contentValues.clear();
                    		contentValues.put("localPath", attachment.getLocalPath());
                    		contentValues.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                    		contentValues.put("_id", attachment.getId());
                            // As with comments, the location table survives the sync, and
                            // CONFLICT_IGNORE keeps the paths of files already on the device.
                            database.insertWithOnConflict("OnSite$DocumentAttachmentLocation", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    }
                
                    int[] teamResourceIds = documentStep.getTeamSelectorResourceIds();
                    for(int teamResourceId : teamResourceIds){
                    	contentValues.clear();

                    	contentValues.put("document_id", documentStep.getDocumentId());
                    	contentValues.put("stepNo", documentStep.getStepNo());
                    	contentValues.put("resource_id", teamResourceId);

                    	insertRowId = database.insert("OnSite$SelectedTeamResourceItems", null , contentValues);
                    	success = insertRowId > 0;
                    	if (!success) return;
                    }
                }

                List<DocumentSignature> documentSignatures = document.getDocumentSignatures();
                for (DocumentSignature documentSignature : documentSignatures) {
                    contentValues.clear();

                    contentValues.put("document_id", documentSignature.getDocumentId());
                    contentValues.put("resource_id", documentSignature.getResourceId());
                    contentValues.put("date", documentSignature.getDate());
                    contentValues.put("role", documentSignature.getRole());

                    insertRowId = database.insert("OnSite$DocumentSignatures", null, contentValues);
                    success = insertRowId > 0;
                    if (!success) return;

                }
            }

            if (success) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        Util.copyDB();
    }



	/**
	 * Returns cursor for issue details.
	 * 
	 * @param issueId
	 *            selected issue
	 * @return a cursor over the issue joined with its related tables
	 */
	public Cursor getIssueCursor(int issueId) {
		// Same joins and aliases as the issue list, for a single issue. The cursor comes back
		// unpositioned, and the caller closes it.
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT I._id AS IssueID, I.name AS IssueName, I.created AS IssueCreated, I.due AS IssueDue, I.opCode AS IssueOpCode, I.canManage AS IssueCanManage, P._id AS ProjectID, P.parentId AS ProjectParentID, P.name AS ProjectName, P.projId AS ProjectProjID, P.priority AS ProjectPriority, IR._id AS RatingID, IR._order AS RatingOrder, IR.name AS RatingName, IR.icon AS RatingIcon, IC._id AS CategoryID, IC.name AS CategoryName, IE._id AS EscalationID, IE.name AS EscalationName, IE._order AS EscalationOrder, R1._id AS CreatorID, R1.email AS CreatorEmail, R1.mobile AS CreatorMobile, R1.name AS CreatorName, R1.organisation AS CreatorOrganisation, R1.phone AS CreatorPhone, R2._id AS AssigneeID, R2.email AS AssigneeEmail, R2.mobile AS AssigneeMobile, R2.name AS AssigneeName, R2.organisation AS AssigneeOrganisation, R2.phone AS AssigneePhone, ST._id AS StatusID, ST.name AS StatusName, ST._order AS StatusOrder FROM OnSite$Issues I JOIN OnSite$Resources R1 ON I.creator_id = R1._id JOIN OnSite$Projects P ON P._id = I.project_id JOIN OnSite$IssueRating IR ON IR._id = I.rating_id JOIN OnSite$IssueStatus ST ON ST._id = I.status_id LEFT JOIN OnSite$IssueCategory IC ON IC._id = I.category_id LEFT JOIN OnSite$IssueEscalation IE ON IE._id = I.escalation_id LEFT JOIN OnSite$Resources R2 ON R2._id = I.assignee_id WHERE I._id = ?",
						new String[] { issueId + "" });
		return cur;
	}

	/**
	 * Return an issue back with all of its field already populated
	 * 
	 * @param issueId
	 *            id of the issue
	 * @return issue object, or null if not found
	 */
	public Issue getIssue(int issueId) {
		Issue res = null;
		Cursor cursor = getIssueCursor(issueId);
		if (cursor.moveToFirst()) {
			res = new Issue(cursor, true);
			cursor.close();
		}
		return res;
	}

	/**
	 * Return cursor for comment details, filtered on the given field.
	 * 
	 * @param field
	 *            column to filter on
	 * @param value
	 *            value the column must match
	 * @return cursor positioned on the first comment
	 */
	public Cursor getCommentsCursor(String field, int value) {
		// The field is pasted into the SQL, so it must be a column of this query such as
		// Comment._id or Comment.issue_id; the value is bound. Newest comments come first. The
		// LEFT JOIN keeps a comment whose creator is not in the resource table, with null creator
		// columns.
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						String.format(
								"SELECT Comment._id AS _id, Comment.comment AS CommentText, Comment.created AS CommentCreated, Comment.issue_id AS CommentIssueID, Comment.opCode AS CommentOpCode, Comment.creator_id AS CreatorID,R.email AS CreatorEmail, R.mobile AS CreatorMobile, R.name AS CreatorName, R.organisation AS CreatorOrganisation, R.phone AS CreatorPhone FROM OnSite$Comments Comment LEFT JOIN OnSite$Resources R ON R._id = Comment.creator_id WHERE %s = ? ORDER BY CommentCreated DESC",
								field), new String[] { value + "" });
		cur.moveToFirst();
		return cur;
	}

	/**
	 * Return comment object with all of its fields populated based on comment
	 * id
	 * 
	 * @param commentId
	 *            id of the comment
	 * @return comment object, or null if not found
	 */
	public Comment getComment(int commentId) {
		Comment res = null;
		Cursor cursor = getCommentsCursor("Comment._id", commentId);
		if (cursor.moveToFirst()) {
			res = new Comment(cursor, true);
			cursor.close();
		}
		return res;
	}

	/**
	 * Return action cursor, filtered on the given field.
	 * 
	 * @param field
	 *            column to filter on
	 * @param value
	 *            value the column must match
	 * @return cursor positioned on the first action
	 */
	public Cursor getActionsCursor(String field, int value) {
		// The field is pasted into the SQL, for example Action._id or Action.issue_id. Ordering by
		// ActionComplete puts incomplete actions (0) before completed ones, then orders by id.
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						String.format(
								"SELECT Action._id AS _id, Action.name AS ActionName, Action.due AS ActionDue, Action.complete AS ActionComplete, Action.opCode AS ActionOpCode, Action.issue_id AS ActionIssueID, R1._id AS CreatorID, R1.email AS CreatorEmail, R1.mobile AS CreatorMobile, R1.name AS CreatorName, R1.organisation AS CreatorOrganisation, R1.phone AS CreatorPhone, R2._id AS AssigneeID, R2.email AS AssigneeEmail, R2.mobile AS AssigneeMobile, R2.name AS AssigneeName, R2.organisation AS AssigneeOrganisation, R2.phone AS AssigneePhone FROM OnSite$Actions Action LEFT JOIN OnSite$Resources R1 ON R1._id = Action.creator_id LEFT JOIN OnSite$Resources R2 ON R2._id = Action.assignee_id WHERE %s = ? ORDER BY ActionComplete, Action._id",
								field), new String[] { value + "" });
		cur.moveToFirst();
		return cur;
	}

	/**
	 * Return action object with all of its fields populated.
	 * 
	 * @param actionId
	 *            id of the action
	 * @return action object, or null if not found
	 */
	public Action getAction(int actionId) {
		Action res = null;
		Cursor cursor = getActionsCursor("Action._id", actionId);
		if (cursor.moveToFirst()) {
			res = new Action(cursor, true);
			cursor.close();
		}
		return res;
	}

	/**
	 * Returns the resource with the given id.
	 * 
	 * @param resourceId
	 *            id of the resource
	 * @return resource object, or null if not found
	 */
	public Resource getResource(int resourceId) {
		// Every alias in the query starts with Resource, the same prefix passed to the
		// constructor.
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT _id AS ResourceID, email AS ResourceEmail, mobile AS ResourceMobile, name AS ResourceName, organisation AS ResourceOrganisation, phone AS ResourcePhone FROM OnSite$Resources WHERE _id = ?",
						new String[] { resourceId + "" });
		Resource res = null;
		if (cur.moveToFirst()) {
			res = new Resource(cur, "Resource");
			cur.close();
		}
		return res;
	}

	/**
	 * Based on a status name return Issue Status object.
	 * 
	 * @param statusName
	 *            name of a status which user wants to access.
	 * @return returns IssueStatus Object filled with the required information.
	 */
	public IssueStatus getIssueStatus(String statusName) {
		// Looks a status up by exact name and returns null when no row has it. updateIssues relies
		// on this for Awaiting Review and Closed.
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT _id as StatusID, name as StatusName, _order as StatusOrder FROM OnSite$IssueStatus WHERE name = ?",
						new String[] { statusName });
		IssueStatus res = null;
		if (cur.moveToFirst()) {
			res = new IssueStatus(cur);
			cur.close();
		}
		return res;
	}

	/**
	 * Returns document status object based on the status string provided by the
	 * user.
	 * 
	 * @param statusName
	 *            name of a status which user wants to fetch.
	 * @return Status Object filled with the required information.
	 */
	public DocumentStatus getDocumentStatus(String statusName) {
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT _id as StatusID, name as StatusName, _order as StatusOrder FROM OnSite$DocumentStatus WHERE name = ?",
						new String[] { statusName });
		DocumentStatus res = null;
		if (cur.moveToFirst()) {
			res = new DocumentStatus(cur);
			cur.close();
		}
		return res;
	}

	/**
	 * Returns document status object based on its id.
	 * 
	 * @param documentStatusId
	 *            id of the status
	 * @return Status Object, or null if not found
	 */
	public DocumentStatus getDocumentStatus(int documentStatusId) {
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT _id as StatusID, name as StatusName, _order as StatusOrder FROM OnSite$DocumentStatus WHERE _id = ?",
						new String[] { documentStatusId + "" });
		DocumentStatus res = null;
		if (cur.moveToFirst()) {
			res = new DocumentStatus(cur);
			cur.close();
		}
		return res;
	}

	/**
	 * Inserts or updates a comment attachment and its local file location in
	 * one transaction.
	 * 
	 * @param commentAttachment
	 *            attachment to save
	 * @return true if both rows were saved
	 */
	public boolean saveCommentAttachment(CommentAttachment commentAttachment) {
		// Upserts the attachment row and then its location row in one transaction. Each step tries
		// an insert that ignores conflicts and falls back to an update by id. The location step
		// runs only if the attachment step succeeded, and the result is true only when both
		// succeeded.
		SQLiteDatabase db = SELF.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("_id", commentAttachment.getId());
		cv.put("fileName", commentAttachment.getFileName());
		cv.put("fileSize", commentAttachment.getFileSize());
		cv.put("contentType", commentAttachment.getContentType());
		cv.put("gps", commentAttachment.getGps());
		cv.put("mapUrl", commentAttachment.getMapUrl());
		cv.put("comment_id", commentAttachment.getCommentId());
		cv.put("opCode", commentAttachment.getOpCode());

		boolean res = true;
		db.beginTransaction();

		long id = db.insertWithOnConflict("OnSite$CommentAttachments", null,
				cv, SQLiteDatabase.CONFLICT_IGNORE);

		if (id == -1) {
			res = false;
		}

		if (!res) {
			cv.remove("_id");

			int qty = db.update("OnSite$CommentAttachments", cv, "_id = ?",
					new String[] { (commentAttachment.getId()) + "" });

			if (qty > 0) {
				res = true;
			} else {
				res = false;
			}
		}

		if (res) {
			cv.clear();
			cv.put("localPath", commentAttachment.getLocalPath());
			cv.put("thumbnailLocalPath",
					commentAttachment.getThumbnailLocalPath());
			cv.put("_id", commentAttachment.getId());

			long localpath = db.insertWithOnConflict(
					"OnSite$CommentAttachmentLocation", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);

			if (localpath == -1) {
				res = false;
			}

			if (!res) {
				cv.remove("_id");

				int qty = db.update("OnSite$CommentAttachmentLocation", cv,
						"_id = ?",
						new String[] { (commentAttachment.getId()) + "" });

				if (qty > 0) {
					res = true;
				} else {
					res = false;
				}
			}
		}

		if (res) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();

		Util.copyDB();

		return res;
	}

	/**
	 * Return project object
	 * 
	 * @param projectId
	 *            Project id for which we want to get the project object.
	 * @return project object based on the passed projectId.
	 */
	public Project getProject(int projectId) {
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT _id AS ProjectID, parentId AS ProjectParentID, name AS ProjectName, projId AS ProjectProjID, priority AS ProjectPriority FROM OnSite$Projects WHERE _id = ?",
						new String[] { projectId + "" });
		Project res = null;
		if (cur.moveToFirst()) {
			res = new Project(cur);
			cur.close();
		}
		return res;
	}

	/*
	 * Inserts or updates a single action.
	 * 
	 * Returns true if save was successful.
	 */
	public boolean saveAction(Action action) {
		// Upserts the action through saveEntity, keeping the opCode the caller set.
		ContentValues cv = new ContentValues();

		cv.put("_id", action.getId());
		cv.put("name", action.getName());
		cv.put("assignee_id", action.getAssignedId());
		cv.put("creator_id", action.getCreatorId());
		cv.put("due", action.getDue());
		cv.put("complete", action.isComplete());
		cv.put("issue_id", action.getIssueId());
		cv.put("opCode", action.getOpCode());

		return saveEntity("OnSite$Actions", "_id", action.getId() + "", cv);
	}

	/**
	 * Bulk save issue template actions which will create all the actions for a
	 * new issue using the issue template
	 * 
	 * @param issue
	 *            the new issue
	 * 
	 * @return true if at least one action was saved, otherwise false
	 */
	public boolean saveIssueTemplateActions(Issue issue) {
		// Creates the actions of the issue's template for a new issue, returning false when the
		// issue has no template (id -1). A template action with role 0 becomes one action with
		// assignee 0. A role held by team members on the issue's project becomes one action per
		// member, and a role nobody holds becomes one action with no assignee set. Example: role 3
		// held by resources 10 and 11 gives two actions with the same name and due date, assigned
		// to 10 and 11.
		int n = 0;
		if (issue.getIssueTemplateId() == -1)
			return false;

		SQLiteDatabase db = SELF.getWritableDatabase();

		HashMap<Integer, ArrayList<Integer>> resources = new HashMap<Integer, ArrayList<Integer>>();

		ArrayList<Integer> tempResources;

		// Maps each role used by the template to the resources holding it on the issue's project,
		// so the loop below can create one action per person.
		Cursor teams = db
				.rawQuery(
						"SELECT role_id, resource_id FROM OnSite$Teams WHERE project_id = ? AND role_id IN (SELECT roleId FROM OnSite$IssueTemplateActions WHERE issueTemplateId = ?)",
						new String[] { issue.getProjectId() + "",
								issue.getIssueTemplateId() + "" });

		if (teams.moveToFirst()) {
			int roleId = teams.getColumnIndex("role_id");
			int resourceId = teams.getColumnIndex("resource_id");
			do {
				tempResources = resources.get(teams.getInt(roleId));
				if (tempResources == null) {
					tempResources = new ArrayList<Integer>();
				}
				tempResources.add(teams.getInt(resourceId));
				resources.put((teams.getInt(roleId)), tempResources);
			} while (teams.moveToNext());
			teams.close();
		}

		Cursor cursor = db
				.rawQuery(
						"SELECT _id AS ID, roleId AS RoleID, issueTemplateId, desc AS Desc, dueDays AS DueDays, (SELECT dueType FROM OnSite$IssueTemplate WHERE _id = ?) AS DueType FROM OnSite$IssueTemplateActions where issueTemplateId = ?",
						new String[] { issue.getIssueTemplateId() + "",
								issue.getIssueTemplateId() + "" });

		if (cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			Integer staffId = Preferences.getCurrentStaffId(context);
			// All actions are inserted in one transaction that commits only if at least one insert
			// succeeded; each action gets a fresh local id from IdGeneratorHelper.
			db.beginTransaction();
			do {
				values.clear();

				IssueTemplateActions ita = new IssueTemplateActions(cursor);
				values.put("issue_id", issue.getId());
				values.put("name", ita.getDesc());
				values.put("creator_id", staffId);
				values.put("complete", 0);
				values.put("opCode", OP_CODE_INSERT);
				// The due date starts empty. It is computed from the action's dueDays and the
				// template's dueType only when the action's description is non-empty.
				values.put("due", "");
				if (!(ita.getDesc().isEmpty())) {
					values.put("due", Util.getDBFormatDateString(
							getWorkingDayAfter(ita.getDueDays(), ita.getDueType()))
							.toString());
				}

				// Put a single action directly in the Actions table with
				// assignee = 0, if no project roles assigned.
				if (ita.getRoleId() == 0) {
					values.put("_id", IdGeneratorHelper.getNextId(context));
					values.put("assignee_id", 0);
					long id = db.insert("OnSite$Actions", null, values);
					if (id != -1) {
						n++;
					}
				} else {
					ArrayList<Integer> assignees = resources.get(ita
							.getRoleId());
					boolean nullResources = (assignees == null);

					if (!nullResources) {
						for (Integer resourceId : assignees) {
							values.put("_id",
									IdGeneratorHelper.getNextId(context));
							values.put("assignee_id", resourceId);
							long id = db.insert("OnSite$Actions", null, values);
							if (id != -1) {
								n++;
							}
						}
					} else {
						values.put("_id", IdGeneratorHelper.getNextId(context));
						long id = db.insert("OnSite$Actions", null, values);
						if (id != -1) {
							n++;
						}
					}
				}
			} while (cursor.moveToNext());
			if (n > 0)
				db.setTransactionSuccessful();
			db.endTransaction();
		}
		return (n > 0);
	}

	// Adds dueDays days to today (midnight); for "Business Days" weekends are
	// skipped.
	private Date getWorkingDayAfter(int dueDays, String dueDateType) {
		// Business Days from a Friday: dueDays 1 steps to Saturday, skips Saturday and Sunday, and
		// lands on Monday; dueDays 2 then lands on Tuesday. With calendar days, Friday plus 2 is
		// Sunday. dueDays 0 returns today at midnight.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		while (dueDays > 0) {
		    now.add(Calendar.DAY_OF_WEEK, 1);
			if (dueDateType.equals("Business Days")){
				int day = now.get(Calendar.DAY_OF_WEEK);
		        if (day == Calendar.SATURDAY){
		        	now.add(Calendar.DAY_OF_WEEK, 1);
		        	day = now.get(Calendar.DAY_OF_WEEK);
		        }
		        if (day == Calendar.SUNDAY) {
		        	now.add(Calendar.DAY_OF_WEEK, 1);
				}
			}
			dueDays--;
		}

	    return now.getTime();
	}

	/**
	 * Attempts to save the issue. If it uses an issue template, the due date is
	 * moved forward to the latest due date of the template and its actions.
	 * 
	 * Returns true if save was successful.
	 */
	public boolean saveIssue(Issue issue) {
		ContentValues cv = new ContentValues();

		cv.put("_id", issue.getId());
		cv.put("name", issue.getName());
		cv.put("project_id", issue.getProjectId());
		cv.put("rating_id", issue.getRatingId());
		cv.put("category_id", issue.getCategoryId());
		cv.put("escalation_id", issue.getEscalationId());
		cv.put("assignee_id", issue.getAssignedId());
		cv.put("creator_id", issue.getCreatorId());
		cv.put("status_id", issue.getStatusId());
		cv.put("created", issue.getCreated());
		cv.put("canManage", issue.getCanManage());
		cv.put("opCode", issue.getOpCode());
		if (issue.getIssueTemplateId() != -1) {
			// The template's own dueDays and its actions' dueDays are merged by UNION and the
			// largest is taken. With 5 for the template and 3 and 7 for actions, the due date
			// becomes 7 days out, counted with the template's dueType. The issue's due date is
			// only ever moved later, or set when it had none.
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db
					.rawQuery(
							"SELECT MAX(dueDays) AS dueDays, (SELECT dueType FROM OnSite$IssueTemplate WHERE _id = ?) AS dueType FROM (SELECT dueDays FROM OnSite$IssueTemplate WHERE _id = ? UNION SELECT dueDays FROM OnSite$IssueTemplateActions WHERE issueTemplateId = ? )",
							new String[] { issue.getIssueTemplateId() + "",
									issue.getIssueTemplateId() + "",
									issue.getIssueTemplateId() + "" });
			if (cursor.moveToFirst()) {
				Date date = getWorkingDayAfter(cursor.getInt(0),cursor.getString(1));
				Date issueDue = issue.getDueDate();
				if (issueDue == null || date.after(issueDue)) {
					issue.setDueDate(date);
				}
				cursor.close();
			}
		}
		cv.put("due", issue.getDue());
		return saveEntity("OnSite$Issues", "_id", issue.getId() + "", cv);
	}

	/*
	 * Inserts or updates a single comment.
	 * 
	 * Returns true if save was successful.
	 */
	public boolean saveComment(Comment comment) {
		ContentValues cv = new ContentValues();

		cv.put("_id", comment.getId());
		cv.put("comment", comment.getComment());
		cv.put("creator_id", comment.getCreatorId());
		cv.put("created", comment.getCreated());
		cv.put("issue_id", comment.getIssueId());
		cv.put("opCode", comment.getOpCode());

		return saveEntity("OnSite$Comments", "_id", comment.getId() + "", cv);
	}

	// Inserts the row, or updates it by idKey if the insert is ignored.
	private boolean saveEntity(String table, String idKey, String idValue,
			ContentValues cv) {
		boolean res = true;
		SQLiteDatabase db = SELF.getWritableDatabase();
		db.beginTransaction();

		long id = db.insertWithOnConflict(table, null, cv,
				SQLiteDatabase.CONFLICT_IGNORE);

		if (id == -1) {
			// The id key is removed from the caller's values before the update, so a failed insert
			// leaves those values changed.
			cv.remove(idKey);

			// update returns a row count, so no matched row counts as a failure.
			id = db.update(table, cv, idKey + " = ? ", new String[] { idValue }) > 0 ? 0 : -1;
		}

		if (id != -1) {
			res = true;
		} else {
			res = false;
		}
		if (res) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();

		return res;
	}

	/*
	 * Handles the bulk save response for issues. Successful new issues get
	 * their server id, which is also applied to their comments, actions and
	 * items; successful updates are marked as done; failed issues that must not
	 * be retried are deleted.
	 */
	public boolean saveIssueResponse(ObjectMapper objectMapper, JsonParser jp)
			throws Exception {
		boolean res = true;

		int n = 0;

		jp.nextToken();
		jp.nextToken();
		jp.nextToken();

		SQLiteDatabase db = SELF.getWritableDatabase();
		db.beginTransaction();
		try {

			ContentValues cv = new ContentValues();

			// n holds the rows of the response handled, changed those of all of them; the commit
			// below depends on whether any response changed a row.
			int changed = 0;
			while (jp.nextToken() == JsonToken.START_OBJECT) {
				cv.clear();
				n = 0;

				SaveResponse sr = objectMapper.readValue(jp, SaveResponse.class);

				// Example: yourId -3 and id 1024 turn issue -3 into 1024 with opCode 0. Comments,
				// actions and issue items that used -3 are then pointed at 1024, which lets
				// getAllEditedActions and getAllEditedComments upload them. A failed response
				// without dontRetry changes nothing, so the issue stays pending.
				if (sr.getSuccess()) {
					if (sr.getYourId() < 0)// YourId < 0 means it is an insert, so
											// this id is a new id.
					{
						cv.put("_id", sr.getId());
						cv.put("opCode", OP_CODE_NO_OP);// No more action to perform.

						n = db.update("OnSite$Issues", cv, "_id = ?",
								new String[] { sr.getYourId() + "" });

						// Children are moved only when exactly one issue row took the new id.
						if (n == 1) {
							/*
							 * On sucessful insert of the issue, update all the
							 * associated data with this new id as foreign key
							 */
							cv.clear();
							cv.put("issue_id", sr.getId());
							db.update("OnSite$Comments", cv, "issue_id = ?",
									new String[] { sr.getYourId() + "" });

							cv.clear();
							cv.put("issue_id", sr.getId());
							db.update("OnSite$Actions", cv, "issue_id = ?",
									new String[] { sr.getYourId() + "" });
						
							cv.clear();
							cv.put("issueId", sr.getId());
							db.update("OnSite$IssueItems", cv, "issueId = ?",
									new String[] { sr.getYourId() + "" });
						}
					}
					// Else it is an update, so don't need to update children.
					else {
						cv.put("opCode", OP_CODE_NO_OP);// No more action to perform.
						n = db.update("OnSite$Issues", cv, "_id = ?",
								new String[] { sr.getYourId() + "" });
					}
				} else if (sr.getDontRetry()) {
					n = db.delete("OnSite$Issues", "_id = ?",
							new String[] { sr.getYourId() + "" });
				}
				changed += n;
			}

			if (changed > 0)
				db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Always returns true; whether anything was committed is not reported.
		return res;
	}



    /**
     * Applies the server's save results to comments in one transaction. A new comment takes the
     * server id and clears its opCode; its attachments move to that id, and their files are copied
     * to names built from the new ids. An update only clears the opCode. A failure marked
     * dontRetry removes the comment together with its attachments and their location rows. Always
     * returns true.
     */
    public boolean saveCommentResponse(ObjectMapper mapper, JsonParser parser) throws Exception {
        // Skip the leading tokens up to the array of responses
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            int changed = 0;
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                values.clear();
                int effectedRows = 0;
                SaveResponse saveResponse = mapper.readValue(parser, SaveResponse.class);
                if (saveResponse.getSuccess()) {
                    if (saveResponse.getYourId() < 0) {
                        values.put("_id", saveResponse.getId());
                        values.put("opCode", OP_CODE_NO_OP);

                        effectedRows = db.update("OnSite$Comments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""});
                        if (effectedRows == 1) {
                            // We need to reload the comment
                            Comment comment = getComment(saveResponse.getId());

                            // Attachments still linked to the temporary comment id
                            List<CommentAttachment> attachments = getCommentAttachment("comment_id", saveResponse.getYourId());
                            for (CommentAttachment attachment : attachments) {
                                values.clear();
                                attachment.setCommentId(saveResponse.getId());
                                values.put("comment_id", saveResponse.getId());
                                if (db.update("OnSite$CommentAttachments", values, "_id = ?", new String[]{attachment.getId() + ""}) == 1) {
                                    // Renaming attachment with new Server IDs
                                    if (attachment.getLocalPath() != null) {
                                        File file = new File(attachment.getLocalPath());
                                        String before = file.getName();
                                        // The new file name is the issue id, attachment id and
                                        // original name joined by dots: issue 1024, attachment 55
                                        // and photo.jpg give 1024.55.photo.jpg in the same folder.
                                        // The file is copied only when that name differs from its
                                        // current one, and the stored path then follows the copy.
                                        String after = comment.getIssueId() + "." + attachment.getId() + "." + attachment.getFileName();
                                        if (!after.equals(before)) {
                                            File newFile = new File(file.getParentFile(), after);
                                            Util.copyFileTo(attachment.getLocalPath(), newFile.getAbsolutePath(), false);
                                            attachment.setLocalPath(newFile.getAbsolutePath());

                                            // Update the DB
                                            values.clear();
                                            values.put("localPath", attachment.getLocalPath());
                                            db.update("OnSite$CommentAttachmentLocation", values, "_id = ?", new String[]{attachment.getId() + ""});
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        values.put("opCode", OP_CODE_NO_OP);
                        effectedRows = db.update("OnSite$Comments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""});
                    }
                } else if (saveResponse.getDontRetry()) {
                    effectedRows = db.delete("OnSite$Comments", "_id = ?", new String[]{saveResponse.getYourId() + ""});
                    if (effectedRows == 1) {
                        // The attachments are read before the deletes, because their ids are
                        // needed afterwards to remove the matching location rows.
                        List<CommentAttachment> attachments = getCommentAttachment("comment_id", saveResponse.getYourId());
                        db.delete("OnSite$CommentAttachments", "comment_id = ?", new String[]{saveResponse.getYourId() + ""});
                        for (CommentAttachment attachment : attachments) {
                            db.delete("OnSite$CommentAttachmentLocation", "_id = ?", new String[]{attachment.getId() + ""});
                        }
                    }
                }
                changed += effectedRows;
            }

            // The transaction commits when any response changed a row; otherwise endTransaction
            // rolls back every change made in the loop.
            if (changed > 0) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Applies save results to actions. A success clears the opCode and, for a new action, swaps in
     * the server id; a dontRetry failure deletes the action. The transaction commits if any row
     * changed, and the method always returns true.
     */
    public boolean saveActionResponse(ObjectMapper mapper, JsonParser parser) throws Exception {
        // Skip the leading tokens up to the array of responses
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            int effectedRows = 0;
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                values.clear();
                SaveResponse saveResponse = mapper.readValue(parser, SaveResponse.class);
                if (saveResponse.getSuccess()) {
                    if (saveResponse.getYourId() < 0) {
                        values.put("_id", saveResponse.getId());
                    }
                    values.put("opCode", OP_CODE_NO_OP);
                    effectedRows += db.update("OnSite$Actions", values, "_id = ?", new String[]{saveResponse.getYourId() + ""});
                } else if (saveResponse.getDontRetry()) {
                    effectedRows += db.delete("OnSite$Actions", "_id = ?", new String[]{saveResponse.getYourId() + ""});
                }
            }

            if (effectedRows > 0) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Records a successful upload of one comment attachment. It swaps the temporary id for the
     * server id in the attachment row and in its location row, rewriting the paths from the
     * object. The transaction commits, and the method returns true, only when the location row is
     * found under the old id.
     */
    public boolean saveCommentAttachmentResponse(CommentAttachment attachment, SaveResponse saveResponse) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        boolean ok = false;
        if (saveResponse.getSuccess()) {
            ContentValues values = new ContentValues();
            values.put("_id", saveResponse.getId());
            values.put("opCode", OP_CODE_NO_OP);
            ok = db.update("OnSite$CommentAttachments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) != -1;
            if (ok) {
                // Updating the location
                values.clear();
                values.put("localPath", attachment.getLocalPath());
                values.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                values.put("_id", saveResponse.getId());
                ok = db.update("OnSite$CommentAttachmentLocation", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) > 0;
            }
        }

        if (ok) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        Util.copyDB();

        return ok;
    }

    /**
     * Same as for comment attachments, on the document attachment tables.
     */
    public boolean saveDocumentAttachmentResponse(DocumentAttachment attachment, SaveResponse saveResponse) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        boolean ok = false;
        if (saveResponse.getSuccess()) {
            ContentValues values = new ContentValues();
            values.put("_id", saveResponse.getId());
            values.put("opCode", OP_CODE_NO_OP);
            ok = db.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) != -1;
            if (ok) {
                // Updating the location
                values.clear();
                values.put("localPath", attachment.getLocalPath());
                values.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                values.put("_id", saveResponse.getId());
                ok = db.update("OnSite$DocumentAttachmentLocation", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) > 0;
            }
        }

        if (ok) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        Util.copyDB();

        return ok;
    }


    public List<CommentAttachment> getAttachmentsForUpload() {
        // Comment attachments with a pending opCode whose comment already has a server id. An
        // attachment on a local comment waits until saveCommentResponse moves it. The WHERE uses
        // aliases, which SQLite allows.
        String queryAll = "SELECT " +
                "CA._id as AttachmentID" +
                ", CA.comment_id as AttachmentCommentId" +
                ", CA.opCode as AttachmentOpCode" +
                ", CA.fileName as AttachmentFileName" +
                ", CA.fileSize as AttachmentFileSize" +
                ", CA.contentType as AttachmentContentType" +
                ", CA.gps as AttachmentGPS" +
                ", CA.mapUrl as AttachmentMapURL" +
                ", CAL.localPath as AttachmentLocalPath" +
                ", CAL.thumbnailLocalPath as AttachmentThumbnailLocalPath" +
                " FROM OnSite$CommentAttachments CA LEFT JOIN OnSite$CommentAttachmentLocation CAL on CAL._id = CA._id" +
                " WHERE AttachmentOpCode <> 0" +
                " AND AttachmentCommentId > 0";
        return getCommentAttachments(queryAll, null);
    }

    public List<CommentAttachment> getCommentAttachment(String field, int value) {
        // The field is pasted into the SQL, so it must name a column of this query such as
        // comment_id; the value is bound.
        String queryCommentAttachments = "SELECT " +
                "CA._id as AttachmentID" +
                ", CA.comment_id as AttachmentCommentId" +
                ", CA.opCode as AttachmentOpCode" +
                ", CA.fileName as AttachmentFileName" +
                ", CA.fileSize as AttachmentFileSize" +
                ", CA.contentType as AttachmentContentType" +
                ", CA.gps as AttachmentGPS" +
                ", CA.mapUrl as AttachmentMapURL" +
                ", CAL.localPath as AttachmentLocalPath" +
                ", CAL.thumbnailLocalPath as AttachmentThumbnailLocalPath" +
                " FROM OnSite$CommentAttachments CA" +
                " LEFT JOIN OnSite$CommentAttachmentLocation CAL on CAL._id = CA._id" +
                " WHERE " + field + " = ?";
        return getCommentAttachments(queryCommentAttachments, new String[]{value + ""});
    }

    public List<DocumentAttachment> getDocumentAttachmentsForUpload() {
        // Document attachments with any pending opCode, including the delete flag 4, whose
        // document already has a server id. The inner join leaves out attachments without a
        // location row.
        String queryAll = "SELECT " +
                "DA._id AS AttachmentID" +
                ", DA.contentType AS AttachmentContentType" +
                ", DA.document_id AS AttachmentDocumentID" +
                ", DA.fileName AS AttachmentFileName" +
                ", DA.fileSize AS AttachmentFileSize" +
                ", DA.opCode AS AttachmentOpCode" +
                ", DA.stepNo AS AttachmentStepNo" +
                ", DAL.localPath AS AttachmentLocalPath" +
                ", DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath" +
                ", DA.fileDescription AS AttachmentFileDescription" +
                " FROM OnSite$DocumentAttachments DA JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id" +
                " WHERE AttachmentOpCode <> 0" +
                " AND AttachmentDocumentID > 0";
        return getDocumentAttachments(queryAll, null);
    }

    public List<DocumentAttachment> getDocumentAttachment(String field, int value) {
        // The field is pasted into the SQL and may be a column or one of the aliases;
        // deleteDocumentAttachments passes AttachmentID, since SQLite accepts aliases in WHERE.
        String queryDocumentAttachments = "SELECT " +
                "DA._id AS AttachmentID" +
                ", DA.contentType AS AttachmentContentType" +
                ", DA.document_id AS AttachmentDocumentID" +
                ", DA.fileName AS AttachmentFileName" +
                ", DA.fileSize AS AttachmentFileSize" +
                ", DA.opCode AS AttachmentOpCode" +
                ", DA.stepNo AS AttachmentStepNo" +
                ", DAL.localPath AS AttachmentLocalPath" +
                ", DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath" +
                ", DA.fileDescription AS AttachmentFileDescription" +
                " FROM OnSite$DocumentAttachments DA JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id" +
                " WHERE " + field + " = ? ";
        return getDocumentAttachments(queryDocumentAttachments, new String[]{value + ""});
    }



    //
    // End Attachments
    //



    //
    // Start Documents
    //

    public Document getDocument(int documentId) {
        // Returns the joined document without its steps, or null when no row matches.
        Document document = null;
        Cursor cursor = getDocumentCursor(documentId);
        if (cursor.moveToFirst()) {
            document = new Document(cursor, true);
        }
        cursor.close();
        return document;
    }

    public Cursor getDocumentCursor(int documentId) {
        // Fetches the document row with its project, creator, status, template and the resource
        // that deleted it. The inner joins leave out a document whose project, creator, status or
        // template row is missing.
        String query = "SELECT " +
                "D._id as _id" +
                ", D._id as DocumentID" +
                ", D.name as DocumentName" +
                ", D.chainId as DocumentChainID" +
                ", D.version as DocumentVersion" +
                ", D.isDeleted as DocumentIsDeleted" +
                ", D.deleted as DocumentDeleted" +
                ", D.modified as DocumentModified" +
                ", D.opCode as DocumentOpCode" +
                ", D.due as DocumentDue" +
                ", D.isOnSite as DocumentIsOnSite" +
                ", D.autoNumber as DocumentAutoNumber" +
                ", D.canSignOff as DocumentCanSignOff" +
                ", P._id as ProjectID" +
                ", P.parentId as ProjectParentID" +
                ", P.name as ProjectName" +
                ", P.projId as ProjectProjID" +
                ", P.priority as ProjectPriority" +
                ", R1._id as CreatorID" +
                ", R1.email as CreatorEmail" +
                ", R1.mobile as CreatorMobile" +
                ", R1.name as CreatorName" +
                ", R1.organisation as CreatorOrganisation" +
                ", R1.phone as CreatorPhone" +
                ", ST._id as StatusID" +
                ", ST.name as StatusName" +
                ", ST._order as StatusOrder" +
                ", R2._id as DeletedID" +
                ", R2.email as DeletedEmail" +
                ", R2.mobile as DeletedMobile" +
                ", R2.name as DeletedName" +
                ", R2.organisation as DeletedOrganisation" +
                ", R2.phone as DeletedPhone" +
                ", T._id as TemplateID" +
                ", T.name as TemplateName" +
                ", T.description as TemplateDescription" +
                ", T.version as TemplateVersion" +
                ", T.isDisabled as TemplatedIsDisabled" +
                ", T.creatorCanSignoff as TemplateCreatorCanSignoff" +
                ", T.roleCanSignoff as TemplateRoleCanSignoff" +
                ", T.isOnSite as TemplateIsOnSite" +
                " FROM OnSite$Documents D" +
                " JOIN OnSite$Projects P ON D.project_id = P._id" +
                " JOIN OnSite$Resources R1 ON D.creator_id = R1._id" +
                " JOIN OnSite$DocumentStatus ST ON D.status_id = ST._id" +
                " JOIN OnSite$Templates T ON D.template_id = T._id" +
                " LEFT JOIN OnSite$Resources R2 ON D.deletedBy_id = R2._id" +
                " WHERE D._id = ?";

        return SELF.getReadableDatabase().rawQuery(query, new String[]{documentId + ""});
    }

    /**
     * Turns every row of the query into a CommentAttachment and closes the cursor; an empty list
     * when nothing matches. getDocumentAttachments below does the same for document attachments.
     */
    private List<CommentAttachment> getCommentAttachments(String query, String[] params) {
        List<CommentAttachment> attachments = new ArrayList<>();
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);

        if (cursor.moveToFirst()) {
            do {
                attachments.add(new CommentAttachment(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return attachments;

    }

    private List<DocumentAttachment> getDocumentAttachments(String query, String[] params) {
        List<DocumentAttachment> attachments = new ArrayList<>();
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);

        if (cursor.moveToFirst()) {
            do {
                attachments.add(new DocumentAttachment(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return attachments;

    }

    /**
     * Same columns as getCommentAttachment, returned as a cursor the caller must close.
     */
    public Cursor getAllAttachmentsForComment(int commentId) {
        String queryCommentAttachments = "SELECT " +
                "CA._id as AttachmentID" +
                ", CA.comment_id as AttachmentCommentId" +
                ", CA.opCode as AttachmentOpCode" +
                ", CA.fileName as AttachmentFileName" +
                ", CA.fileSize as AttachmentFileSize" +
                ", CA.contentType as AttachmentContentType" +
                ", CA.gps as AttachmentGPS" +
                ", CA.mapUrl as AttachmentMapURL" +
                ", CAL.localPath as AttachmentLocalPath" +
                ", CAL.thumbnailLocalPath as AttachmentThumbnailLocalPath" +
                " FROM OnSite$CommentAttachments CA" +
                " LEFT JOIN OnSite$CommentAttachmentLocation CAL on CAL._id = CA._id" +
                " WHERE comment_id = ?";
        return SELF.getReadableDatabase().rawQuery(queryCommentAttachments, new String[]{commentId + ""});
    }

    /**
     * Removes the attachment row, its location row and both files at once, whatever the
     * attachment's id; document attachments, by contrast, are only flagged once uploaded. The
     * files are deleted before the commit, and nothing is touched when no attachment row matched.
     */
    public boolean deleteAttachment(CommentAttachment attachment) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        int effected = db.delete("OnSite$CommentAttachments", String.format("_id = %s", attachment.getId() + ""), null);
        if (effected > 0) {
            // The attachment row is already gone, so the location is matched by its id directly
            db.delete("OnSite$CommentAttachmentLocation", String.format("_id = %s", attachment.getId() + ""), null);

            if (attachment.getLocalPath() != null) {
                File file = new File(attachment.getLocalPath());
                file.delete();
            }

            if (attachment.getThumbnailLocalPath() != null) {
                File file = new File(attachment.getThumbnailLocalPath());
                file.delete();
            }

            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return effected > 0;
    }

    //
    // End Documents
    //



    //
    // Start HtmlDocuments
    //

    public HtmlDocument getHtmlDocument(int documentId) {
        // Returns the stored HTML row for a document, or null when none exists. Content and date
        // may be null until saveHtmlDocuments fills them.
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT _id, htmlContent, modifiedDate FROM %s WHERE _id = ?", "OnSite$HtmlDocuments"), new String[]{documentId + ""});
        HtmlDocument d = null;
        if (cursor.moveToFirst()) {
            d = new HtmlDocument(cursor);
        }
        cursor.close();

        return d;
    }

    /**
     * Fills HTML content for documents that already have an HTML row, which saveDocuments creates;
     * a document without one is not inserted. Setting modifiedDate to the document's own modified
     * time keeps the document out of getAllHtmlDocumentIdsForDownload until the document changes.
     * One compiled statement is rebound for each object, and the transaction commits if any row
     * changed.
     */
    public void saveHtmlDocuments(ObjectMapper mapper, JsonParser parser) throws Exception {
        // Skip the leading tokens up to the array of documents
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        int effectedRows = 0;
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        try {

            String query = String.format("UPDATE %s SET htmlContent = ?, modifiedDate = (SELECT modified FROM %s WHERE _id = ?) WHERE _id = ?", "OnSite$HtmlDocuments", "OnSite$Documents");
            SQLiteStatement update = db.compileStatement(query);

            ContentValues values = new ContentValues();
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                HtmlDocument document = mapper.readValue(parser, HtmlDocument.class);
                update.bindString(1, document.getHtmlContent());
                update.bindLong(2, document.getId());
                update.bindLong(3, document.getId());
                effectedRows += update.executeUpdateDelete();
                update.clearBindings();
            }

            if (effectedRows > 0) {
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
        }

        Util.copyDB();
    }

    //
    // End HtmlDocuments
    //


    //
    // Start TemplateSteps
    //

    public Cursor getTemplateStepsCursor(int templateId) {
        // Steps of one template in step order; the caller closes the cursor.
        String query = "SELECT " +
                "TS._id AS _id" +
                ", TS.name AS TSName" +
                ", TS.description AS TSDescription" +
                ", TS.inputType AS TSInputType" +
                ", TS.template_id AS TSTemplateID" +
                ", TS.stringContent AS TSStringContent" +
                ", TS.stepNo AS TSStepNo" +
                ", TS.hideStep AS TSHideStep" +
                ", TS.pageOrientation AS TSPageOrientation" +
                ", TS.pageBreak AS TSPageBreak" +
                ", TS.headingStyle AS TSHeadingStyle" +
                ", TS.checkList_id AS TSCheckListID" +
                ", TS.checkListColumns AS TSCheckListColumns" +
                ", TS.checkListComments AS TSCheckListComments" +
                ", TS.dropDownList_id AS TSDropDownListID" +
                ", TS.escalationId AS TSEscalationID" +
                ", TS.categoryId as TSCategoryID" +
                " FROM OnSite$TemplateSteps TS" +
                " WHERE TS.template_id = ?" +
                " ORDER BY TS.stepNo";

        SQLiteDatabase db = SELF.getReadableDatabase();

        return db.rawQuery(query, new String[] {templateId + ""});
    }

    /**
     * Builds one TemplateStep per stored step, in step order. Each step's input type is checked
     * against the drop-down and checklist types before the step is added to the list.
     */
    public List<TemplateStep> getTemplateSteps(int templateId) {

        List<TemplateStep> steps = new ArrayList<TemplateStep>();
        Cursor cursor = getTemplateStepsCursor(templateId);
        if (cursor.moveToFirst()) {
            do {
                TemplateStep step = new TemplateStep(cursor);

                String inputType = step.getInputType();
                if (inputType.equals(InputTypes.CUSTOM_DROPDOWN)) {
                    step.setDropDownList(getDropDownListItems(step.getDropDownListId()));
                }
                else if (inputType.equals(InputTypes.CUSTOM_CHECKLIST)) {
                    step.setCheckList(getCheckListItems(step.getCheckListId()));
                }

                steps.add(step);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return steps;
    }

    /**
     * Loads one step by template and step number, or returns null. A non-zero drop-down list id
     * loads that list whatever the step's input type.
     */
    public TemplateStep getTemplateStep(int templateId, int stepNo) {

        TemplateStep step = null;

        String query = "SELECT " +
                "TS._id AS _id" +
                ", TS.name AS TSName" +
                ", TS.description AS TSDescription" +
                ", TS.inputType AS TSInputType" +
                ", TS.template_id AS TSTemplateID" +
                ", TS.stringContent AS TSStringContent" +
                ", TS.stepNo AS TSStepNo" +
                ", TS.hideStep AS TSHideStep" +
                ", TS.pageOrientation AS TSPageOrientation" +
                ", TS.pageBreak AS TSPageBreak" +
                ", TS.headingStyle AS TSHeadingStyle" +
                ", TS.checkList_id AS TSCheckListID" +
                ", TS.checkListColumns AS TSCheckListColumns" +
                ", TS.checkListComments AS TSCheckListComments" +
                ", TS.dropDownList_id AS TSDropDownListID" +
                ", TS.escalationId AS TSEscalationID" +
                ", TS.categoryId as TSCategoryID" +
                " FROM OnSite$TemplateSteps TS" +
                " WHERE TS.template_id = ? AND TS.stepNo = ?";

        SQLiteDatabase db = SELF.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[] {templateId + "", stepNo + ""});
        if (c.moveToFirst()) {
            step = new TemplateStep(c);
            if (step.getDropDownListId() != 0) {
                step.setDropDownList(getDropDownListItems(step.getDropDownListId()));
            }
        }
        c.close();

        return step;
    }

    //
    // End TemplateSteps
    //


    //
    // Start DocumentSteps
    //

    public  Cursor getDocumentStepCursor(int documentId, int stepNo) {
        // The cursor comes back on its first row, if there is one; the caller closes it.
        String query = "SELECT _id, document_id, stringContent, stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak FROM OnSite$DocumentSteps WHERE document_id = ? AND stepNo = ?";
        SQLiteDatabase db = SELF.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{documentId + "", stepNo + ""});
        cursor.moveToFirst();

        return cursor;
    }

    public DocumentStep getDocumentStep(int documentId, int stepNo) {
        DocumentStep step = null;
        Cursor cursor = getDocumentStepCursor(documentId, stepNo);
        if (cursor.moveToFirst()) {
            step = new DocumentStep(cursor);
        }
        cursor.close();
        return step;
    }



    //
    // End DocumentSteps
    //




    public boolean saveDocumentStep(DocumentStep documentStep) {

        // Saves the editable fields of an existing step, found by document id and step number. It
        // never inserts, and succeeds only when exactly one row changed.
        SQLiteDatabase dB = SELF.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int rows;
        dB.beginTransaction();
        contentValues.put("hideStep", documentStep.getHideStep());
        contentValues.put("pageBreak", documentStep.getPageBreak());
        contentValues.put("pageOrientation", documentStep.getPageOrientation());
        contentValues.put("stepTitle", documentStep.getStepTitle());
        contentValues.put("stringContent", documentStep.getStringContent());
        rows = dB.update(
                "OnSite$DocumentSteps",
                contentValues,
                "document_id = ? AND stepNo = ? ",
                new String[]{documentStep.getDocumentId() + "", documentStep.getStepNo() + ""});
        if (rows == 1) dB.setTransactionSuccessful();
        dB.endTransaction();

        return rows == 1;
    }

    /**
     * Updates the document by id and, when no row exists, creates it through createDocument. Both
     * happen in this one transaction, so a new document and the rows copied from its template are
     * committed or discarded together. The conflict value 4 is SQLiteDatabase.CONFLICT_IGNORE.
     */
    public boolean saveDocument(Document document) {
        SQLiteDatabase dB = SELF.getWritableDatabase();
        boolean result;
        ContentValues values = new ContentValues();
        dB.beginTransaction();
        try {
            values.put("name", document.getName());
            values.put("autoNumber", document.getAutoNumber());
            values.put("template_id", document.getTemplateId());
            values.put("project_id", document.getProjectId());
            values.put("creator_id", document.getCreatorId());
            values.put("status_id", document.getStatusId());
            values.put("chainId", document.getChainId());
            values.put("version", document.getVersion());
            values.put("isOnSite", document.isOnSite());
            values.put("isDeleted", document.isDeleted());
            values.put("deletedBy_id", document.getDeletedById());
            values.put("deleted", document.getDeleted());
            values.put("modified", document.getModified());
            values.put("due", document.getDue());
            values.put("opCode", document.getOpCode());

            int rows;
            if ((rows = dB.updateWithOnConflict("OnSite$Documents",
                    values,
                    "_id = ? ",
                    new String[]{document.getId() + ""},
                    4)) == 1) {
                result = true;
            } else if (rows == 0) {
                result = createDocument(document, values);
            } else {
                result = false;
            }

            if (result) dB.setTransactionSuccessful();
        } finally {
            dB.endTransaction();
        }


        return result;
    }

    /**
     * Inserts the document with its id, then copies the template's structure into it. It adds one
     * step per template step, titled with the template step's name and with a null default text
     * turned into an empty string. It also adds checklist selections from each checklist's default
     * items and an issue item for each issue-selector step. It runs inside the caller's
     * transaction and opens none of its own.
     */
    private boolean createDocument(Document doc, ContentValues values) {
        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        values.put("_id", doc.getId());

        if (dB.insertWithOnConflict("OnSite$Documents", null, values, 4) != -1) {

            // Copy the template's steps, checklist items and issue selectors into the new document
            dB.execSQL(String.format(
                            "INSERT INTO OnSite$DocumentSteps (document_id, stringContent, stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak)  SELECT %s AS document_id, IFNULL (stringContent, '') as stringContent, name AS stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak  FROM OnSite$TemplateSteps  WHERE template_id = %s  ORDER BY stepNo",
                            doc.getId(),
                            doc.getTemplateId())
            );

            // LEFT JOIN keeps checklist steps that have no items, and their item columns come back
            // null; such a step adds no row. IFNULL makes comment an empty string, so binding 7
            // always receives a string.
            Cursor cursor = dB.rawQuery(
                    "SELECT TS.stepNo, CLI._id AS itemId, CLI.name, CLI._order, CLI.isChecked, IFNULL (CLI.comment, '') AS comment FROM OnSite$TemplateSteps TS LEFT JOIN OnSite$CheckListItems CLI on CLI.checkList_id = TS.checkList_id WHERE TS.template_id = ? AND TS.inputType = 'customChecklist'",
                    new String[]{doc.getTemplateId() + ""}
            );

            if (cursor.moveToFirst()) {

                SQLiteStatement prepare = dB.compileStatement(
                        "INSERT INTO OnSite$SelectedCheckListItems (documentId, stepNo, itemId, name, _order, isChecked, comment) VALUES (?, ?, ?, ?, ?, ?, ?)"
                );
                do {
                    // continue in a do-while jumps to the loop condition, so moveToNext still runs
                    // and the row with no item is skipped.
                    if (cursor.isNull(1)) continue;
                    prepare.clearBindings();
                    prepare.bindLong(1, doc.getId());
                    prepare.bindLong(2, cursor.getLong(0)); // STEP_NO
                    prepare.bindLong(3, cursor.getLong(1)); // ITEM_ID
                    prepare.bindString(4, cursor.getString(2)); // ITEM_NAME
                    prepare.bindLong(5, cursor.getLong(3)); // ORDER
                    prepare.bindLong(6, cursor.getLong(4)); // IS_CHECKED
                    prepare.bindString(7, cursor.getString(5)); // ITEM_COMMENT
                    prepare.executeInsert();
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = dB.rawQuery(
                    "SELECT stepNo, categoryId, escalationId FROM OnSite$TemplateSteps WHERE template_id = ? AND inputType = 'issueSelector'",
                    new String[]{doc.getTemplateId() + ""});

            // Each issue-selector step gets a row with issueId 0 and the template's category and
            // escalation ids. saveIssueItem later updates that row by document and step.
            if (cursor.moveToFirst()) {
                SQLiteStatement statement = dB.compileStatement(
                        "INSERT INTO OnSite$IssueItems (documentId, stepNo, issueId, category_id, escalation_id) VALUES (?, ?, 0, ?, ?)"
                );

                do {
                    statement.clearBindings();
                    statement.bindLong(1, doc.getId());
                    statement.bindLong(2, cursor.getLong(0));
                    statement.bindLong(3, cursor.getLong(1));
                    statement.bindLong(4, cursor.getLong(2));
                    statement.executeInsert();
                } while (cursor.moveToNext());
            }
            cursor.close();

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public SelectedDropDownListItem getSelectedDropDownListItem(int documentId, int stepNo) {
        SelectedDropDownListItem selected = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT * FROM OnSite$SelectedDropDownListItems WHERE documentId = ? AND stepNo = ?",
                new String[]{documentId + "", stepNo + ""}
        );

        if (cur.moveToFirst()) {
            selected = new SelectedDropDownListItem(cur);
        }
        cur.close();

        return selected;
    }

    /**
     * Loads a list with its items in order, or null when the list has no items, because of the
     * inner join. SQLite matches table names without regard to case, so OnSite$DropdownItems names
     * the same table that saveDropDownList fills.
     */
    public DropDownList getDropDownListItems(int dropDownListId) {
        DropDownList list = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT " +
                        "List._id AS _id, List._id AS ListID, List.name AS ListName, " +
                        "Items._id AS ItemID, Items._order AS ItemOrder, Items.name AS ItemName " +
                        "FROM OnSite$DropDownLists List " +
                        "JOIN OnSite$DropdownItems Items ON Items.dropDownList_id = List._id " +
                        "WHERE List._id = ? " +
                        "ORDER BY Items._order",
                new String[]{dropDownListId + ""}
        );

        if (cur.moveToFirst()) {
            list = new DropDownList(cur);
        }
        cur.close();

        return list;
    }

    /**
     * Stores the single drop-down choice of a step: it updates the row for that document and step,
     * or inserts one when none exists. Returns true when exactly one row was written.
     */
    public boolean saveSelectedDropDownListItem(SelectedDropDownListItem item) {

        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();
        long rows;

        dB.beginTransaction();
        values.put("name", item.getName());
        values.put("documentId", item.getDocumentId());
        values.put("itemId", item.getItemId());
        values.put("_order", item.getOrder());
        values.put("stepNo", item.getStepNo());

        if ((rows = dB.updateWithOnConflict(
                "OnSite$SelectedDropDownListItems",
                values,
                "documentId = ? AND stepNo = ? ",
                new String[]{item.getDocumentId() + "", item.getStepNo() + ""},
                4)) == 0) {

            values.remove("_id");
            rows = dB.insert("OnSite$SelectedDropDownListItems", null, values) == -1 ? -1 : 1;
        }

        if (rows > -1) dB.setTransactionSuccessful();
        dB.endTransaction();

        result = rows == 1;

        return result;
    }

    /**
     * Loads a checklist with its items and their default state, or null when the checklist has no
     * items.
     */
    public CheckList getCheckListItems(int checkListId) {
        CheckList list = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT " +
                        "List._id AS _id, List._id AS ListID, List.name AS ListName, " +
                        "Items._id AS ItemID, Items._order AS ItemOrder, Items.name AS ItemName, " +
                        "Items.comment AS ItemComment, Items.isChecked AS ItemIsChecked " +
                        "FROM OnSite$CheckLists List " +
                        "JOIN OnSite$CheckListItems Items ON Items.checkList_id = List._id " +
                        "WHERE List._id = ? " +
                        "ORDER BY Items._order",
                new String[]{checkListId + ""}
        );

        if (cur.moveToFirst()) {
            list = new CheckList(cur);
        }
        cur.close();

        return list;
    }

    /**
     * Returns the issue item of one step, or null.
     */
    public IssueItem getIssueItem(int documentId, int stepNo) {
        IssueItem item = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT * " +
                        "FROM OnSite$IssueItems " +
                        "WHERE documentId = ? " + "AND stepNo = ?",
                new String[]{documentId + "", stepNo + ""}
        );

        if (cur.moveToFirst()) {
            item = new IssueItem(cur);
        }
        cur.close();

        return item;
    }

    /**
     * Updates each selected checklist item by its row id; the step number is not changed. The
     * transaction commits only when the total of rows updated equals the number of items. With
     * three items all found it commits; with one missing the count is two, and everything rolls
     * back and returns false. An empty array yields true.
     */
    public boolean saveSelectedCheckListItem(SparseArray<SelectedCheckListItem> list) {
        boolean result;
        int rows = 0;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();
        ContentValues values = new ContentValues();
        int size = list.size();
        SelectedCheckListItem current;

        for (int i = 0; i < size; i++) {
            current = list.get(list.keyAt(i));
            values.clear();
            values.put("name", current.getName());
            values.put("documentId", current.getDocumentId());
            values.put("itemId", current.getItemId());
            values.put("_order", current.getOrder());
            values.put("isChecked", current.getIsChecked());
            values.put("comment", current.getComment());
            rows += dB.update("OnSite$SelectedCheckListItems", values, "_id = ? ",
                    new String[]{current.getId() + ""});
        }

        if (rows == size) dB.setTransactionSuccessful();
        dB.endTransaction();

        result = rows == size;
        return result;
    }

    /**
     * Resource ids chosen for one staff-selector step, as a set.
     */
    public Set<Integer> getSelectedTeamResourceItems(int documentId, int stepNo) {
        Set<Integer> items = new HashSet<>();
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT * FROM OnSite$SelectedTeamResourceItems WHERE document_id = ? AND stepNo = ?",
                new String[]{documentId + "", stepNo + ""}
        );

        if (cur.moveToFirst()) {
            do {
                items.add(cur.getInt(cur.getColumnIndex("resource_id")));
            } while (cur.moveToNext());
        }
        cur.close();

        return items;
    }

    /**
     * Applies a map of resource id to selected state for one step: a true entry keeps or creates
     * the row, and a false entry deletes it. Example: {10 true, 11 false}, with 11 stored before,
     * leaves only 10, counts two of two and commits. Updating an existing row for a true entry
     * rewrites the same values and counts as written.
     */
    public boolean saveSelectedTeamResourceItems(int documentId, int stepNo, SparseBooleanArray list) {
        boolean result;
        int rows = 0;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();
        ContentValues values = new ContentValues();
        int size = list.size();
        long result_long;

        for (int i = 0; i < size; i++) {
            int key = list.keyAt(i);
            boolean current = list.get(key);
            values.clear();

            if (current) {
                values.put("document_id", documentId);
                values.put("stepNo", stepNo);
                values.put("resource_id", key);
                result_long = dB.updateWithOnConflict(
                        "OnSite$SelectedTeamResourceItems",
                        values,
                        "document_id = ? AND stepNo = ? AND resource_id = ?",
                        new String[]{documentId + "", stepNo + "", key + ""},
                        SQLiteDatabase.CONFLICT_IGNORE);
                if (result_long == 0) {
                    result_long = dB.insertWithOnConflict("OnSite$SelectedTeamResourceItems", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (result_long != -1) rows++;
            } else {
                // A false entry with no matching row deletes nothing and still counts, since the
                // resource is then unselected as asked.
                if (dB.delete("OnSite$SelectedTeamResourceItems",
                        "document_id = ? AND stepNo = ? AND resource_id = ?",
                        new String[]{documentId + "", stepNo + "", key + ""}) >= 0) rows++;
            }
        }

        if (rows == size) dB.setTransactionSuccessful();
        dB.endTransaction();

        result = rows == size;
        return result;
    }

    /**
     * Upserts the issue item of a step, keyed by document and step. The insert result is a row id,
     * so any value other than -1 counts as success.
     */
    public boolean saveIssueItem(IssueItem item) {
        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();
        ContentValues values = new ContentValues();
        long rows;

        values.put("documentId", item.getDocumentId());
        values.put("stepNo", item.getStepNo());
        values.put("category_id", item.getCategoryId());
        values.put("escalation_id", item.getEscalationId());
        values.put("issueId", item.getIssueId());

        if ((rows = dB.updateWithOnConflict(
                "OnSite$IssueItems",
                values,
                "documentId = ? AND stepNo = ? ",
                new String[]{item.getDocumentId() + "", item.getStepNo() + ""},
                SQLiteDatabase.CONFLICT_IGNORE)) == 0) {

            rows = dB.insertWithOnConflict("OnSite$IssueItems", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        if (rows != -1) {
            result = true;
            dB.setTransactionSuccessful();
        } else result = false;

        dB.endTransaction();

        return result;
    }

    /**
     * Upserts the attachment and, if that succeeded, its location. Each is an insert that ignores
     * conflicts (4 is CONFLICT_IGNORE) followed by an update by id. Both must succeed for the
     * commit and a true result.
     */
    public boolean saveDocumentAttachment(DocumentAttachment a) {
        SQLiteDatabase dB = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean result;
        values.put("_id", a.getId());
        values.put("fileName", a.getFileName());
        values.put("fileSize", a.getFileSize());
        values.put("contentType", a.getContentType());
        values.put("document_id", a.getDocumentId());
        values.put("stepNo", a.getStepNo());
        values.put("opCode", a.getOpCode());
        values.put("fileDescription", a.getFileDescription());

        dB.beginTransaction();


        if (dB.insertWithOnConflict("OnSite$DocumentAttachments", null, values, 4) == -1) {
            values.remove("_id");
            result = dB.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{a.getId() + ""}) > 0;
        } else result = true;


        if (result) {
            values.clear();
            values.put("localPath", a.getLocalPath());
            values.put("thumbnailLocalPath", a.getThumbnailLocalPath());
            values.put("_id", a.getId());

            if (dB.insertWithOnConflict("OnSite$DocumentAttachmentLocation", null, values, 4) == -1) {
                values.remove("_id");
                result = dB.update("OnSite$DocumentAttachmentLocation", values, "_id = ?", new String[]{a.getId() + ""}) > 0;
            }
        }


        if (result) dB.setTransactionSuccessful();
        dB.endTransaction();

        Util.copyDB();

        return result;
    }

    /**
     * A negative id means the attachment was never uploaded, so its rows and files are removed at
     * once. A positive id is flagged with opCode 4; getAllDeletedDocumentAttachments reports it,
     * and deleteDocumentAttachments removes it once the server confirms.
     */
    public boolean deleteAttachment(DocumentAttachment a) {
        int rows;
        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();

        if (a.getId() < 0) {
            rows = dB.delete("OnSite$DocumentAttachments", "_id = ?", new String[]{a.getId() + ""});
            if (rows > 0) {
                result = true;
                dB.delete("OnSite$DocumentAttachmentLocation", "_id = ?", new String[]{a.getId() + ""});
                if (a.getLocalPath() != null) new File(a.getLocalPath()).delete();
                if (a.getThumbnailLocalPath() != null) new File(a.getThumbnailLocalPath()).delete();
                dB.setTransactionSuccessful();
            } else {
                result = false;
            }
        } else {
            // Attachments already on the server are only flagged for deletion
            ContentValues values = new ContentValues();
            values.put("opCode", OP_CODE_DELETE);
            rows = dB.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{a.getId() + ""});
            if (rows > 0) {
                result = true;
                dB.setTransactionSuccessful();
            } else {
                result = false;
            }
        }

        dB.endTransaction();

        return result;
    }

    /**
     * Loads a document and every step, then the per-step data that matches each step's input type:
     * checklist selections, the drop-down choice, the issue item, or the selected team resources.
     * Other steps keep only their own row. Returns null when the document is not found.
     */
    public Document getCompleteDocument(int documentId) {
        Document doc = null;
        Cursor documentCursor = getDocumentCursor(documentId);

        if (documentCursor.moveToFirst()) {
            doc = new Document(documentCursor, false);
        }
        documentCursor.close();

        if (doc != null) {
            List<DocumentStep> steps = getAllDocumentSteps(documentId);
            doc.setDocumentSteps(steps);

            for (DocumentStep step : steps) {
                final String inputType = step.getInputType();
                if (InputTypes.CUSTOM_CHECKLIST.getInputType().equals(inputType)) {
                    step.setSelectedCheckListItem(getSelectedCheckListItems(documentId, step.getStepNo()));
                } else if (InputTypes.CUSTOM_DROPDOWN.getInputType().equals(inputType)) {
                    step.setSelectedDropDownListItem(getSelectedDropDownListItem(documentId, step.getStepNo()));
                } else if (InputTypes.ISSUE_SELECTOR.getInputType().equals(inputType)) {
                    step.setIssueItem(getIssueItem(documentId, step.getStepNo()));
                } else if (InputTypes.STAFF_SELECTOR.getInputType().equals(inputType)) {
                    Set<Integer> selectedTeamResourceItems = getSelectedTeamResourceItems(documentId, step.getStepNo());
                    // Copies the set into an int array in the set's iteration order.
                    int[] ids = new int[selectedTeamResourceItems.size()];
                    int i = 0;
                    for (Integer id : selectedTeamResourceItems) {
                        ids[i++] = id;
                    }
                    step.setTeamSelectorResourceIds(ids);
                }
            }
        }

        return doc;
    }

    private List<SelectedCheckListItem> getSelectedCheckListItems(int documentId, int stepNo) {

        List<SelectedCheckListItem> items = new ArrayList<>();
        Cursor cursor = getSelectedCheckListItemsCursor(documentId, stepNo);

        if (cursor.moveToFirst()) {

            do {
                items.add(new SelectedCheckListItem(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    private List<DocumentStep> getAllDocumentSteps(int documentId) {

        List<DocumentStep> steps = new ArrayList<>();
        Cursor cursor = SELF.getReadableDatabase().rawQuery(
                "SELECT * FROM OnSite$DocumentSteps WHERE document_id = ? ORDER BY stepNo",
                new String[]{documentId + ""});
        if (cursor.moveToFirst()) {
            do {
                steps.add(new DocumentStep(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return steps;
    }



    /**
     * Applies save results to documents. When the server id differs from the local one, the
     * document takes the server id, version and chain, and its steps, selections, issue items,
     * team choices, signatures and attachments move to the new id. Otherwise only version, chain
     * and opCode change. Returns true when any row changed.
     */
    public boolean saveDocumentResponse(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        // Rows changed by all responses; the transaction commits when any response changed one.
        int changed = 0;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            while (jp.nextToken() == JsonToken.START_OBJECT) {
                int count = 0;
                values.clear();
                DocumentSaveResponse documentSaveResponse = mapper.readValue(jp, DocumentSaveResponse.class);

                if(documentSaveResponse.getSuccess()) {
                    if(documentSaveResponse.getId() != documentSaveResponse.getYourId()) {
                        values.put("_id", documentSaveResponse.getId());
                        values.put("version", documentSaveResponse.getVersion());
                        values.put("chainId", documentSaveResponse.getChainId());
                        values.put("opCode", OP_CODE_NO_OP);

                        count = db.update("OnSite$Documents", values, "_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        if(count == 1) {
                            values.clear();
                            values.put("document_id", documentSaveResponse.getId());
                            db.update("OnSite$DocumentSteps", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                            values.clear();
                            values.put("documentId", documentSaveResponse.getId());
                            db.update("OnSite$SelectedCheckListItems", values, "documentId = ?", new String[]{documentSaveResponse.getYourId() + ""});

                            values.clear();
                            values.put("documentId", documentSaveResponse.getId());
                            db.update("OnSite$SelectedDropDownListItems", values, "documentId = ?", new String[]{documentSaveResponse.getYourId() + ""});

                            values.clear();
                            values.put("documentId", documentSaveResponse.getId());
                            db.update("OnSite$IssueItems", values, "documentId = ?", new String[]{documentSaveResponse.getYourId() + ""});

                            values.clear();
                            values.put("document_id", documentSaveResponse.getId());
                            db.update("OnSite$SelectedTeamResourceItems", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                            // values still holds document_id from the team update above, the same
                            // column name that signatures use, so it is reused here.
                            db.update("OnSite$DocumentSignatures", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                            // re-point each attachment and copy its file to a name based on the new document id
                            List<DocumentAttachment> attachmentList = getDocumentAttachment("document_id", documentSaveResponse.getYourId());
                            for(DocumentAttachment attachment:attachmentList) {
                                values.clear();
                                values.put("document_id", documentSaveResponse.getId());
                                int cnt = db.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{attachment.getId() + ""});
                                if(cnt == 1 ) {
                                        if(attachment.getLocalPath()!=null) {
                                                File sourceFile = new File(attachment.getLocalPath());
                                                String sourceFileName = sourceFile.getName();
                                                // The new name is the document id, step number and
                                                // file name joined by dots: document 880, step 3 and
                                                // plan.pdf give 880.3.plan.pdf in the same folder.
                                                String newFileName = documentSaveResponse.getId() + "." + attachment.getStepNo() + "." + attachment.getFileName();
                                                if (!newFileName.equals(sourceFileName)) {
                                                    File targetFile = new File(sourceFile.getParentFile(), newFileName);
                                                    Util.copyFileTo(attachment.getLocalPath(), targetFile.getAbsolutePath(), false);
                                                    attachment.setLocalPath(targetFile.getAbsolutePath());
                                                    values.clear();
                                                    values.put("localPath", attachment.getLocalPath());
                                                    db.update("OnSite$DocumentAttachmentLocation", values, "_id = ?", new String[]{attachment.getId() + ""});
                                                }
                                        }
                                }
                            }

                            // The list above comes from an inner join with the location table;
                            // this update also moves attachments it left out, such as ones without
                            // a location row.
                            values.clear();
                            values.put("document_id", documentSaveResponse.getId());
                            db.update("OnSite$DocumentAttachments", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        }

                    }else {
                        values.put("version", documentSaveResponse.getVersion());
                        values.put("chainId", documentSaveResponse.getChainId());
                        values.put("opCode", OP_CODE_NO_OP);
                        count = db.update("OnSite$Documents", values, "_id = ?", new String[]{documentSaveResponse.getId() + ""});
                    }
                }
                changed += count;
            }

            if(changed > 0)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        Util.copyDB();
        return changed>0?true:false;
    }

    /**
     * Stores one signature row per role the signer holds on the document's project team, naming
     * that role. If the signer holds no role, it stores one row with the signature's own role.
     * Example: a resource who is both Engineer and Inspector on the project gets two rows. On a
     * fresh cursor, moveToNext moves to the first row, as moveToFirst would.
     */
    public boolean saveDocumentSignature(DocumentSignature signature) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();

        Cursor cursor = db.rawQuery(String.format("SELECT R.name FROM OnSite$Teams T " +
                "JOIN OnSite$Roles R ON R._id = T.role_id " +
                "WHERE T.resource_id = ? " +
                "AND T.project_id = (SELECT D.project_id FROM OnSite$Documents D WHERE D._id = %s)", signature.getDocumentId()), new String[]{signature.getResourceId()+""});

        long count = 0;
        db.beginTransaction();
        if(cursor.moveToNext()) {
            do {
                values.clear();
                values.put("date", signature.getDate());
                values.put("document_id", signature.getDocumentId());
                values.put("role", cursor.getString(0));
                values.put("resource_id", signature.getResourceId());
                values.put("opCode", signature.getOpCode());
                if (db.insert("OnSite$DocumentSignatures", null, values) > 0) count++;
            }while (cursor.moveToNext());

            cursor.close();
        }else {
            values.put("date", signature.getDate());
            values.put("document_id", signature.getDocumentId());
            values.put("role", signature.getRole());
            values.put("resource_id", signature.getResourceId());
            values.put("opCode", signature.getOpCode());
            count = db.insert("OnSite$DocumentSignatures", null, values);
        }

        if(count > 0)
            db.setTransactionSuccessful();

        db.endTransaction();
        return count>0?true:false;
    }

    /**
     * Applies sign-off results. For each success, it clears the opCode of that signer's signatures
     * on the document and sets the document's status from the response. The transaction commits
     * when at least one document's status was set, and the method always returns true.
     */
    public boolean saveDocumentSignoffResponse(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            boolean success = false;
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();
                DocumentSignoffSaveResponse response = mapper.readValue(jp, DocumentSignoffSaveResponse.class);

                if(response.getSuccess()) {
                        values.put("opCode", OP_CODE_NO_OP);
                        int rowsAffected = db.update("OnSite$DocumentSignatures", values, "document_id = ? AND resource_id = ?", new String[]{response.getId()+"", response.getStaffId()+""});

                        if(rowsAffected > 0) {

                            // Only the status: the document keeps its opCode, so its own edits still go up.
                            values.clear();
                            values.put("status_id", response.getStatusId());
                            rowsAffected = db.update("OnSite$Documents", values, "_id = ?", new String[]{response.getId() + ""});

                            if(rowsAffected > 0) {
                                success = true;
                            }
                        }
                }
            }

            if(success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Completes deletions the server confirmed. For each success, it removes the attachment row,
     * then its location row; only when the location row was removed does it also delete the local
     * file and thumbnail. The attachment is read first, through the AttachmentID alias, because
     * its paths are needed after the rows are gone. Commits when any attachment row was removed;
     * always returns true.
     */
    public boolean deleteDocumentAttachments(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            boolean success = false;
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                values.clear();

                SaveResponse response = mapper.readValue(jp, SaveResponse.class);

                if(response.getSuccess()) {

                    List<DocumentAttachment> attachments = getDocumentAttachment("AttachmentID", response.getId());
                    DocumentAttachment attachment = attachments.get(0);
                    int rowsAffected = db.delete("OnSite$DocumentAttachments", "_id = ?", new String[]{response.getId()+""});

                    if(rowsAffected > 0) {
                        rowsAffected = db.delete("OnSite$DocumentAttachmentLocation", "_id = ?", new String[]{response.getId() + ""});

                        if(rowsAffected > 0) {
                            String file = attachment.getLocalPath();
                            if(file!=null) {
                                File f = new File(file);
                                f.delete();
                            }

                            file = attachment.getThumbnailLocalPath();
                            if(file!=null) {
                                File f = new File(file);
                                f.delete();
                            }
                        }

                        success = true;
                    }

                }
            }

            if(success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Upserts every key of each settings object into a key and value table, skipping the __type
     * key. Booleans are stored as true or false, integers in decimal, and strings as they are. A
     * value of any other type leaves value out of the row, so an existing key keeps its value and
     * a new key gets none. Commits when any row was written.
     */
    public void saveDeploymentSettings(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            boolean success = false;
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                HashMap<String, Object> response = mapper.readValue(jp, HashMap.class);

                Set<String> keys = response.keySet();
                Iterator<String> iterator = keys.iterator();
                while(iterator.hasNext()) {
                    values.clear();
                    String key = iterator.next();
                    if(key.equals("__type"))
                        continue;
                    values.put("key", key);
                    Object obj = response.get(key);
                    if(obj instanceof Boolean) {
                        values.put("value", ((boolean)obj)?"true":"false");
                    } else if(obj instanceof Integer) {
                        values.put("value", String.valueOf(obj));
                    } else if(obj instanceof String) {
                        values.put("value", (String)obj);
                    }

                    long rowsAffected = db.update("OnSite$DeploymentSettings", values, "key = ?", new String[]{key});
                    if(rowsAffected == 0) {
                        rowsAffected = db.insert("OnSite$DeploymentSettings", null, values);
                    }
                    if(rowsAffected > 0)
                        success=true;
                }
            }

            if(success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * All settings as a key-to-value map; empty when none are stored.
     */
    public HashMap<String, String> getDeploymentSettings() {
        HashMap<String, String> settings = new HashMap<String, String>();

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT key, value FROM OnSite$DeploymentSettings", null);
        if (cursor.moveToFirst()) {
            do {
                settings.put(cursor.getString(0), cursor.getString(1));
            }while (cursor.moveToNext());

            cursor.close();
        }

        return settings;
    }

    /**
     * Reads the generator row seeded by onCreate. The result of moveToFirst is not checked, so
     * that row must exist, and with more than one row only the first is read.
     */
    public IdGenerator getCurrentId() {
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, currentId FROM IdGenerator", null);

        cursor.moveToFirst();
        IdGenerator idGenerator = new IdGenerator(cursor.getInt(0), cursor.getInt(1));
        cursor.close();

        return idGenerator;
    }

    /**
     * Stores the generator's current id on the row with the same id; commits only when that row
     * exists.
     */
    public void saveNextId(IdGenerator idGenerator) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("currentId", idGenerator.getCurrentId());
        db.beginTransaction();
        if(db.update("IdGenerator", values, "id = ?", new String[]{idGenerator.getId()+""}) > 0)
            db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Passes an unpositioned cursor over every sync row to the SyncInfo constructor.
     */
    public SyncInfo getSyncInfo() {
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT endPoint, lastSyncTime FROM OnSite$SyncInfo", null);
        return new SyncInfo(cursor);
    }

    /**
     * Records the last sync time for an endpoint and returns true only when exactly one row
     * matched. It never inserts, so the endpoint's row must already exist, as onCreate creates it
     * for the issue-template endpoint.
     */
    public boolean saveLastModified(String endPoint, String lastSyncTime) {
        ContentValues values = new ContentValues();
        values.put("endPoint", endPoint);
        values.put("lastSyncTime", lastSyncTime);
        SQLiteDatabase db = SELF.getWritableDatabase();
        return db.update("OnSite$SyncInfo", values, "endPoint = ?", new String[]{endPoint}) == 1;
    }

}
