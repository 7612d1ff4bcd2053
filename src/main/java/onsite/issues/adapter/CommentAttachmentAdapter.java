package onsite.issues.adapter;

import android.content.Context;

import onsite.common.adapter.AttachmentListAdapter;
import onsite.common.model.CommentAttachment;

/**
 * Attachments of the comment being edited. Only the ones not uploaded yet can be removed: the
 * server has no call that deletes an issue attachment.
 */
public class CommentAttachmentAdapter extends AttachmentListAdapter<CommentAttachment> {

    public CommentAttachmentAdapter(Context context, AttachmentListAdapter.OnAttachmentsChangedListener onAttachmentsChangedListener) {
        super(context, onAttachmentsChangedListener, false);
    }
}
