/*
 * Reply to a document sign-off: the base save-response fields plus the signer's staff id and the
 * resulting status id. Jackson sets both fields directly, since there are no setters.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DocumentSignoffSaveResponse extends SaveResponse {
	public static final String TAG = "DocumentSignoffSaveResponse";
	
	public static final String StaffID = "StaffID";
	public static final String StatusID = "StatusID";
	
	@JsonProperty(StaffID)
	private int staffId;
	
	@JsonProperty(StatusID)
	private int statusId;
	
	public DocumentSignoffSaveResponse() {
		super();
	}
	
	public int getStaffId()
	{
		return this.staffId;
	}
	
	public int getStatusId()
	{
		return this.statusId;
	}
}
