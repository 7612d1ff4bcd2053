/*
 * Holds the server's reply to a save, read by Jackson from the keys ID, YourID, Success, Response
 * and DontRetry, with unknown keys ignored. The constants double as the JSON keys, so changing a
 * constant's value changes the mapping.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaveResponse {

    public static final String TAG = "SaveResponse";
    // Json keys
    public static final String ID = "ID";
    public static final String YourID = "YourID";
    public static final String Success = "Success";
    public static final String Response = "Response";
	public static final String DontRetry = "DontRetry";

    @JsonProperty(ID)
    private int id;
    @JsonProperty(YourID)
    private int yourId;
    @JsonProperty(Success)
    private boolean success;
    @JsonProperty(Response)
    private String response;
    /**
     * Stays false when the key is missing from the reply.
     */
    @JsonProperty(DontRetry)
    private boolean dontRetry;

    public SaveResponse() {

    }

    /**
     * Sets all five fields at once. The no-arg constructor instead leaves the ids at 0, both flags
     * false and the response null until Jackson or the setters fill them.
     */
    public SaveResponse(int id, int yourId, boolean success, String response, boolean dontRetry) {
        this.id = id;
        this.yourId = yourId;
        this.success = success;
        this.response = response;
		this.dontRetry = dontRetry;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getYourId() {
        return yourId;
    }

    public void setYourId(int yourId) {
        this.yourId = yourId;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

	public boolean getDontRetry() {

		return dontRetry;
	}

	public void setDontRetry(boolean dontRetry) {
		this.dontRetry = dontRetry;
	}
}
