package onsite.issues.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds issue specific details
 */
public class IssueContainer implements Parcelable {

    /**
     * Constant for logging
     */
    public static final String TAG = IssueContainer.class.getSimpleName();

    /**
     * Id of the newly created issue
     */
    private int issueId;

    /**
     * Comment id of the comment associated with the newly created issue
     */
    private int commentId;

    /**
     * Ids of attachments tied to the issue, parcelled as a list after the two int fields.
     */
    private List<Integer> attachmentIds;

    /**
     * Constructor
     */
    public IssueContainer() {
        // Zero ids and an empty list, so a fresh instance never returns a null attachment list.
        this.commentId = 0;
        issueId = 0;
        attachmentIds = new ArrayList<>();
    }

    /**
     * Constructor for creating from parcel
     *
     * @param source
     */
    public IssueContainer(Parcel source) {
        // This empty list is replaced by the list read from the parcel below.
        attachmentIds = new ArrayList<>();
        // Read order must match writeToParcel: issueId, commentId, then the list. Any mismatch
        // shifts every later value.
        issueId = source.readInt();
        commentId = source.readInt();
        attachmentIds = source.readArrayList(Integer.class.getClassLoader());
    }


    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public List<Integer> getAttachmentIds() {
        return attachmentIds;
    }

    public void setAttachmentIds(List<Integer> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    /**
     * Flatten this object
     *
     * @param parcel
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is mirrored by IssueContainer(Parcel). Change both together.
        parcel.writeInt(issueId);
        parcel.writeInt(commentId);
        parcel.writeList(attachmentIds);
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's
     *
     * @return
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator object that reconstruct the IssueContainer object from the parcel
     */
    public static final Creator CREATOR = new Parcelable.Creator() {
        public IssueContainer createFromParcel(Parcel in) {
            return new IssueContainer(in);
        }

        public IssueContainer[] newArray(int size) {
            return new IssueContainer[size];
        }
    };
}
