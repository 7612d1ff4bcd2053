package onsite.common.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import onsite.common.model.Action;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.DocumentStatus;
import onsite.common.model.Issue;
import onsite.common.model.IssueStatus;
import onsite.common.model.IssueTemplateActions;
import onsite.common.model.Project;
import onsite.common.model.Resource;
import onsite.common.model.SaveResponse;
import onsite.common.model.helper.IdGeneratorHelper;
import onsite.common.util.Preferences;
import onsite.common.util.Util;

/**
 * Every query and save goes through the shared SELF instance, so SELF must be set before any
 * method runs. The context field is used to read the current staff id and to generate new ids.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {

	private static DatabaseHelper SELF;
	private Context context;

	/**
	 * Returns cursor for issue details.
	 * 
	 * @param issueId
	 *            selected issue
	 * @return a cursor over the issue joined with its related tables
	 */
	public Cursor getIssueCursor(int issueId) {
		// Creator, project, rating and status are inner joins, so an issue missing any of them
		// returns no row. Category, escalation and assignee are left joins, so their columns can
		// be null. The caller closes the cursor.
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
		// Returns null when no issue row matches.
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
		// field is formatted into the SQL text rather than bound, so it must be a column
		// expression such as "Comment._id". The value is bound as a string. Newest comments come
		// first.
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
		// Sorting by ActionComplete puts incomplete actions (0) before complete ones. Ties are
		// broken by id. The returned cursor is already moved to its first row.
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
		Cursor cur = SELF
				.getReadableDatabase()
				.rawQuery(
						"SELECT _id AS ResourceID, email AS ResourceEmail, mobile AS ResourceMobile, name AS ResourceName, organisation AS ResourceOrganisation, phone AS ResourcePhone FROM OnSite$Resources WHERE _id = ?",
						new String[] { resourceId + "" });
		Resource res = null;
		if (cur.moveToFirst()) {
			// "Resource" is the prefix of the aliased columns in the query above.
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
		// Matches the status name exactly, and only the first matching row is used.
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
		// The attachment row and its location row share the attachment id. Both are saved in one
		// transaction, so if either insert-or-update fails, neither is kept.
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
			// An ignored insert means the attachment already exists, so its fields are updated in
			// place. If no row matches, the save fails.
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

		// Runs after the transaction has ended, whether or not it was committed.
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
		ContentValues cv = new ContentValues();

		// complete is stored from a boolean, and SQLite keeps it as 0 or 1.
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
		// n counts inserted actions. The transaction is committed, and true returned, only if at
		// least one insert succeeded.
		int n = 0;
		// A template id of -1 means the issue has no template, so no actions are created.
		if (issue.getIssueTemplateId() == -1)
			return false;

		SQLiteDatabase db = SELF.getWritableDatabase();

		// Maps each role id to the ids of project team members who hold that role. Only roles used
		// by this template's actions are loaded.
		HashMap<Integer, ArrayList<Integer>> resources = new HashMap<Integer, ArrayList<Integer>>();

		ArrayList<Integer> tempResources;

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
			// Read once, because every generated action has the same creator.
			Integer staffId = Preferences.getCurrentStaffId(context);
			db.beginTransaction();
			do {
				// Values are reused across template rows, so they are cleared to stop assignee_id
				// or _id carrying over from the previous row.
				values.clear();

				IssueTemplateActions ita = new IssueTemplateActions(cursor);
				values.put("issue_id", issue.getId());
				values.put("name", ita.getDesc());
				values.put("creator_id", staffId);
				values.put("complete", 0);
				values.put("opCode", 1);
				// due stays an empty string when the action description is empty.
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
					// A role with several team members gives one action per member, each with its
					// own new id. For example, role 5 with resources 12 and 14 gives two actions.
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
						// A role with no team members still gives one action. No assignee_id is
						// put, so the column takes its table default.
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
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		// If dueDays is zero or negative, the result is today at midnight, even on a weekend, and
		// dueDateType is never read.
		while (dueDays > 0) {
		    now.add(Calendar.DAY_OF_WEEK, 1);
			// Any type other than "Business Days" counts every calendar day. For business days, a
			// step that lands on Saturday or Sunday moves on to Monday. For example, Friday plus 1
			// gives Monday, and Friday plus 2 gives Tuesday.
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
		// The template's latest due offset is the largest dueDays across the template and all its
		// actions. For example, a template of 3 with actions of 5 and 2 gives 5.
		if (issue.getIssueTemplateId() != -1) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db
					.rawQuery(
							"SELECT MAX(dueDays) AS dueDays, (SELECT dueType FROM OnSite$IssueTemplate WHERE _id = ?) AS dueType FROM (SELECT dueDays FROM OnSite$IssueTemplate WHERE _id = ? UNION SELECT dueDays FROM OnSite$IssueTemplateActions WHERE issueTemplateId = ? )",
							new String[] { issue.getIssueTemplateId() + "",
									issue.getIssueTemplateId() + "",
									issue.getIssueTemplateId() + "" });
			if (cursor.moveToFirst()) {
				// If the template has no rows, MAX is NULL, so getInt gives 0 and the result is
				// today. dueType can then be null without harm, because a zero count never reads
				// it.
				Date date = getWorkingDayAfter(cursor.getInt(0),cursor.getString(1));
				Date issueDue = issue.getDueDate();
				// The due date is only ever moved later. An existing later due date is kept.
				if (issueDue == null || date.after(issueDue)) {
					issue.setDueDate(date);
				}
				cursor.close();
			}
		}
		// Must be read after the template adjustment above, so that the adjusted date is what gets
		// saved.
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
		// Relies on CONFLICT_IGNORE returning -1 when the _id already exists. The row is then
		// updated in place.
		boolean res = true;
		SQLiteDatabase db = SELF.getWritableDatabase();
		db.beginTransaction();

		long id = db.insertWithOnConflict(table, null, cv,
				SQLiteDatabase.CONFLICT_IGNORE);

		if (id == -1) {
			// The key column is taken out of the values so the update keeps the existing id.
			// idValue selects the row instead.
			cv.remove(idKey);

			// update returns a row count, not a row id, so 0 matched rows still gives a value
			// other than -1.
			id = db.update(table, cv, idKey + " = ? ", new String[] { idValue });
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

		// Skips the first three tokens so that the loop begins inside the response array. Each
		// following START_OBJECT is one SaveResponse, and any other token ends the loop.
		jp.nextToken();
		jp.nextToken();
		jp.nextToken();

		SQLiteDatabase db = SELF.getWritableDatabase();
		// All renames, child updates and deletes for the whole response run in one transaction.
		db.beginTransaction();

		ContentValues cv = new ContentValues();

		// n is overwritten by every response handled. The commit below therefore depends only on
		// the row count of the last response that reached an update or delete.
		while (jp.nextToken() == JsonToken.START_OBJECT) {
			cv.clear();

			SaveResponse sr = objectMapper.readValue(jp, SaveResponse.class);

			if (sr.getSuccess()) {
				if (sr.getYourId() < 0)// YourId < 0 means it is an insert, so
										// this id is a new id.
				{
					cv.put("_id", sr.getId());
					cv.put("opCode", 0);// No more action to perform.

					// The row is found by its local id (yourId), and its _id is replaced with the
					// server id in the same update.
					n = db.update("OnSite$Issues", cv, "_id = ?",
							new String[] { sr.getYourId() + "" });

					// Foreign keys in the child tables are moved to the server id only when
					// exactly one issue row was renamed. For example, local id -7 becoming 1042
					// changes every comment, action and item with issue id -7 to 1042.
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
					cv.put("opCode", 0);// No more action to perform.
					n = db.update("OnSite$Issues", cv, "_id = ?",
							new String[] { sr.getYourId() + "" });
				}
			} else if (sr.getDontRetry()) {
				// Only failures flagged dontRetry are removed. Other failed issues stay as they
				// are.
				n = db.delete("OnSite$Issues", "_id = ?",
						new String[] { sr.getYourId() + "" });
			}
		}

		if (n > 0)
			db.setTransactionSuccessful();
		db.endTransaction();

		return res;
	}
}
