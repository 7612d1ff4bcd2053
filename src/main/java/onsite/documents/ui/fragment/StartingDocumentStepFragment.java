/*
 * First step, where the user edits the document name. After typing pauses, the trimmed name is
 * checked with Util.isInvalidWindowsFileName. The error is shown or cleared on the UI thread. A
 * valid name that differs from the current one is set on the document and marks it unsaved. save
 * keeps the result of saveDocument as the flag, so a failed save is tried again on the next call.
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

import onsite.common.util.Util;

public class StartingDocumentStepFragment extends AbstractDocumentStepFragment {
  public static final String TAG = StartingDocumentStepFragment.class.getSimpleName();
  private final static int resourceLayout = R.layout.document_start;
  private boolean isDocumentDataSaved;
  private EditText editTextDocumentName;
  private String fileNameContainsInvalidCharacters;

  public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
    AbstractDocumentStepFragment fragment = new StartingDocumentStepFragment();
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

    editTextDocumentName = (EditText) view.findViewById(R.id.documentName);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Looked up here so that the timer task only reads a field.
    fileNameContainsInvalidCharacters = getString(R.string.file_name_contains_invalid_characters);
    isDocumentDataSaved = true;
    editTextDocumentName.setText(document.getName());
    editTextDocumentName.addTextChangedListener(onDocumentNameChangedListener);
  }

  @Override
  protected void save() {
    if (!isDocumentDataSaved) {
      // If saveDocument returns false, the flag stays false and the next save tries again.
      isDocumentDataSaved = super.saveDocument();
    }
  }

  private TextWatcher onDocumentNameChangedListener = new TextWatcher() {
    private Timer timer = new Timer();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
      // Each change cancels the pending check and starts a new Timer, because a cancelled Timer
      // cannot take new tasks; only the last name in a burst is checked.
      timer.cancel();
      timer = new Timer();
      final String text = s.toString();
      timer.schedule(pendingEdit = new TimerTask() {
        @Override
        public void run() {
          synchronized (StartingDocumentStepFragment.this) {
            final String newDocumentName = text.trim();

            // Null when the name is valid, so the setError call below also clears an earlier
            // error.
            final String error = Util.isInvalidWindowsFileName(newDocumentName) ? fileNameContainsInvalidCharacters : null;

            // setError touches the view, so it is posted to the UI thread instead of running on
            // the timer thread.
            fragmentActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                editTextDocumentName.setError(error);
              }
            });

            // If there's an error in the name, don't allow to change it
            if (error != null) {
              return;
            }

            // A name that is only padded is unchanged after trimming; for example "Report "
            // against the stored "Report" leaves both the document and the flag as they are.
            if (!document.getName().equals(newDocumentName)) {
              document.setName(newDocumentName);
              isDocumentDataSaved = false;
            }
          }
        }
      }, WAIT_PERIOD_FOR_EDITTEXT_WATCH);
    }
  };
}
