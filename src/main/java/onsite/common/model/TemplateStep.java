/*
 * Describes one step of a template, parsed from JSON and stored as a SQLite row, with the layout
 * fields stepNo, hideStep, pageOrientation, pageBreak and headingStyle inherited from
 * AbstractStep. JSON delivers the linked check list and drop-down list as nested objects, while
 * the table keeps only their ids. The Cursor constructor therefore fills the numeric ids and
 * leaves the objects null until setCheckList and setDropDownList attach them. Apart from _id, it
 * reads TS-prefixed aliases from a joined query.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateStep  extends AbstractStep {
    public static final String TAG = "TemplateStep";
    public static final String TABLE_NAME = "OnSite$TemplateSteps";
    /**
     * Name, description, input type and the layout text columns are NOT NULL, so inserting a step
     * with any of those strings null fails.
     */
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, description VARCHAR NOT NULL, " +
            "inputType VARCHAR NOT NULL, checkList_id INTEGER, dropDownList_id INTEGER, template_id INTEGER, stringContent VARCHAR, checkListColumns INTEGER, " +
            "checkListComments SMALLINT, stepNo INTEGER NOT NULL, hideStep SMALLINT NOT NULL, pageOrientation VARCHAR NOT NULL, pageBreak VARCHAR NOT NULL, " +
            "headingStyle VARCHAR NOT NULL, escalationId INTEGER DEFAULT 0, categoryId INTEGER DEFAULT 0)", TABLE_NAME);

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String INPUT_TYPE = "inputType";
    public static final String STRING_CONTENT = "stringContent";
    public static final String TEMPLATE_ID = "template_id";
    public static final String CHECKLIST_ID = "checkList_id";
    public static final String DROPDOWN_LIST_ID = "dropDownList_id";
    public static final String CHECKLIST_COLUMNS = "checkListColumns";
    public static final String CHECKLIST_COMMENTS = "checkListComments";
    public static final String CATEGORY_ID = "categoryId";
    public static final String ESCALATION_ID = "escalationId";

    /**
     * Upgrade statements that add the category and escalation columns to a table created without
     * them. CREATE_SQL already has both, so running these on a freshly created table would fail
     * with a duplicate-column error. DEFAULT 0 gives each existing row 0 for both columns.
     */
    public static final String[] ALTER_SQL_V5 = {
            String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, CATEGORY_ID),
            String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, ESCALATION_ID)
    };


    // Json value definitions
    private static final String JSON_StringContent = "StringContent";
    private static final String JSON_Description = "Description";
    private static final String JSON_Name = "Name";
    private static final String JSON_InputType = "InputType";
    private static final String JSON_CheckListID = "CheckListID";
    private static final String JSON_DropDownListID = "DropDownListID";
    private static final String JSON_TemplateID = "TemplateID";
    private static final String JSON_CheckListColumns = "CheckListColumns";
    private static final String JSON_CheckListComments = "CheckListComments";
    private static final String JSON_StepOptions = "StepOptions";
    private static final String JSON_StepNo = "StepNo";
    private static final String JSON_CategoryID = "CategoryID";
    private static final String JSON_EscalationID = "EscalationID";

    @JsonIgnore
    private int id;
    @JsonProperty(JSON_Name)
    private String name;
    @JsonProperty(JSON_StringContent)
    private String stringContent;
    @JsonProperty(JSON_InputType)
    private String inputType;
    /**
     * The DropDownListID key holds a nested object here, not a number; the numeric dropDownListId
     * below comes only from the cursor.
     */
    @JsonProperty(JSON_DropDownListID)
    private DropDownList dropDownList;
    @JsonProperty(JSON_CheckListID)
    private CheckList checkList;
    @JsonProperty(JSON_TemplateID)
    private int templateId;
    /**
     * Package-private and excluded from JSON; set only by the Cursor constructor.
     */
    @JsonIgnore
    int dropDownListId;
    @JsonIgnore
    int checkListId;
    @JsonProperty(JSON_CheckListColumns)
    private int checkListColumns;
    @JsonProperty(JSON_CheckListComments)
    private boolean checkListComments;
    @JsonProperty(JSON_Description)
    private String description;
    /**
     * Null unless the JSON carries StepOptions; no table column stores these, so steps read from
     * the cursor never have them.
     */
    @JsonProperty(JSON_StepOptions)
    private StepOptions[] stepOptions;
    @JsonProperty(JSON_EscalationID)
    private int escalationId;
    @JsonProperty(JSON_CategoryID)
    private int categoryId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getDescription() {
        return description;
    }

    public String getStringContent() {
        return stringContent;
    }

    public String getInputType() {
        return inputType;
    }

    public CheckList getCheckList() {
        return checkList;
    }

    public DropDownList getDropDownList() {
        return dropDownList;
    }

    public boolean getCheckListComments() {
        return checkListComments;
    }

    public int getCheckListColumns() {
        return checkListColumns;
    }

    public StepOptions[] getStepOptions() {
        return stepOptions;
    }

    /**
     * Returns the id loaded from the cursor; for a step parsed from JSON this is 0 even when
     * getDropDownList returns an object.
     */
    public int getDropDownListId() {
        return dropDownListId;
    }

    public int getCheckListId() {
        return checkListId;
    }

    /**
     * Attaches the list object after a cursor load; it does not update dropDownListId.
     */
    public void setDropDownList(DropDownList dropDownList) {
        this.dropDownList = dropDownList;
    }

    public void setCheckList(CheckList checkList) {
        this.checkList = checkList;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getEscalationId() {
        return escalationId;
    }

    public TemplateStep() {}


    /**
     * Reads the current row without moving the cursor. _id comes through the ID constant, while
     * every other value uses a TS-prefixed alias, so the query must select _id unaliased alongside
     * those aliases.
     */
    public TemplateStep(final Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(ID));
        name = cursor.getString(cursor.getColumnIndex("TSName"));
        templateId = cursor.getInt(cursor.getColumnIndex("TSTemplateID"));
        description = cursor.getString(cursor.getColumnIndex("TSDescription"));
        stringContent = cursor.getString(cursor.getColumnIndex("TSStringContent"));
        inputType = cursor.getString(cursor.getColumnIndex("TSInputType"));
        stepNo = cursor.getInt(cursor.getColumnIndex("TSStepNo"));
        // Each flag is true only for a stored 1.
        hideStep = (cursor.getInt(cursor.getColumnIndex("TSHideStep"))) == 1;
        pageOrientation = cursor.getString(cursor.getColumnIndex("TSPageOrientation"));
        pageBreak = cursor.getString(cursor.getColumnIndex("TSPageBreak"));
        headingStyle = cursor.getString(cursor.getColumnIndex("TSHeadingStyle"));
        // Only the numeric ids are read here; dropDownList, checkList and stepOptions stay null.
        dropDownListId = cursor.getInt(cursor.getColumnIndex("TSDropDownListID"));
        checkListId = cursor.getInt(cursor.getColumnIndex("TSCheckListID"));
        checkListColumns = cursor.getInt(cursor.getColumnIndex("TSCheckListColumns"));
        checkListComments = (cursor.getInt(cursor.getColumnIndex("TSCheckListComments"))) == 1;
        // On tables upgraded with ALTER_SQL_V5, rows that existed before the upgrade read 0 here.
        escalationId = cursor.getInt(cursor.getColumnIndex("TSEscalationID"));
        categoryId = cursor.getInt(cursor.getColumnIndex("TSCategoryID"));
    }
}
