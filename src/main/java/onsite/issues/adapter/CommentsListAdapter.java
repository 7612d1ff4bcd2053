package onsite.issues.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvivia.onsite.R;

import java.io.File;

import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.network.Entity;
import onsite.common.orm.DatabaseHelper;
import onsite.common.service.ServiceHelper;
import onsite.common.util.RichTextUtil;
import onsite.common.util.Util;
import onsite.issues.ui.EditActivity;

/**
 * Rows of an issue's comments, each with its attachments. An attachment stored on the device
 * opens at once; any other is downloaded first and opened when CommentsListFragment hears of it.
 */
public class CommentsListAdapter extends CursorAdapter {

    private final FragmentActivity fragmentActivity;
    private final LayoutInflater inflater;
    private final DatabaseHelper dbHelper;
    private int issueId;
    private int projectId;

    public CommentsListAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity, null, 0);
        this.fragmentActivity = fragmentActivity;
        inflater = LayoutInflater.from(fragmentActivity);
        dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.comment_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final Comment comment = new Comment(cursor, true);
        ((TextView) view.findViewById(R.id.textViewCommentText))
                .setText(RichTextUtil.convertLineBreakToNewLine(comment.getComment()));
        ((TextView) view.findViewById(R.id.textViewCommentCreator)).setText(comment.getCreator().getName());
        ((TextView) view.findViewById(R.id.textViewCommentCreatedDate))
                .setText(Util.convertDateStringToUIFormatDateString(comment.getCreated()));
        view.findViewById(R.id.imageButtonEditComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fragmentActivity, EditActivity.class);
                intent.putExtra(EditActivity.PERFORM_ENTITY_ACTION, EditActivity.ENTITY_ACTIONS.EDIT.ordinal());
                intent.putExtra(EditActivity.UNIPHI_ENTITY, EditActivity.UNIPHI_ENTITIES.COMMENT.ordinal());
                intent.putExtra("project_number", projectId);
                intent.putExtra("issue_number", issueId);
                intent.putExtra("comment_number", comment.getId());
                fragmentActivity.startActivityForResult(intent, 1);
            }
        });

        LinearLayout attachmentList = view.findViewById(R.id.attachment_list);
        attachmentList.removeAllViews();
        for (final CommentAttachment attachment : dbHelper.getCommentAttachment("comment_id", comment.getId())) {
            TextView fileName = (TextView) inflater.inflate(R.layout.download_attachment_item, attachmentList, false);
            fileName.setText(attachment.getFileName());
            fileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(attachment);
                }
            });
            attachmentList.addView(fileName);
        }
    }

    private void openAttachment(CommentAttachment attachment) {
        // The stored copy may have arrived since the row was bound.
        String localPath = dbHelper.getCommentAttachment("CA._id", attachment.getId()).get(0).getLocalPath();
        if (localPath != null && new File(localPath).exists()) {
            Util.openFile(fragmentActivity, new File(localPath));
            return;
        }
        Bundle data = new Bundle();
        data.putString(ServiceHelper.DOWNLOAD_ATTACHMENT_ACTION, Entity.DOWNLOAD_ISSUE_ATTACHMENTS.getAction());
        data.putString(ServiceHelper.DOWNLOAD_ATTACHMENT_LOCATION, Util.getIssueAttachmentDirectory(fragmentActivity));
        data.putInt(ServiceHelper.ATTACHMENT_ID, attachment.getId());
        data.putInt(ServiceHelper.ISSUE_ID, issueId);
        data.putInt(ServiceHelper.COMMENT_ID, attachment.getCommentId());
        ServiceHelper.downloadFile(fragmentActivity, data);
    }
}
