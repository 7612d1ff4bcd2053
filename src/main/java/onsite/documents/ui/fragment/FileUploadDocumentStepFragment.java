/*
 * Lets the user attach files to one document step, from a multi-select file picker or from the
 * camera, and shows the step's attachments as rows in a LinearLayout. Picker and camera are
 * launched from the hosting activity, and the result comes back as an intent to updateData.
 * updateData feeds each returned URI to addAttachment, which rejects duplicate names, copies the
 * file into the attachment directory, saves a database row and adds it to the adapter, after which
 * the attachment loader is restarted. Each load rebuilds the adapter and the row views from the
 * cursor. Previewing opens the local copy or requests a download, and the download completes
 * through a local broadcast that is only received between onResume and onPause.
 */
package onsite.documents.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import onsite.common.adapter.AttachmentListAdapter;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.helper.IdGeneratorHelper;
import onsite.common.network.Entity;
import onsite.common.orm.DatabaseHelper;
import onsite.common.service.ServiceHelper;
import onsite.common.util.Util;
import onsite.documents.adapter.DocumentAttachmentAdapter;
import onsite.documents.loader.DocumentDetailsLoader;

public class FileUploadDocumentStepFragment extends AbstractDocumentStepFragment {

    public static final String TAG = FileUploadDocumentStepFragment.class.getSimpleName();
    /**
     * Gives a sortable timestamp for camera file names: four-digit year, month and day, an
     * underscore, then hour, minute and second.
     */
    public static final SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * The first placeholder is the upload directory and the second is the timestamp, giving a name
     * such as "<dir>/IMG_<yyyyMMdd_HHmmss>.jpg".
     */
    public static final String imageFileNamePattern = "%s/IMG_%s.jpg";
    private static final int resourceLayout = R.layout.document_controltype_file_upload;
    private LinearLayout attachmentsList;
    private DocumentAttachmentAdapter attachmentAdapter;
    private ImageButton imageButtonNewAttachment;
    private ImageButton imageButtonCamera;
    /**
     * Content URI the camera was told to write to; updateData reads it when the result carries no
     * data of its own, so it must survive recreation through the saved state.
     */
    private Uri currentPhotoFile;

    /**
     * Documents are identified by an Integer that is unboxed by putInt, so a null documentId
     * throws NullPointerException here.
     */
    public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
        AbstractDocumentStepFragment fragment = new FileUploadDocumentStepFragment();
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
        attachmentsList = (LinearLayout) view.findViewById(R.id.attachment_list);
        attachmentsList.setVisibility(View.VISIBLE);
        imageButtonNewAttachment = (ImageButton) view.findViewById(R.id.imageButtonNewAttachment);
        imageButtonCamera = (ImageButton) view.findViewById(R.id.imageButtonCamera);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the pending camera URI, so a photo result that arrives after the activity was
        // recreated still points at the right file.
        if (savedInstanceState != null) {
            this.currentPhotoFile = savedInstanceState.getParcelable(TAG);
        }

