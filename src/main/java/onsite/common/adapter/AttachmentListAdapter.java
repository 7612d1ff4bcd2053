/*
 * ArrayAdapter that shows each attachment as an upload_attachment_item row with its bare file
 * name, a readable size and a remove button, and reports taps to a listener supplied by the host.
 * Each row view and its remove button carry the attachment id as their view tag. The two shared
 * click listeners read that tag back and call deleteAttachment or previewAttachment with it. The
 * remove button is shown when the user-permission flag is set or when the attachment's id is
 * negative.
 */
package onsite.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvivia.onsite.R;

import java.io.File;
import java.text.DecimalFormat;

import onsite.common.model.AbstractAttachment;

public class AttachmentListAdapter<T extends AbstractAttachment> extends ArrayAdapter<T> {

    public static final String TAG = "AttachmentListAdapter";

    /**
     * The id passed to each callback is parsed from the tag of the view that was tapped.
     */
    public interface OnAttachmentsChangedListener {
        void deleteAttachment(Integer id);
        void previewAttachment(Integer id);
        void restartAttachmentLoader();
    }

    private OnAttachmentsChangedListener onAttachmentsChangedListener;

    private boolean userAllowedToDeleteAttachments;

    /**
     * Overwritten with the current row's id on every getView call; the click listeners ignore it
     * and read the id from the tapped view's tag instead.
     */
    private int attachmentId;

    public AttachmentListAdapter(Context context, OnAttachmentsChangedListener onAttachmentsChangedListener, boolean userAllowedToDeleteAttachments) {
        // Passing textViewFileName lets ArrayAdapter inflate or reuse the layout and fill that
        // view with the item's toString(); getView then replaces that text with the bare file
        // name.
        super(context, R.layout.upload_attachment_item, R.id.textViewFileName);
        this.onAttachmentsChangedListener = onAttachmentsChangedListener;
        this.userAllowedToDeleteAttachments = userAllowedToDeleteAttachments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        AbstractAttachment attachment = getItem(position);
        attachmentId = attachment.getId();

        TextView textViewFileSize = (TextView) v.findViewById(R.id.textViewFileSize);
        EditText fileDescription = (EditText) v.findViewById(R.id.fileDescription);

        long fileSize = attachment.getFileSize();
        // Both branches set the text, because convertView may be a recycled row still showing
        // another attachment's size; a size of 0 shows blank.
        if (fileSize != 0) {
            textViewFileSize.setText(textify(fileSize));
        }
        else {
            textViewFileSize.setText("");
        }

        String absoluteFileName = attachment.getFileName();
        // lastIndexOf gives -1 when there is no separator, so +1 keeps the whole name;
        // "/sdcard/docs/photo.jpg" becomes "photo.jpg".
        String fileNameOnly = absoluteFileName.substring(absoluteFileName.lastIndexOf(File.separator) + 1);

        TextView textViewFileName = (TextView) v.findViewById(R.id.textViewFileName);
        textViewFileName.setText(fileNameOnly);

        // The file description field is not shown
        fileDescription.setVisibility(View.GONE);
        // Cleared because a recycled row could still hold text from an earlier item.
        fileDescription.setText("");

        ImageButton cancelButton = (ImageButton) v.findViewById(R.id.imageButtonCancel);

        // Attachments with a negative id can always be removed
        boolean allowDelete = userAllowedToDeleteAttachments || attachment.getId() < 0;
        // The tag is reset on every bind so a recycled button reports this row's id; INVISIBLE
        // hides the button but keeps its layout space.
        if (allowDelete) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setTag(attachmentId);
            cancelButton.setOnClickListener(cancelListener);
        }
        else {
            cancelButton.setVisibility(View.INVISIBLE);
        }

        v.setOnClickListener(attachmentPreviewListener);
        v.setTag(attachmentId);

        return v;
    }

    /**
     * Sizes under 1024 show raw bytes, then MB is tried before KB so the largest unit at or above
     * 1 wins. For example, 1023 gives "1023 B", 1536 gives "1.50 KB", and 1048576 gives "1.00 MB".
     * DecimalFormat follows the default locale, so the decimal separator may be a comma.
     */
    private String textify(long initialFileSize) {
        double tempFileSize = (double) initialFileSize;
        double convertedKB = tempFileSize / 1024.0;
        double convertedMB = tempFileSize / (1024.0 * 1024.0);

        DecimalFormat df = new DecimalFormat("0.00");
        if (initialFileSize < 1024) {
            return initialFileSize + " B";
        }
        else if(convertedMB >= 1) {
            return df.format(convertedMB).concat(" MB");
        }
        else if(convertedKB >= 1) {
            return df.format(convertedKB).concat(" KB");
        }
        return "";
    }

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was stored as an Integer, so toString followed by parseInt recovers the same
            // id.
            Integer attachmentId = Integer.parseInt(v.getTag().toString());
            onAttachmentsChangedListener.deleteAttachment(attachmentId);
        }
    };

    private View.OnClickListener attachmentPreviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer attachmentId = Integer.parseInt(v.getTag().toString());
            onAttachmentsChangedListener.previewAttachment(attachmentId);
        }
    };

}
