/*
 * Holds a contact resource with name, organisation, email, phone and mobile, bound from JSON by
 * capitalised keys and stored in a table with the same six fields. The Cursor constructor reads
 * columns whose names share a prefix given by the caller. toString prints every field on its own
 * line.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {

	public static final String TAG = "Resource";
	// Json keys
	public static final String JSON_Id = "ID";
	public static final String JSON_Name = "Name";
	public static final String JSON_Organisation = "Organisation";
	public static final String JSON_Email = "Email";
	public static final String JSON_Phone = "Phone";
	public static final String JSON_Mobile = "Mobile";
	// Database
	public static final String TABLE_NAME = "OnSite$Resources";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String ORGANISATION = "organisation";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String MOBILE = "mobile";
	/**
	 * Only the name is required; every contact field may be null.
	 */
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
					"" + ID + " INTEGER PRIMARY KEY, " +
					"" + NAME + " VARCHAR NOT NULL, " +
					"" + ORGANISATION + " VARCHAR, " +
					"" + EMAIL + " VARCHAR, " +
					"" + PHONE + " VARCHAR, " +
					"" + MOBILE + " VARCHAR" +
					")", TABLE_NAME);

	@JsonProperty(JSON_Id)
	private int id;
	@JsonProperty(JSON_Name)
	private String name;
	@JsonProperty(JSON_Organisation)
	private String organisation;
	@JsonProperty(JSON_Email)
	private String email;
	@JsonProperty(JSON_Phone)
	private String phone;
	@JsonProperty(JSON_Mobile)
	private String mobile;

	public Resource() {

	}

	/**
	 * Gives a resource with only its id set; every string field stays null.
	 */
	public Resource(int resourceId) {
		this.id = resourceId;
	}

	/**
	 * Builds each column name as aliasPrefix plus a fixed suffix. With the prefix "Owner" it reads
	 * OwnerID, OwnerEmail, OwnerMobile, OwnerName, OwnerOrganisation and OwnerPhone. This lets one
	 * joined row carry several resources under different prefixes.
	 */
	public Resource(Cursor c, String aliasPrefix) {
		this();
		this.id = c.getInt(c.getColumnIndex(aliasPrefix + "ID"));
		this.email = c.getString(c.getColumnIndex(aliasPrefix + "Email"));
		this.mobile = c.getString(c.getColumnIndex(aliasPrefix + "Mobile"));
		this.name = c.getString(c.getColumnIndex(aliasPrefix + "Name"));
		this.organisation = c.getString(c.getColumnIndex(aliasPrefix + "Organisation"));
		this.phone = c.getString(c.getColumnIndex(aliasPrefix + "Phone"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrganisation() {
		return organisation;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}


	/**
	 * Uses the system line separator, so the output differs between platforms. The result opens
	 * with a brace, gives one " key=value" line per field, prints null for absent strings, and
	 * ends with a closing brace on its own line.
	 */
	@Override
	public String toString() {
		final String NEW_LINE = System.getProperty("line.separator");

		StringBuilder s = new StringBuilder("{");
		s.append(NEW_LINE).append(" id=").append(this.id);
		s.append(NEW_LINE).append(" name=").append(this.name);
		s.append(NEW_LINE).append(" organisation=").append(this.organisation);
		s.append(NEW_LINE).append(" email=").append(this.email);
		s.append(NEW_LINE).append(" phone=").append(this.phone);
		s.append(NEW_LINE).append(" mobile=").append(this.mobile);
		s.append(NEW_LINE).append("}");
		return s.toString();
	}
}