        // The adapter calls back into onAttachmentsChangedListener for reload, delete and preview
        // requests coming from its rows.
        attachmentAdapter = new DocumentAttachmentAdapter(fragmentActivity,
                onAttachmentsChangedListener);
        // First load of the rows already stored for this step; the adapter must exist before this,
        // because onLoadFinished fills it.
        onAttachmentsChangedListener.restartAttachmentLoader();
        imageButtonCamera.setOnClickListener(onClickListener);
        imageButtonNewAttachment.setOnClickListener(onClickListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Attachment loader ids are the step number plus BASE_FILE_ATTACHMENT_LOADER, as built in
        // restartAttachmentLoader, so the category check routes every step's id here.
        if (DocumentDetailsLoader.isLoaderInCategory(
                DocumentDetailsLoader.BASE_FILE_ATTACHMENT_LOADER,
                id)) {
            // args is the bundle built by restartAttachmentLoader, which carries LOADER_ID; the
            // document and step are added so the loader can select this step's rows.
            args.putInt(DOCUMENT_ID, documentId);
            args.putInt("STEP_NUMBER", templateStepId);
            return new DocumentDetailsLoader(fragmentActivity, args);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (DocumentDetailsLoader.isLoaderInCategory(
                DocumentDetailsLoader.BASE_FILE_ATTACHMENT_LOADER,
                loader.getId())) {
            // The adapter is cleared and refilled on each load, so it mirrors the database in
            // cursor order and drops rows that were deleted.
            attachmentAdapter.clear();
            if (cursor.moveToFirst()) {
                do {
                    DocumentAttachment docAtt = new DocumentAttachment(
                            cursor);
                    attachmentAdapter.add(docAtt);
                }
                while (cursor.moveToNext());
            }
            // Only the cursor's row count is used past this point, so leaving the cursor after its
            // last row does not matter.
            loadAttachmentsIntoView(cursor);

        }
        else {
            super.onLoadFinished(loader, cursor);

        }
    }

    /**
     * Reuses child views by position and trims the surplus. With 3 rows shown and a 1-row cursor,
     * position 0 is rebound and removeViews(1, 2) drops the other two. With 2 shown and 4 loaded,
     * positions 2 and 3 have no child, so new views are inflated and appended.
     */
    private void loadAttachmentsIntoView(Cursor cursor) {
        int currentCount = attachmentsList.getChildCount();
        int newCount = cursor.getCount();
        for (int position = 0; position < newCount; position++) {
            View v = attachmentsList.getChildAt(position);
            boolean newView = (v == null);
            // Passing the existing child lets the adapter rebind it; a null child makes the
            // adapter create a new view, which is then inserted at that position.
            v = attachmentAdapter.getView(position, v, attachmentsList);

            if (newView) {
                attachmentsList.addView(v, position);
            }
        }
        if (currentCount > newCount) {
            attachmentsList.removeViews(newCount, (currentCount - newCount));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter action is TAG, the same value sent as broadcast_receiver_tag with download
        // requests, so finished downloads reach localBroadcastReceiver while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(
                localBroadcastReceiver,
                new IntentFilter(TAG));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(
                localBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TAG, currentPhotoFile);
    }

    @Override
    protected void save() {
        // The pending edit is applied first so that it is counted when the op codes are read
        // below.
        attachmentAdapter.applyPendingEdit();
        // isStepSaved stops repeated saves from writing the same rows again. Only items whose op
        // code is not OP_CODE_NO_OP are written, and the flag is set only after the document
        // itself is saved.
        if (attachmentAdapter.isStepSaved() == false) {
            int count = attachmentAdapter.getCount();
            for (int i = 0; i < count; i++) {
                DocumentAttachment documentAttachment = attachmentAdapter
                        .getItem(i);
                if (documentAttachment.getOpCode() != DatabaseHelper.OP_CODE_NO_OP) {
                    dbHelper.saveDocumentAttachment(documentAttachment);
                }
            }
            super.saveDocument();
            attachmentAdapter.setStepSaved(true);
        }
    }

    /**
     * Looks the attachment up in the adapter by id; an id that is not found does nothing. The ==
     * compares an Integer with an int, so attachmentId is unboxed.
     */
    private void loadAttachment(Integer attachmentId) {
        DocumentAttachment selectedAttachment = null;
        int count = attachmentAdapter.getCount();
        for (int i = 0; i < count; i++) {
            DocumentAttachment documentAttachment = attachmentAdapter.getItem(i);
            if (documentAttachment.getId() == attachmentId) {
                selectedAttachment = documentAttachment;
                break;
            }
        }
        if (selectedAttachment != null) {
            String localPath = selectedAttachment.getLocalPath();
            // A missing or deleted local copy triggers a download into the attachment directory;
            // the result arrives through localBroadcastReceiver because broadcast_receiver_tag is
            // TAG.
            if (localPath != null && (new File(localPath)).exists()) {
                Util.openFile(fragmentActivity, (new File(localPath)));
            }
            else {
                Bundle downloadFileParameters = new Bundle();
                downloadFileParameters.putString("download_attachment_location",
                        Util.getDocumentAttachmentDirectory(fragmentActivity));
                downloadFileParameters.putString("download_attachment_action",
                        Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS.getAction());
                downloadFileParameters.putString("broadcast_receiver_tag", TAG);
                downloadFileParameters.putInt("document_id", document.getId());
                downloadFileParameters.putInt("step_number", templateStepId);
                downloadFileParameters.putInt("attachment_id", attachmentId);
                downloadFileParameters.putString("launch_file", null);
                ServiceHelper.downloadFile(fragmentActivity, downloadFileParameters);
            }
        }

    }

    @Override
    public void updateData(Intent intent) {
        // Chooses the URIs: ClipData from a multi-item pick, the data string from a single pick,
        // and otherwise (including a null intent) the camera output in currentPhotoFile.
        String[] filesURIs = null;
        if (intent != null) {
            if (intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                int count = clipData.getItemCount();
                filesURIs = new String[count];
                for (int i = 0; i < count; i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    filesURIs[i] = uri.toString();
                }
            }
            else if (intent.getDataString() != null) {
                filesURIs = new String[] {
                        intent.getDataString()
                };
            }
            else {
                // A camera result that carries neither ClipData nor data is taken to be the photo
                // written to currentPhotoFile.
                filesURIs = new String[] {
                        currentPhotoFile.toString()
                };
            }
        }
        else {
            filesURIs = new String[] {
                    currentPhotoFile.toString()
            };
        }

        // Duplicates and failed copies are skipped inside addAttachment; the other URIs are still
        // processed.
        for (String contentUri : filesURIs) {
            addAttachment(contentUri);
        }
        Util.copyDB();
        // Reloads from the database so the list shows the rows that addAttachment saved.
        onAttachmentsChangedListener.restartAttachmentLoader();
    }

    /**
     * Prefixes the name with "<documentId>.<stepNo>." unless it already starts with that prefix.
     * For example, document 12, step 3 and "report.pdf" give "12.3.report.pdf", and
     * "12.3.report.pdf" is returned unchanged.
     */
    private String getQualifiedAttachmentName(String mAttachmentName) {
        StringBuilder qualifiedAttachmentName = new StringBuilder();
        qualifiedAttachmentName.append(document.getId()).append(".").append(documentStep.getStepNo()).append(".");
        if (mAttachmentName.contains(File.separator)) {
            mAttachmentName = mAttachmentName.substring(mAttachmentName.lastIndexOf(File.separator));
        }
        if (!mAttachmentName.startsWith(qualifiedAttachmentName.toString())) {
            qualifiedAttachmentName.append(mAttachmentName);
            mAttachmentName = qualifiedAttachmentName.toString();
        }
        return mAttachmentName;
    }

    private void addAttachment(String url) {
        // A new id is drawn before the duplicate check, so a rejected file still uses up an id.
        int attachmentId = IdGeneratorHelper.getNextId(fragmentActivity);
        String attachmentName = "";
        String localAbsolutePath = null;
        long fileSize = 0;
        DocumentAttachment documentAttachment = new DocumentAttachment(attachmentId);
        documentAttachment.setDocumentId(documentId);
        documentAttachment.setStepNo(templateStepId);
        documentAttachment.setOpCode(DatabaseHelper.OP_CODE_INSERT);
        Uri contentUri = Uri.parse(url);
        // Content URIs take their name and size from an OpenableColumns query. Any other URI is
        // opened as a java.io.File, and File(URI) throws IllegalArgumentException if the URI is
        // not a file URI.
        if (contentUri != null && ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
            String[] projection = new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            };
            Cursor returnCursor = fragmentActivity.getContentResolver().query(contentUri, projection, null, null, null);
            returnCursor.moveToFirst();
            attachmentName = returnCursor.getString(0);
            // The display name is cut to the text after its last separator, so "a/b.pdf" becomes
            // "b.pdf".
            int index = attachmentName.lastIndexOf(File.separator);
            if (index != -1) {
                attachmentName = attachmentName.substring(index + 1);
            }
            // A null SIZE column leaves fileSize at 0.
            if (!returnCursor.isNull(1)) {
                fileSize = returnCursor.getLong(1);
            }
            returnCursor.close();
        }
        else {
            File localFile = new File(URI.create(url));
            attachmentName = localFile.getName();
            fileSize = localFile.length();
            localAbsolutePath = localFile.getAbsolutePath();
        }
        // Duplicates are detected by bare file name across every adapter item, which includes
        // loaded rows and files added earlier in the same batch. A duplicate shows a toast and is
        // neither copied nor saved.
        int count = attachmentAdapter.getCount();
        boolean isDuplicate = false;
        for (int i = 0; i < count; i++) {
            DocumentAttachment item = attachmentAdapter.getItem(i);
            if (attachmentName.equals(item.getFileName())) {
                isDuplicate = true;
                break;
            }
        }
        if (isDuplicate) {
            String warningMessage = String.format(
                    getString(R.string.duplicate_attachment_for_same_document_step),
                    attachmentName);
            Util.showLongDurationToast(fragmentActivity, warningMessage);
            return;
        }
        String qualifiedAttachmentName = getQualifiedAttachmentName(attachmentName);

        // The stored local path uses the qualified name, while fileName keeps the bare name that
        // the duplicate check compares.
        File attachmentFile = new File(Util.getDocumentAttachmentDirectory(fragmentActivity),
                qualifiedAttachmentName);
        documentAttachment.setLocalPath(attachmentFile.getAbsolutePath());
        documentAttachment.setFileName(attachmentName);
        documentAttachment.setFileSize(fileSize);
        documentAttachment.setContentType("");
        documentAttachment.setFileDescription("");
        // A file that could not be copied is not added.
        if (contentUri != null && ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
            if (!copyFileTo(contentUri, attachmentFile)) return;
        }
        else if (localAbsolutePath != null) {
            if (!Util.copyFileTo(localAbsolutePath, attachmentFile.getAbsolutePath(), false)) return;
            // also keep a copy in the device camera directory and register it with the media store
            String cameraDirectory = Util.getDeviceCameraDirectory(fragmentActivity);
            if (cameraDirectory != null) {
                File cameraFile = new File(cameraDirectory, attachmentName);
                Util.copyFileTo(localAbsolutePath, cameraFile.getAbsolutePath(), false);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.ImageColumns.DATA, cameraFile.getAbsolutePath());
                fragmentActivity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

        }
        // The row is saved at once with OP_CODE_INSERT. Adding it to the adapter lets later URIs
        // in the same batch see it as a duplicate.
        dbHelper.saveDocumentAttachment(documentAttachment);
        attachmentAdapter.add(documentAttachment);
    }

