/*
 * Single-line text step. It shows documentStep's stored content and, once typing has paused for
 * WAIT_PERIOD_FOR_EDITTEXT_WATCH, copies the trimmed text back into the step and marks it unsaved.
 * save stores the step and then the document only when such an edit is pending.
 */
package onsite.documents.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvivia.onsite.R;

import java.util.Timer;
import java.util.TimerTask;

public class SinglelineTextInputDocumentStepFragment extends AbstractDocumentStepFragment {
  public static final String TAG = SinglelineTextInputDocumentStepFragment.class.getSimpleName();
  private static final int resourceLayout = R.layout.document_controltype_singleline_editbox;
  private EditText editText;
  private boolean isTextSaved;

  public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
    AbstractDocumentStepFragment fragment = new SinglelineTextInputDocumentStepFragment();
    Bundle args = new Bundle();
    args.putInt(DOCUMENT_ID, documentId);
    args.putInt(TEMPLATE_STEP_ID, templateStepId);
    args.putInt(VIEWSTUB_LAYOUT_ID, resourceLayout);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    editText = (EditText) view.findViewById(R.id.editText);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    isTextSaved = true;

    editText.setText(documentStep.getStringContent());
    // The watcher is attached after the stored text is set, so loading it does not count as an
    // edit.
    editText.addTextChangedListener(onTextEntered);
  }

  @Override
  protected void save() {
    // Nothing is written unless the debounced task has changed the content since the last save.
    if (!isTextSaved) {
      dbHelper.saveDocumentStep(documentStep);
      super.saveDocument();
      isTextSaved = true;
    }
  }

  private TextWatcher onTextEntered = new TextWatcher() {
    private Timer timer = new Timer();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
      // Debounce: the last timer and its queued task are discarded on every change, and a fresh
      // Timer is made because a cancelled one rejects new tasks.
      timer.cancel();
      timer = new Timer();
      final String text = s.toString();
      timer.schedule(pendingEdit = new TimerTask() {
        @Override
        public void run() {
          // Runs on the timer thread; the lock on the fragment guards documentStep and isTextSaved
          // while they change.
          synchronized (SinglelineTextInputDocumentStepFragment.this) {
            documentStep.setStringContent(text.trim());
            isTextSaved = false;
          }
        }
      }, WAIT_PERIOD_FOR_EDITTEXT_WATCH);
    }
  };
}
