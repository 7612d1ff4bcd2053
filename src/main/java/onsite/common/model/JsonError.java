/*
 * Carries an error reply with Message, StackTrace and ExceptionType, and leaves out null fields
 * when it is written back to JSON. Unlike the other models it has no ignoreUnknown, so under
 * Jackson's default settings an extra key fails the read.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonError {

	@JsonProperty("Message")
	private String Message;
	/**
	 * Typed as Object so that a stack trace given as text, as an array or as a nested object can
	 * bind without a fixed shape.
	 */
	@JsonProperty("StackTrace")
	private Object StackTrace;
	@JsonProperty("ExceptionType")
	private String ExceptionType;

	/**
	 * 
	 * @return The Message
	 */
	@JsonProperty("Message")
	public String getMessage() {
		return Message;
	}

	/**
	 * 
	 * @param Message
	 *            The Message
	 */
	@JsonProperty("Message")
	public void setMessage(String Message) {
		this.Message = Message;
	}

	/**
	 * 
	 * @return The StackTrace
	 */
	@JsonProperty("StackTrace")
	public Object getStackTrace() {
		return StackTrace;
	}

	/**
	 * 
	 * @param StackTrace
	 *            The StackTrace
	 */
	@JsonProperty("StackTrace")
	public void setStackTrace(Object StackTrace) {
		this.StackTrace = StackTrace;
	}

	/**
	 * 
	 * @return The ExceptionType
	 */
	@JsonProperty("ExceptionType")
	public String getExceptionType() {
		return ExceptionType;
	}

	/**
	 * 
	 * @param ExceptionType
	 *            The ExceptionType
	 */
	@JsonProperty("ExceptionType")
	public void setExceptionType(String ExceptionType) {
		this.ExceptionType = ExceptionType;
	}

}
