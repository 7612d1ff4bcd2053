package onsite.documents.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvivia.onsite.R;

import java.util.Timer;
import java.util.TimerTask;

import onsite.common.adapter.AttachmentListAdapter;
import onsite.common.model.DocumentAttachment;
import onsite.common.orm.DatabaseHelper;
import onsite.documents.ui.fragment.AbstractDocumentStepFragment;

public class DocumentAttachmentAdapter extends AttachmentListAdapter<DocumentAttachment> {
	
	private boolean isStepSaved = true;
	// The description edit still waiting for its quarter second; applyPendingEdit applies it at
	// once. Its task holds this adapter's lock while it changes the attachment.
	private TimerTask pendingEdit;
	
	public DocumentAttachmentAdapter(Context context, AttachmentListAdapter.OnAttachmentsChangedListener onAttachmentsChangedListener) {
		super(context, onAttachmentsChangedListener, true);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
	   
		DocumentAttachment documentAttachment = getItem(position);
	    
	    EditText fileDescription = (EditText) view.findViewById(R.id.fileDescription);
	    // The row position is kept on the view, so the delayed task reads the item for the row the
	    // view currently shows.
	    fileDescription.setTag(Integer.valueOf(position));
	    fileDescription.setVisibility(EditText.VISIBLE);
	    fileDescription.setText(documentAttachment.getFileDescription());
	    // A recycled view keeps the one watcher it was given, which reads its row from the tag.
	    if (convertView == null) {
	        fileDescription.addTextChangedListener(new DescriptionTextWatcher(fileDescription));
	    }
	    return view;
	}
	
	
	private class DescriptionTextWatcher implements TextWatcher {

		private Timer timer = new Timer();
		private EditText editText;
		
		public DescriptionTextWatcher(EditText editText) {
			this.editText = editText;
		}
		 
		@Override
		public void afterTextChanged(final Editable s) {
			// Each edit cancels the pending update, so the model changes only after 250 ms without
			// typing.
			timer.cancel();
            timer = new Timer();
			// The row and the text are read on the UI thread, as they are typed.
			final DocumentAttachment documentAttachment = getItem((Integer) editText.getTag());
			final String text = s.toString();
			TimerTask timerTask = new TimerTask() {
				@Override
			    public void run() {
					 // This runs on the Timer thread, not the UI thread.
					 synchronized (DocumentAttachmentAdapter.this) {
						 String attachmentDescription = documentAttachment.getFileDescription();
						 // Nothing is marked changed when the text equals the stored description,
						 // e.g. after setText restores it.
						 if(!attachmentDescription.equals(text)){
							 documentAttachment.setFileDescription(text);
							 // an unchanged attachment becomes an update
							 if(documentAttachment.getOpCode() == DatabaseHelper.OP_CODE_NO_OP){
								 documentAttachment.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
							 }
							 isStepSaved = false;
						 }
					 }
				}
	        };
	        
	        timer.schedule(pendingEdit = timerTask, AbstractDocumentStepFragment.WAIT_PERIOD_FOR_EDITTEXT_WATCH);
	       
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		
		}

	}

	/**
	 * Applies the description edit still waiting for its delay, so that a save takes it.
	 */
	public synchronized void applyPendingEdit() {
		if (pendingEdit != null) {
			pendingEdit.cancel();
			pendingEdit.run();
			pendingEdit = null;
		}
	}

	/**
	 * Becomes false after any description edit. Only setStepSaved sets it back.
	 */
	public boolean isStepSaved() {
		return isStepSaved;
	}

	public void setStepSaved(boolean saved) {
		this.isStepSaved = saved;
	}

}
