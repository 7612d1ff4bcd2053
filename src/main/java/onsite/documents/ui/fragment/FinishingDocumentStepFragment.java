/*
 * Final step of a document: it edits the due date and the document status. Statuses are loaded
 * into a spinner by a DocumentDetailsLoader whose query is narrowed by the template's sign-off
 * setting, and the spinner is set to the document's current status. Picking a status or a date
 * changes the in-memory document and clears isDocumentDataSaved, and save() writes the document
 * only while that flag is false. Dates come from a DatePickerFragment that targets this fragment
 * and returns through process, and updateData reloads the document and the status list.
 */
package onsite.documents.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.util.Date;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStatus;
import onsite.common.model.Resource;
import onsite.common.model.Template;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.util.Util;
import onsite.documents.loader.DocumentDetailsLoader;

public class FinishingDocumentStepFragment extends AbstractDocumentStepFragment {

    public static final String TAG = FinishingDocumentStepFragment.class.getSimpleName();
    private static final int REQUEST_CODE_DATE_SET = 0;
    private static final int resourceLayout = R.layout.document_finish;
    private EditText editTextDueDate;
    private ImageButton imageButtonCalendar;
    private Spinner spinnerDocumentStatus;
    private SimpleCursorAdapter documentStatusAdapter;
    /**
     * True while the in-memory document has no unsaved change; it is set on view creation and
     * cleared by every edit path.
     */
    private boolean isDocumentDataSaved;

