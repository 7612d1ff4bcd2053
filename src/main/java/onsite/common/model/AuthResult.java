package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to a sign-in. An error code of 0 with no message means the request never got an
 * answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResult {

    public static final String JSON_AuthDone = "AuthDone";
    public static final String JSON_ErrorCode = "ErrorCode";
    public static final String JSON_ErrorMessage = "ErrorMessage";

    @JsonProperty(JSON_AuthDone)
    private boolean authDone;

    @JsonProperty(JSON_ErrorCode)
    private int errorCode;

    @JsonProperty(JSON_ErrorMessage)
    private String errorMessage;

    public boolean isAuthDone() {
        return authDone;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
