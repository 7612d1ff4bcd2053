/*
 * Stores a document's rendered HTML. Jackson fills the id and content from the ID and HtmlContent
 * keys. The local table keeps those two plus a modified date, which only the Cursor constructor
 * sets because JSON ignores it.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HtmlDocument {
    public static final String EMPTY_CELL = "0";

    public static final String TABLE_NAME = "OnSite$HtmlDocuments";
    public static final String ID = "_id";
    public static final String HTML_CONTENT = "htmlContent";
    public static final String MODIFIED_DATE = "modifiedDate";

    public static final String JSON_ID = "ID";
    public static final String JSON_HtmlContent = "HtmlContent";

    public static final String TAG = HtmlDocument.class.getSimpleName();

    public static final String CREATE_SQL = String.format("CREATE TABLE %s (" +
            "%s INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "%s VARCHAR, "+
            "%s VARCHAR)", TABLE_NAME, ID, HTML_CONTENT, MODIFIED_DATE);

    @JsonProperty(JSON_ID)
    private int id;
    @JsonProperty(JSON_HtmlContent)
    private String htmlContent;
    /**
     * Ignored by Jackson, so a server payload never sets it; it comes only from the stored row,
     * and no accessor exposes it outside this class.
     */
    @JsonIgnore
    private String modifiedDate;


    public HtmlDocument() {}

    /**
     * Reads the current row only, so the cursor must already be positioned on a row that has all
     * three columns.
     */
    public HtmlDocument(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(ID));
        this.htmlContent = cursor.getString(cursor.getColumnIndex(HTML_CONTENT));
        this.modifiedDate = cursor.getString(cursor.getColumnIndex(MODIFIED_DATE));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

}
