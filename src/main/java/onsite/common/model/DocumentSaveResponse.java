/*
 * Reply to a document save: the base save-response fields plus the document's chain id and
 * version, read by Jackson from "ChainID" and "Version".
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentSaveResponse extends SaveResponse {
	public static final String TAG = "DocumentSaveResponse";
	public static final String ChainID = "ChainID";
	public static final String Version = "Version";

	@JsonProperty(ChainID)
	private int chainId;

	@JsonProperty(Version)
	private int version;

	public DocumentSaveResponse() {
		super();
	}

	/**
	 * Passes the first five arguments to SaveResponse in the same order and keeps the last two
	 * here.
	 */
	public DocumentSaveResponse(int id, int opCode, boolean hasError,
			String errorText, boolean canRetry, int chainId, int version) {
		super(id, opCode, hasError, errorText, canRetry);
		this.chainId = chainId;
		this.version = version;
	}

	public int getChainId() {
		return chainId;
	}

	public void setChainId(int chainId) {
		this.chainId = chainId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
