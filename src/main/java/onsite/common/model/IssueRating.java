/*
 * Describes an issue rating with an icon, adding the icon to the id, order and name inherited from
 * AbstractNameOrderPair; JSON fills the icon from the Icon key and unknown keys are ignored.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueRating extends AbstractNameOrderPair{

	public static final String TAG = "IssueRating";
	// Json keys
	public static final String JSON_Icon = "Icon";
	// Database
	public static final String TABLE_NAME = "OnSite$IssueRating";
	public static final String ICON = "icon";
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
			"_id INTEGER PRIMARY KEY, " +
			"" + ICON + " VARCHAR NOT NULL, " +
			"_order INTEGER NOT NULL, " +
			"name VARCHAR NOT NULL" + 
			")", TABLE_NAME);
	
	@JsonProperty(JSON_Icon)
	private String icon;
	
	public IssueRating() {
		
	}
	
	public IssueRating(int ratingId) {
		super(ratingId);
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	/**
	 * Reads the aliased columns RatingID, RatingOrder, RatingName and RatingIcon rather than the
	 * table's own names, so the query must select them under those aliases.
	 */
	public IssueRating(Cursor c) {
		this();
		id = c.getInt(c.getColumnIndex("RatingID"));
		order = c.getInt(c.getColumnIndex("RatingOrder"));
		name = c.getString(c.getColumnIndex("RatingName"));
		icon = c.getString(c.getColumnIndex("RatingIcon"));
	}
}
