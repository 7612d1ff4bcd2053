/*
 * Holds one step of a document in two shapes. Jackson maps the server keys named by the JSON_
 * constants onto the annotated fields, while the Cursor constructor rebuilds a step from a row of
 * the local table that CREATE_SQL defines. The two shapes only partly overlap. Check-list,
 * drop-down, issue, attachment and team contents exist only on the JSON side, so a step loaded
 * from the cursor has them null. The local id and inputType exist only on the table side. The step
 * number, hide flag, page orientation and page break belong to the parent class and are stored in
 * the same table.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DocumentStep extends AbstractStep{

    public static final String JSON_DocumentID = "DocumentID";
    public static final String JSON_StepTitle = "StepTitle";
    public static final String JSON_StringContent = "StringContent";
    public static final String JSON_CheckListContent = "CheckListContent";
    public static final String JSON_DropDownContent = "DropDownContent";
    public static final String JSON_IssueContent = "IssueContent";
    public static final String JSON_DocumentAttachment = "Attachments";
    public static final String JSON_TeamSelector = "TeamContent";

    public static final String TABLE_NAME = "OnSite$DocumentSteps";
    public static final String ID = "_id";
    public static final String DOCUMENT_ID = "document_id";
    public static final String STRING_CONTENT = "stringContent";
    public static final String STEP_TITLE = "stepTitle";
    public static final String INPUT_TYPE = "inputType";

    /**
     * The last four columns are named by literal strings rather than constants, so the Cursor
     * constructor repeats the same literals; renaming a column in only one of the two places
     * leaves getColumnIndex unable to find it.
     */
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (" +
            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "%s INTEGER, " +
            "%s VARCHAR, " +
            "%s VARCHAR, " +
            "%s VARCHAR, " +
            "%s INTEGER NOT NULL, " +//order
            "%s SMALLINT NOT NULL, " +
            "%s VARCHAR NOT NULL, " +
            "%s VARCHAR NOT NULL)", TABLE_NAME, ID,
            DOCUMENT_ID,
            STRING_CONTENT,
            STEP_TITLE,
            INPUT_TYPE,
            "stepNo",
            "hideStep",
            "pageOrientation",
            "pageBreak");

    @JsonProperty(JSON_DocumentID)
    private int documentId;
    @JsonProperty(JSON_StepTitle)
    private String stepTitle;
    @JsonProperty(JSON_StringContent)
    private String stringContent;
    @JsonProperty(JSON_CheckListContent)
    private List<SelectedCheckListItem> selectedCheckListItem;
    @JsonProperty(JSON_DropDownContent)
    private SelectedDropDownListItem selectedDropDownListItem;
    @JsonProperty(JSON_DocumentAttachment)
    private DocumentAttachment[] attachments;
    @JsonProperty(JSON_IssueContent)
    private IssueItem issueItem;
    @JsonProperty(JSON_TeamSelector)
    private int[] teamSelectorResourceIds;
    /**
     * Ignored by Jackson, so a deserialized step keeps 0 here; only the int and Cursor
     * constructors set it.
     */
    @JsonIgnore
    private int id;
    /**
     * Filled only from the local row, never from JSON; a deserialized step has it null.
     */
    @JsonIgnore
    private String inputType;

    public int getDocumentId() {
        return documentId;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public String getStringContent() {
        return stringContent;
    }

    public List<SelectedCheckListItem> getSelectedCheckListItem() {
        return selectedCheckListItem;
    }

    public SelectedDropDownListItem getSelectedDropDownListItem() {
        return selectedDropDownListItem;
    }

    public IssueItem getIssueItem() {
        return issueItem;
    }

    public DocumentAttachment[] getAttachments() {
        return attachments;
    }

    public int[] getTeamSelectorResourceIds() {
        return teamSelectorResourceIds;
    }

    public String getInputType() {
        return inputType;
    }

    public void setStringContent(String stringContent) {
        this.stringContent = stringContent;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public void setTeamSelectorResourceIds(int[] teamSelectorResourceIds) {
        this.teamSelectorResourceIds = teamSelectorResourceIds;
    }

    public void setSelectedCheckListItem(List<SelectedCheckListItem> selectedCheckListItem) {
        this.selectedCheckListItem = selectedCheckListItem;
    }

    public void setSelectedDropDownListItem(SelectedDropDownListItem selectedDropDownListItem) {
        this.selectedDropDownListItem = selectedDropDownListItem;
    }

    public void setIssueItem(IssueItem issueItem) {
        this.issueItem = issueItem;
    }

    // For deserialization
    public DocumentStep(){}

    /**
     * Builds a step that carries only its local id; title, content and every other field stay at
     * their defaults.
     */
    public DocumentStep(int id) {
        this.id = id;
    }

    /**
     * Reads the current row only, so the caller must have moved the cursor onto a row whose result
     * has every column named here; getColumnIndex gives -1 for a missing name.
     */
    public DocumentStep(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(ID));
        this.documentId = cursor.getInt(cursor.getColumnIndex(DOCUMENT_ID));
        this.stringContent = cursor.getString(cursor.getColumnIndex(STRING_CONTENT));
        this.stepTitle = cursor.getString(cursor.getColumnIndex(STEP_TITLE));
        this.stepNo = cursor.getInt(cursor.getColumnIndex("stepNo"));
        // The flag is stored as SMALLINT; only 1 maps to true, so 0 or any other number reads back
        // as false.
        int saved = cursor.getInt(cursor.getColumnIndex("hideStep"));
        this.hideStep = saved == 1;
        this.pageOrientation = cursor.getString(cursor.getColumnIndex("pageOrientation"));
        this.pageBreak = cursor.getString(cursor.getColumnIndex("pageBreak"));
        this.inputType = cursor.getString(cursor.getColumnIndex(INPUT_TYPE));

    }
}