    public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
        AbstractDocumentStepFragment fragment = new FinishingDocumentStepFragment();
        Bundle args = new Bundle();
        args.putInt(DOCUMENT_ID, documentId);
        args.putInt(TEMPLATE_STEP_ID, templateStepId);
        args.putInt(VIEWSTUB_LAYOUT_ID, resourceLayout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        isDocumentDataSaved = true;
        spinnerDocumentStatus = (Spinner) view.findViewById(R.id.spinnerDocumentStatus);
        editTextDueDate = (EditText) view.findViewById(R.id.editTextDate);
        imageButtonCalendar = (ImageButton) view.findViewById(R.id.imageButtonCalendar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageButtonCalendar.setOnClickListener(onClickListener);

        // A null due date leaves the field empty.
        Date value = document.getDueDate();
        if (value != null) {
            editTextDueDate.setText(Util.getUIFormatDateString(value));
        }

        documentStatusAdapter = new DocumentStatusAdapter(fragmentActivity);
        spinnerDocumentStatus.setAdapter(documentStatusAdapter);
        documentStatusAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        startLoader();
    }

    private void startLoader() {
        Bundle args = new Bundle();

        // Creator sign-off takes precedence over role sign-off; if neither is allowed, the
        // sign-off field is ignored in the status query.
        int signOffType = DatabaseHelper.DOCUMENT_STATUS_IGNORE_SIGN_OFF_FIELD;
        Template template = document.getTemplate();
        if (template.getCreatorCanSignoff()) {
            signOffType = DatabaseHelper.DOCUMENT_STATUS_FOR_CREATOR_CAN_SIGN_OFF;
        }
        else if (template.getRoleCanSignoff()) {
            signOffType = DatabaseHelper.DOCUMENT_STATUS_FOR_ROLE_CAN_SIGN_OFF;
        }

        int loaderId = DocumentDetailsLoader.BASE_DOCUMENT_STATUS_LOADER;

        args.putInt("LOADER_ID", loaderId);
        args.putInt("SIGN_OFF", signOffType);

        // Using restartLoader with forceLoad queries again on each call, even when a loader with
        // this id already exists.
        loaderManager.restartLoader(loaderId, args, this)
                .forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_DOCUMENT_STATUS_LOADER, id)) {
            return new DocumentDetailsLoader(fragmentActivity, args);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_DOCUMENT_STATUS_LOADER, loader.getId())) {
            documentStatusAdapter.changeCursor(cursor);
            documentStatusAdapter.notifyDataSetChanged();

            // Finds the spinner position of the document's current status. If the id is not in the
            // list, position 0 is used.
            int idColumnIndex = cursor.getColumnIndex("_id");
            int count = cursor.getCount();
            int documentStatusId = document.getDocumentStatus().getId();
            int currentPosition = 0;
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                int currentId = cursor.getInt(idColumnIndex);
                if (documentStatusId == currentId) {
                    currentPosition = i;
                    break;
                }
            }
            // The listener is detached while the selection is set, so showing the current status
            // does not mark the document unsaved or create a signature.
            spinnerDocumentStatus.setOnItemSelectedListener(null);
            spinnerDocumentStatus.setSelection(currentPosition, false);
            spinnerDocumentStatus.setOnItemSelectedListener(onItemSelectedListener);
        }
        else {
            super.onLoadFinished(loader, cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (DocumentDetailsLoader.isLoaderInCategory(
                DocumentDetailsLoader.BASE_DOCUMENT_STATUS_LOADER,
                loader.getId())) {
            // Clears the adapter's cursor before the loader releases it.
            documentStatusAdapter.swapCursor(null);
        }
        super.onLoaderReset(loader);
    }

    @Override
    public void updateData(Intent intent) {
        // Takes the stored copy of the document, marks it unsaved so the next save() writes it,
        // and reloads statuses for its template.
        document = dbHelper.getDocument(document.getId());
        isDocumentDataSaved = false;
        startLoader();
    }

    @Override
    protected void save() {
        if (!isDocumentDataSaved) {
            // The flag takes saveDocument's result, so a failed save stays unsaved and is tried
            // again on the next call.
            isDocumentDataSaved = super.saveDocument();
        }
    }

    @Override
    public void process(int requestCode, Bundle bundle) {
        switch (requestCode) {
            case REQUEST_CODE_DATE_SET:
                // The picker returns the date under TAG. A null date clears both the field and the
                // due date; otherwise the date is round-tripped through the user input format, so
                // the stored value matches the text shown.
                Date dateInDBFormat = (Date) bundle.getSerializable(TAG);
                CharSequence uiFormat = "";
                if (dateInDBFormat != null) {
                    uiFormat = Util.getUserInputFormatDateString(dateInDBFormat);
                    dateInDBFormat = Util.getUserInputFormatDate(uiFormat.toString());
                }
                document.setDueDate(dateInDBFormat);
                editTextDueDate.setText(uiFormat);
                isDocumentDataSaved = false;
                break;
        }
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Without a row view there is no tag to read the status id from.
            if (view == null) {
                return;
            }
            switch (parent.getId()) {
                case R.id.spinnerDocumentStatus:
                    // The status id is read from the row view's tag, not from the position or id
                    // arguments.
                    Integer statusId = (Integer) ((TextView) view).getTag();
                    DocumentStatus newDocumentStatus = dbHelper.getDocumentStatus(statusId);
                    // A signed-off status is swapped for the status whose id is completedStatusId.
                    // A signature for the current staff resource, dated now, is inserted straight
                    // into the database before save() runs, and each such selection inserts
                    // another one.
                    if(newDocumentStatus.isSignedOff()) {
                        int completedStatusId = 4;
                        newDocumentStatus = dbHelper.getDocumentStatus(completedStatusId);
                        Resource resource = dbHelper.getCurrentStaffResource();
                        DocumentSignature signature = new DocumentSignature();
                        signature.setOpCode(DatabaseHelper.OP_CODE_INSERT);
                        signature.setResourceId(resource.getId());
                        signature.setDocumentId(documentId);
                        signature.setDate(Util.getDBFormatDateString(new Date()).toString());
                        dbHelper.saveDocumentSignature(signature);
                    }
                    document.setDocumentStatus(newDocumentStatus);
                    isDocumentDataSaved = false;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picker targets this fragment with REQUEST_CODE_DATE_SET, the case that process
            // handles.
            DialogFragment newFragment = DatePickerFragment.newInstance(TAG,
                    R.string.select_date,
                    false);
            newFragment.setTargetFragment(FinishingDocumentStepFragment.this,
                    REQUEST_CODE_DATE_SET);
            newFragment.show(getFragmentManager(), DatePickerFragment.TAG);
        }
    };

    /**
     * Binds spinnerLayout rows to DOCUMENT_STATUS_FROM_COLUMN, with "_id" as the value that
     * onLoadFinished matches against the document's status.
     */
    private class DocumentStatusAdapter extends CustomSimpleCursorAdapter {

        public DocumentStatusAdapter(Context context) {
            super(context,
                    spinnerLayout,
                    DOCUMENT_STATUS_FROM_COLUMN,
                    "_id");
        }
    }
}
