/*
 * Multiline text step. It shows the stored content with its line-break markup turned into
 * newlines. After typing pauses for WAIT_PERIOD_FOR_EDITTEXT_WATCH, it writes the trimmed text,
 * turned back into line-break markup, into documentStep and marks the step unsaved. save then
 * stores the step and the document once for each such change.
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

import onsite.common.util.RichTextUtil;

public class MultilineTextInputDocumentStepFragment extends AbstractDocumentStepFragment {
  public static final String TAG = MultilineTextInputDocumentStepFragment.class.getSimpleName();
  private static final int resourceLayout = R.layout.document_controltype_multiline_editbox;
  private EditText editText;
  private boolean isTextSaved;

  public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
    AbstractDocumentStepFragment fragment = new MultilineTextInputDocumentStepFragment();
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

    editText.setText(RichTextUtil.convertLineBreakToNewLine(documentStep.getStringContent()));
    // The watcher is added after setText, so filling in the stored content does not mark the step
    // unsaved.
    editText.addTextChangedListener(onTextEntered);
  }

  @Override
  protected void save() {
    // Writes only after a debounced edit has been applied since the last save.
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
      // Each edit cancels the previous timer together with its pending task, so only the last edit
      // of a burst is applied. A new Timer is needed because a cancelled Timer cannot schedule
      // tasks again.
      timer.cancel();
      timer = new Timer();
      final String text = s.toString();
      timer.schedule(pendingEdit = new TimerTask() {
        @Override
        public void run() {
          // The task runs on the timer's own thread, so it locks the fragment while it changes the
          // shared step and flag.
          synchronized (MultilineTextInputDocumentStepFragment.this) {
            documentStep.setStringContent(RichTextUtil.convertNewLineToLineBreak(text.trim()));
            isTextSaved = false;
          }
        }
      }, WAIT_PERIOD_FOR_EDITTEXT_WATCH);
    }
  };
}
