/*
 * Holds one chosen drop-down entry for a step of a document, both as a JSON object and as a row of
 * a local SQLite table. JSON fills itemId, name and order. The local row id, step number and
 * document id are excluded from JSON and come either from setters or from the Cursor constructor,
 * so a parsed item needs documentId and stepNo set before it is stored.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectedDropDownListItem {
    public static final String TAG = "SelectedDropDownListItem";
    public static final String TABLE_NAME = "OnSite$SelectedDropDownListItems";
    /**
     * Each row ties an item to a documentId and stepNo pair, and nothing in this schema makes that
     * pair or the item unique, so the same item can be stored more than once.
     */
    public static final String CREATE_SQL = String.format(
        "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, documentId INTEGER, stepNo INTEGER, itemId INTEGER, name VARCHAR, _order INTEGER)",
        TABLE_NAME);

    public static final String ID = "_id";
    public static final String DOCUMENT_ID = "documentId";
    public static final String STEP_NO = "stepNo";
    public static final String ITEM_ID = "itemId";
    public static final String NAME = "name";
    public static final String ORDER = "_order";

    private static final String JSON_Id = "ID";
    private static final String JSON_Name = "Name";
    private static final String JSON_Order = "Order";


    public int getItemId() {
        return itemId;
    }

    /**
     * The JSON "ID" key fills itemId, not id; id is the local row key and never comes from JSON.
     */
    @JsonProperty(JSON_Id)
    private int itemId;

    @JsonIgnore
    private int id;
    @JsonProperty(JSON_Name)
    private String name;
    @JsonProperty(JSON_Order)
    private int order;

    @JsonIgnore
    private int stepNo;
    @JsonIgnore
    private int documentId;

    public int getId() { return id; }
    public String getName() { return name; }
    public int getOrder() { return order; }
    public int getDocumentId() { return documentId; }
    public int getStepNo() { return stepNo; }

    public void setName(final String name){
        this.name = name;
    }

    public void setItemId(final int itemId){
        this.itemId = itemId;
    }

    public void setDocumentId(final int documentId){
        this.documentId = documentId;
    }
    public void setStepNo(final int stepNo){
        this.stepNo = stepNo;
    }

    public SelectedDropDownListItem() {
    }

    /**
     * Reads the row the cursor currently points at without moving it, so the query must return all
     * six columns under these constant names.
     */
    public SelectedDropDownListItem(final Cursor cursor){
        id = cursor.getInt(cursor.getColumnIndex(ID));
        itemId = cursor.getInt(cursor.getColumnIndex(ITEM_ID));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        order = cursor.getInt(cursor.getColumnIndex(ORDER));
        stepNo = cursor.getInt(cursor.getColumnIndex(STEP_NO));
        documentId = cursor.getInt(cursor.getColumnIndex(DOCUMENT_ID));


    }

}
