package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of comment and document attachments. Two attachments are equal when their ids are, which
 * lets an edited list be matched against the stored one.
 */
public abstract class AbstractAttachment {

    public static final String JSON_Id = "ID";
    public static final String JSON_FileName = "FileName";
    public static final String JSON_FileSize = "FileSize";
    public static final String JSON_ContentType = "ContentType";

    @JsonProperty(JSON_Id)
    protected int id;

    @JsonIgnore
    protected int opCode;

    @JsonProperty(JSON_FileName)
    protected String fileName;

    @JsonProperty(JSON_FileSize)
    protected long fileSize;

    @JsonProperty(JSON_ContentType)
    protected String contentType;

    public AbstractAttachment() {
    }

    public AbstractAttachment(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractAttachment) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