    /**
     * Copies the whole source through FileChannel.transferFrom, overwriting the destination. Any
     * exception is printed and swallowed; the result tells whether the copy happened.
     */
    public boolean copyFileTo(Uri copySource, File copyDestination) {
        try {

            // The source is opened read-only through the content resolver, so URIs granted by the
            // picker can be read without a file path.
            ParcelFileDescriptor parcelFileDescriptor = fragmentActivity.getContentResolver().openFileDescriptor(
                    copySource,
                    "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            FileInputStream inputStream = new FileInputStream(fileDescriptor);
            FileChannel inChannel = inputStream.getChannel();
            FileOutputStream outputStream = new FileOutputStream(copyDestination);
            FileChannel outChannel = outputStream.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();
            parcelFileDescriptor.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles both buttons, telling them apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageButtonNewAttachment:
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    // Only local content is offered, and several items may be chosen; those come
                    // back as ClipData, which updateData unpacks.
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    Intent chooserIntent = Intent.createChooser(intent, "Choose type of attachment");
                    // The request is started on the hosting activity, so the result is delivered
                    // to the activity's onActivityResult under this request code rather than to
                    // the fragment.
                    fragmentActivity.startActivityForResult(chooserIntent, PICK_ATTACHMENT_ACTIVITY_REQUEST_CODE);
                    break;
                case R.id.imageButtonCamera:

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String timeStamp = timestamp.format(new Date());
                    // For example, the upload directory plus a timestamp gives "<upload
                    // dir>/IMG_<timestamp>.jpg"; the camera writes the image there.
                    File imageFile = new File(String.format(imageFileNamePattern,
                            Util.getDocumentAttachmentUploadDirectory(fragmentActivity),
                            timeStamp));
                    // The URI is stored before the camera is launched so updateData can find the
                    // photo. The FileProvider authority must match a provider declared for the
                    // app, or getUriForFile throws IllegalArgumentException.
                    currentPhotoFile = FileProvider.getUriForFile(getActivity(),
                            "com.syvivia.onsite.MainApp.provider", imageFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoFile);
                    fragmentActivity.startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    break;
            }
        }
    };

