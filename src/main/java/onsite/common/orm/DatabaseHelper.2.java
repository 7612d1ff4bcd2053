package onsite.common.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import com.syvivia.onsite.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import onsite.common.model.Document;
import onsite.common.model.DocumentStatus;
import onsite.common.model.Resource;
import onsite.common.model.Template;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;

public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {
	

    /**
     * IGNORE adds no synthetic row to a spinner cursor. NONE and ALL add one row whose id is "-1",
     * labelled with the text that toString returns.
     */
    public enum NONE_OR_ALL_LABEL {
        IGNORE("Ignore"), NONE("None"), ALL("All");

        private String label;

        private NONE_OR_ALL_LABEL(String label){
            this.label = label;
        }

        public String toString(){
            return this.label;
        }
    }

    private Context context;
	private static DatabaseHelper SELF;
    /**
     * The synthetic row, if any, sits ahead of the table rows in the merged cursor, so position 0
     * is the "-1" entry. Its values are in label-then-id order to match
     * ISSUE_ESCALATION_FROM_COLUMN.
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

    public Cursor getAllIssueRating() {
        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "IssueRating";
        final String orderBy   = "_order";

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.ISSUE_RATING_FROM_COLUMN, null, null, null,
                null, orderBy);

        return c;
    }

    public Cursor getAllResourcesForProject(final int projectId, final NONE_OR_ALL_LABEL includeNone){
        MatrixCursor newRows = new MatrixCursor(IssueDetailsSpinnerAdapter.RESOURCE_FROM_COLUMN);
        if (includeNone != NONE_OR_ALL_LABEL.IGNORE) {
            // The label is always "None", whether NONE or ALL is passed. The third column is left
            // empty.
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

    public Cursor getAllNonClosedIssueStatus() {

        SQLiteDatabase db = SELF.getReadableDatabase();

        final String tableName = "IssueStatus";
        final String orderBy   = "_order";

        Cursor c = db.query("OnSite$" + tableName, IssueDetailsSpinnerAdapter.ISSUE_STATUS_FROM_COLUMN, "name <> 'Closed'", null, null,
                null, orderBy);

        return  c;
    }

    public Cursor getAllIssueStatus( final NONE_OR_ALL_LABEL includeType ) {

        MatrixCursor newRows = new MatrixCursor( IssueDetailsSpinnerAdapter.ISSUE_STATUS_FROM_COLUMN );
        // Only ALL adds a leading row here; NONE behaves like IGNORE.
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

    public boolean hasAttachment( int commentId ){
        SQLiteDatabase db = SELF.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "OnSite$CommentAttachments", "comment_id = ?", new String[]{ commentId+"" } ) > 0 ;
    }

	public Cursor getDocumentsForProject(Integer project) {
        return getAllDocumentsForProject(project);
	}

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
        // Null or -1 means every project. Otherwise the project itself and its direct children (by
        // parentId) match, but not grandchildren.
        if (projectId != null && projectId != -1) {
            StringBuilder projectSql = new StringBuilder();
            projectSql.append(String.format("SELECT OnSite$Projects._id FROM OnSite$Projects WHERE OnSite$Projects._id = %s OR OnSite$Projects.parentId = %s", projectId, projectId));
            where.append("D.project_id").append(" IN ").append("(").append(projectSql.toString()).append(")");
        }
        // currentTag is set just above, so tableName is always "OnSite$Templates" and the null
        // branch is not reached.
        currentTag = Template.TAG;

        if (currentTag.equals(Template.TAG)) {
            tableName = "OnSite$Templates";
        } else {
            tableName = null;
        }

        @SuppressWarnings("unchecked")
        HashSet<String> filterPreference = (HashSet<String>) Preferences.getFilterPreference(context, currentTag);
        // A set containing "All" disables template filtering. Each name is quoted with
        // sqlEscapeString before it goes into the IN list.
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

        // "Deleted" is not a status name in the table; it maps to the isDeleted flag. For example,
        // {"Deleted","Draft"} gives "(D.isDeleted = 1 OR D.status_id IN (... name IN ('Draft')))",
        // while {"Draft"} gives "D.isDeleted = 0 AND D.status_id IN (...)".
        if ( !statusFilterPreference.contains( NONE_OR_ALL_LABEL.ALL.label ) ) {

            HashSet<String> tempStatusFilterPreference = new HashSet<String>(statusFilterPreference);
            final boolean hasDeletedFilter = statusFilterPreference.contains("Deleted");
            if(hasDeletedFilter) tempStatusFilterPreference.remove("Deleted");

            if (where.length() != 0) {
                where.append(" AND ");
            }

            // The parentheses keep the OR from binding with clauses joined earlier by AND.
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
                    // Iterates the original set, so "Deleted" has to be skipped again here.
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
            // With "All" selected, deleted documents are still hidden.
            if (where.length() != 0) {
                where.append(" AND ");
            }
            where.append("D.isDeleted = 0");
        }


        currentTag = Preferences.getCurrentSection(context);
        String groupBy = "";
        // Both status branches above always append a clause, so where is non-empty here and the
        // leading " AND " is well formed. The creator test is dropped when no staff resource is
        // found.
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
            // Outside My Documents, documents with status_id 1 are excluded.
            if (where.length() != 0) {
                where.append(" AND ");
            }
            where.append("D.status_id <> 1");
        }

        // A missing sort preference means newest-modified first. An unrecognised value keeps the
        // D.status_id fallback. UPPER makes the name sorts ignore case.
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
     * Returns only the MatrixCursor; the status rows are copied into it one by one. filterBy 0
     * keeps the five named statuses. filterBy 2 drops "Signed Off" in My Documents and "Private"
     * elsewhere. filterBy 1 drops "Deleted", and also "Signed Off" unless deletedFilter is 1. Any
     * other filterBy keeps every status.
     */
    public Cursor getAllDocumentStatus( final NONE_OR_ALL_LABEL includeType, final int filterBy, final int deletedFilter  ) {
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

                if(filterBy == 2){
                    include = isMyDocuments ? !statusName.equals("Signed Off") : !statusName.equals("Private");
                }

                else if ( filterBy == 0 ) {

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
                    if(filterBy == 1) {

                        // Deleted: Remove the deleted key from listView
                        if (deletedFilter == 1) {
                            include = !statusName.equals("Deleted");
                        }

                        // Non-Deleted: Remove signed off and deleted
                        else if (deletedFilter == 2) {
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
                    // Only the name and id columns are filled. Any further columns of
                    // DOCUMENT_STATUS_FROM_COLUMN stay null.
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
     * opCode 2 marks the rows as edited, which getAllEditedDocuments picks up. Only one of due,
     * project_id or status_id is applied, in that order of priority.
     */
    public int updateDocuments(HashSet<Integer> selections, Bundle bd) {
        ContentValues values = new ContentValues();
        values.put("opCode", 2);

        if(bd.containsKey("due")) values.put("due", (String) bd.get("due"));
        else if(bd.containsKey("project_id")) values.put("project_id", bd.getInt("project_id"));
        else if(bd.containsKey("status_id")) values.put("status_id", bd.getInt("status_id"));

        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        // For example, selections {3, 7} give "_id IN (3,7)".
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

        // The deleter and delete time are stamped whenever the key is present, including when
        // isDeleted is false.
        if(bd.containsKey("isDeleted")){
            values.put("isDeleted", bd.getBoolean("isDeleted")?1:0);
            values.put("deletedBy_id", Preferences.getCurrentStaffId(context));
            values.put("deleted", Util.getDBFormatDateString(new Date()).toString());
        }

        int rowsAffected = db.update("OnSite$Documents", values, String.format("_id IN (%s)", sb.toString()), null);
        // The transaction is committed only when at least one row changed; otherwise
        // endTransaction rolls it back.
        if (rowsAffected > 0)
            db.setTransactionSuccessful();

        db.endTransaction();

        return rowsAffected;
    }

    public Cursor getTemplatesForProject(Integer project){
        SQLiteDatabase db = SELF.getReadableDatabase();
        return  db.rawQuery("SELECT _id, name FROM OnSite$Templates WHERE _id IN " +
                "(SELECT templateId FROM OnSite$UseTemplateOnProjectMapping WHERE projectId = ?) " +
                "AND isDisabled = 0 ORDER BY name", new String[] { project+""} );
    }

    public Cursor getSelectedCheckListItemsCursor(int documentId, int stepNo){
        SQLiteDatabase db = SELF.getReadableDatabase();
        return db.rawQuery("SELECT * FROM OnSite$SelectedCheckListItems WHERE documentId = ? AND stepNo = ?", new String[]{ documentId+"", stepNo+"" } );
    }

    /**
     * Returns null when the list has no items, even if NONE was requested. The synthetic row is in
     * id-then-name order here, unlike the spinner methods above.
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
     * category and escalation are unboxed, so they must not be null. A value of 0 or less means no
     * filter on that column. Only issues with status_id 1 in the project or its direct children
     * are listed.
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
        // The cursor is returned already positioned on its first row, if there is one.
        c.moveToFirst();
        return c;
    }

    public List<Document> getAllEditedDocuments() {

        List<Document> docs = new ArrayList<Document>();
        SQLiteDatabase db = SELF.getReadableDatabase();
        // opCode 1 or 2 selects the rows to build. Each one costs a separate getCompleteDocument
        // call.
        Cursor c = db.rawQuery("SELECT _id FROM OnSite$Documents WHERE opCode = 1 OR opCode = 2", null);

        if ( c.moveToFirst() ) {

            do {
                docs.add(getCompleteDocument(c.getInt(0)));
            } while ( c.moveToNext() );
        }

        return docs;
    }

    /**
     * GROUP BY name collapses templates that share a name into one row. Only ALL adds a leading
     * row; in My Documents, only isOnSite templates are listed.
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
		// The cursor is returned positioned on its first row so callers can read straight away.
		c.moveToFirst();
		return c;
	}

    /**
     * Returns an empty array, not null, when no row matches. Only rows with a positive document_id
     * are counted.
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

    /**
     * Matches only documents that already have stored HTML content whose modifiedDate no longer
     * equals the document's modified value.
     */
    public int[] getExistingHtmlDocumentIdsForDownload(){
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
        // NULL test. Otherwise it is picked when the timestamps differ.
        return getHtmlIds("SELECT " +
                "OnSite$Documents._id " +
                "FROM OnSite$Documents " +
                "LEFT JOIN OnSite$HtmlDocuments " +
                "ON OnSite$Documents._id = OnSite$HtmlDocuments._id " +
                "WHERE " +
                "OnSite$HtmlDocuments._id IS NULL " +
                "OR OnSite$HtmlDocuments.modifiedDate != OnSite$Documents.modified");
    }

    /**
     * Reads the first column of each row as an int. Returns an empty array when the query yields
     * no rows.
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
}
