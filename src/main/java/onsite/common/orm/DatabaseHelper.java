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
import android.os.Bundle;
import com.syvivia.onsite.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import onsite.common.model.Action;
import onsite.common.model.Comment;
import onsite.common.model.IdGenerator;
import onsite.common.model.Issue;
import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueStatus;
import onsite.common.model.Resource;
import onsite.common.network.Entity;
import onsite.common.util.Constants;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;
import onsite.issues.parcel.UserContext;

/**
 * Helps manage the database. It handles creating and upgrading the database and holds the SQL
 * queries used by the rest of the app.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {

  public final static String   TAG          = DatabaseHelper.class.getSimpleName();

  public static final  int     OP_CODE_NO_OP         = 0;
  public static final  int     OP_CODE_INSERT        = 1;
  public static final  int     OP_CODE_UPDATE        = 2;
  public static final  int     OP_CODE_DELETE        = 4;

  public static final  int     DOCUMENT_STATUS_IGNORE_SIGN_OFF_FIELD = 0;
  public static final  int     DOCUMENT_STATUS_FOR_FINISHING_DOCUMENT_STEP = 1;
  public static final  int     DOCUMENT_STATUS_FOR_CREATOR_CAN_SIGN_OFF = 1;
  public static final  int     DOCUMENT_STATUS_FOR_ROLE_CAN_SIGN_OFF = 2;

  public static final  int     DOCUMENT_STATUS_FOR_ACTION_MODE_DIALOG = 0;
  public static final  int     DOCUMENT_STATUS_FOR_FILTER_OPTIONS = 2;

  public static final String   DATABASE_NAME  = "uniphi.db";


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

  private static DatabaseHelper SELF;
  private        Context        context;
  private        Resources      resources;

  // Instantiates a new DatabaseHelper
  private DatabaseHelper(Context context, String dbName) {
    // The version number drives the upgrade path: a database whose stored version is below 5 is
    // passed to onUpgrade and DBUpdateHelper.
    super(context, dbName, null, 5);
    this.context = context;
    this.resources = context.getResources();
  }

  /**
   * One shared instance, opened on the database file named for the currently logged-in user. It
   * returns null while nobody is logged in. Once created, it keeps that file until reset() is
   * called.
   */
  public static DatabaseHelper getDBHelper(Context context) throws SQLiteException {
    if (SELF == null) {
      UserContext user = LoginUsersDbHelper.getDBHelper(context).getCurrentUser();

      if (user != null) {
        SELF = new DatabaseHelper(context, user.getDatabaseName());
        // Opening the database here runs onCreate or onUpgrade straight away, rather than on the
        // first query.
        SELF.getWritableDatabase();
      }
    }
    return SELF;
  }

  /**
   * Closes and drops the shared instance so the next getDBHelper call opens the database of
   * whichever user is current then.
   */
  public static void reset() {
    if (SELF != null) {
      SELF.close();
      SELF = null;
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    ULog.log(TAG, "onCreate");

    // Element 1 of each ONSITE_TABLES entry is executed as the SQL that creates that table.
    for (String[] table : TableMetaData.ONSITE_TABLES) {
      db.execSQL(table[1]);
    }

    ContentValues values = new ContentValues();

    // Seeds the single IdGenerator row that a new database starts with.
    IdGenerator generator = new IdGenerator(0, -2);
    values.put("currentId", generator.getCurrentId());
    values.put("id", generator.getId());
    db.insert("IdGenerator", null, values);

    values.clear();
    // The SyncInfo row for the issue template endpoint starts with a null lastSyncTime.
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
    // Top-level projects show "projId - name", and children show " - projId - name". For example,
    // a child with projId "12" named "Roof" shows " - 12 - Roof". When projId is empty, only the
    // name is used.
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
   * A missing setting row gives false. Only a value that parses as "true", ignoring case, gives
   * true.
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
   * With ALL, a synthetic "All projects" row with _id -1 is put ahead of the real projects. Any
   * other label adds no extra row.
   */
  public Cursor getAllProjects(NONE_OR_ALL_LABEL label) {
    String[] from = { "_id", "parentId", "name", "projId" };
    MatrixCursor allCursor = new MatrixCursor(from);

    boolean hasAllProjects = false;
    if (label.equals(NONE_OR_ALL_LABEL.ALL)) {
      hasAllProjects = true;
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

    Cursor[] cursors;
    if (hasAllProjects)
      cursors = new Cursor[] { allCursor, projectCursor };
    else
      cursors = new Cursor[] { projectCursor };

    return new MergeCursor(cursors);
  }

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

  public Resource getCurrentStaffResource() {
    return getResource(Preferences.getCurrentUserDetails(context).getStaffID());
  }

  public boolean hasSubProjects(int projectId) {
    SQLiteDatabase db = SELF.getReadableDatabase();
    String countStatement = String.format("SELECT COUNT(*) FROM %s WHERE %s = ?", "OnSite$Projects", "parentId");

    // Counts only direct children, not deeper descendants.
    long count = DatabaseUtils.longForQuery(db, countStatement, new String[] { projectId + "" });
    return count > 0;
  }

  // Document related queries.
  public boolean dbHasDocuments() {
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

  private Cursor getAllIssuesForProject(Integer projectId) {
    StringBuilder sql = new StringBuilder(2048);
    StringBuilder where = new StringBuilder(512);

    // Inner joins leave out issues whose creator, project, rating or status row is missing.
    // Category, escalation and assignee are left-joined, so those columns may be null.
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
    // "My issues" covers issues assigned to the current staff member plus issues that have an
    // incomplete action assigned to them.
    if (section.equals(context.getString(R.string.my_issues))) {
      where.append("I._id IN (")
          .append(String.format("SELECT OnSite$Issues._id FROM OnSite$Issues WHERE OnSite$Issues.assignee_id = %s UNION SELECT OnSite$Actions.issue_id AS _id FROM OnSite$Actions WHERE OnSite$Actions.assignee_id = %s AND OnSite$Actions.complete = 0",
              staffId, staffId))
          .append(")");
    }

    // Handle the current project filter.
    if (projectId != null && projectId != -1) {
      if (where.length() != 0) where.append(" AND ");
      where.append("I.project_id IN (")
          .append(String.format("SELECT OnSite$Projects._id FROM OnSite$Projects WHERE OnSite$Projects._id = %s OR OnSite$Projects.parentId = %s", projectId, projectId))
          .append(")");
    }

    String[] filterTypes = { IssueEscalation.TAG, IssueCategory.TAG, IssueStatus.TAG };

    // Handle additional filter options.
    for (String filterType : filterTypes) {
      String fromCollection = null;
      if (filterType.equals(IssueEscalation.TAG))
        fromCollection = "OnSite$IssueEscalation";
      else if (filterType.equals(IssueCategory.TAG))
        fromCollection = "OnSite$IssueCategory";
      else if (filterType.equals(IssueStatus.TAG))
        fromCollection = "OnSite$IssueStatus";

      HashSet<String> filterOptions = (HashSet<String>) Preferences.getFilterPreference(context, filterType);
      // A stored "All" in the preference set turns this filter off. Otherwise, issues are kept
      // only if the name of their escalation, category or status is in the set. An empty set gives
      // "IN ()", which matches no rows.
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

          // Each option is quoted and escaped as an SQL string literal before it is placed in the
          // IN list.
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

    String sortByTag = Preferences.getSortPreference(context, Issue.TAG);
    String orderBy;
    // With no saved sort, issues are ordered by project name, then rating id, then issue name.
    if (sortByTag == null) sortByTag = "project_id";

    if ("project_id".equals(sortByTag)) {
      orderBy = "UPPER (P.name), I.rating_id, UPPER (I.name)";
    } else if (sortByTag.equals("due")) {
      // The CASE key sorts rows with a null or empty value after all rows that have one.
      orderBy = String.format("CASE WHEN %s IS NULL THEN 1 WHEN %s IS '' THEN 1 ELSE 0 END, %s", "IssueDue", "IssueDue", "IssueDue");
    } else if (sortByTag.equals("assignee_id")) {
      orderBy = String.format("CASE WHEN %s IS NULL THEN 1 WHEN %s IS '' THEN 1 ELSE 0 END, %s", "UPPER (R2.name)", "UPPER (R2.name)", "UPPER (R2.name)");
    } else if (sortByTag.equals("name")) {
      orderBy = String.format("CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s", "IssueName", "IssueName");
    } else {
      // Any other saved sort value is inserted into the ORDER BY clause as written.
      orderBy = sortByTag;
    }

    if (where.length() != 0)
      sql.append(" WHERE ").append(where.toString());

    if (!orderBy.isEmpty())
      sql.append(" ORDER BY ").append(orderBy);

    if (Constants.DEVELOPMENT) {
      ULog.log("SQL", sql.toString());
    }

    SQLiteDatabase db = SELF.getReadableDatabase();
    return db.rawQuery(sql.toString(), null);
  }

  public Cursor getIssuesForProject(Integer projectId) {
    return getAllIssuesForProject(projectId);
  }

  /* information change stacks */

  public List<Issue> getAllEditedIssues() {
    List<Issue> list = new ArrayList<>();
    // Any non-zero opCode marks an issue as changed locally. Rows with OP_CODE_NO_OP are not
    // returned.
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
   * Only the first key found, in the order due, assignee_id, rating_id, project_id, is written.
   * Every updated row also has its opCode set to OP_CODE_UPDATE. The return value is the number of
   * rows changed.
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

    StringBuilder where = new StringBuilder();
    boolean isFirst = true;
    // Builds a comma-separated id list, so that {3, 7} gives "3,7". An empty set gives "IN ()",
    // which matches nothing. Nothing is then committed and 0 is returned.
    for (Integer id : issueIds) {
      if (isFirst) {
        isFirst = false;
      } else {
        where.append(",");
      }
      where.append(id);
    }

    int i;
    // The value under "status_id" is not used. Issues the user cannot manage and that are assigned
    // to the current staff member move to "Awaiting Review". Issues the user can manage move to
    // "Closed". Other issues are left unchanged, and i adds up the rows changed by both updates.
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

    // The transaction is committed only if some row changed. When nothing changed, endTransaction
    // rolls it back.
    if (i > 0) db.setTransactionSuccessful();
    db.endTransaction();
    return i;
  }

  /**
   * Only the first key found, in the order due, complete, assignee_id, is written. opCode is
   * always set to OP_CODE_UPDATE.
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

  public Cursor getAllIssueTemplates(NONE_OR_ALL_LABEL label) {
    MatrixCursor categoryCursor = new MatrixCursor(IssueDetailsSpinnerAdapter.ISSUE_TEMPLATE_LIST_FROM_COLUMN);
    // Unless the label is IGNORE, a row with the label's text and id "-1" is placed ahead of the
    // templates, which are sorted by name.
    if (label != NONE_OR_ALL_LABEL.IGNORE)
      categoryCursor.addRow(new String[] { label.toString(), "-1" });

    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor =db.query("OnSite$IssueTemplate", IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN, null, null, null, null, "name");

    return new MergeCursor(new Cursor[] { categoryCursor, cursor });
  }

  public Cursor getAllIssueCategories(NONE_OR_ALL_LABEL label) {
    MatrixCursor categoryCursor = new MatrixCursor(IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN);
    // Unless the label is IGNORE, a row with the label's text and id "-1" is placed ahead of the
    // categories, which are sorted by name.
    if (label != NONE_OR_ALL_LABEL.IGNORE)
      categoryCursor.addRow(new String[] { label.toString(), "-1" });

    SQLiteDatabase db = SELF.getReadableDatabase();
    Cursor cursor =db.query("OnSite$IssueCategory", IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN, null, null, null, null, "name");

    return new MergeCursor(new Cursor[] { categoryCursor, cursor });
  }

}