    private AttachmentListAdapter.OnAttachmentsChangedListener onAttachmentsChangedListener = new AttachmentListAdapter.OnAttachmentsChangedListener() {

        @Override
        public void restartAttachmentLoader() {
            Bundle args = new Bundle();
            // Adding the step number to the base gives each step its own loader id inside the
            // category that onCreateLoader checks; forceLoad makes the restarted loader query at
            // once.
            int loaderId = templateStep.getStepNo() + DocumentDetailsLoader.BASE_FILE_ATTACHMENT_LOADER;
            args.putInt("LOADER_ID", loaderId);
            loaderManager.restartLoader(loaderId, args, FileUploadDocumentStepFragment.this)
                    .forceLoad();
        }

        @Override
        public void deleteAttachment(Integer attachmentId) {
            DocumentAttachment docAttToDelete = null;
            int count = attachmentAdapter.getCount();
            for (int i = 0; i < count; i++) {
                DocumentAttachment documentAttachment = attachmentAdapter
                        .getItem(i);
                if (documentAttachment.getId() == attachmentId) {
                    docAttToDelete = documentAttachment;
                    break;
                }
            }
            if (docAttToDelete != null) {
                dbHelper.deleteAttachment(docAttToDelete);
            }
            restartAttachmentLoader();
        }

        @Override
        public void previewAttachment(Integer attachmentId) {
            loadAttachment(attachmentId);
        }
    };

    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Acts only on broadcasts that contain launch_file. It points the attachment's row at
            // the downloaded file, saves it, opens the file and copies the database.
            if (bundle.containsKey("launch_file")) {
                int attachmentId = bundle.getInt("attachment_id");
                List<DocumentAttachment> documentAttachments = dbHelper.getDocumentAttachment(
                        "AttachmentID",
                        attachmentId);
                // No row for the id means the broadcast is ignored.
                if (!documentAttachments.isEmpty()) {
                    DocumentAttachment documentAttachment = documentAttachments.get(0);
                    String destinationFilePath = Util.getDocumentAttachmentFile(
                            context,
                            bundle.getString("launch_file"));
                    documentAttachment.setLocalPath(destinationFilePath);
                    dbHelper.saveDocumentAttachment(documentAttachment);
                    Util.openFile(context, new File(destinationFilePath));
                    Util.copyDB();

                }
            }

        }
    };

}
