/*
 * Read-only document step that shows the document's version number, status name, creator name and
 * formatted last-modified date. The text views are looked up in onCreateView and filled in
 * onActivityCreated from the document read after the superclass call. save() is empty because
 * nothing here can be edited.
 */
package onsite.documents.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivia.onsite.R;

import onsite.common.util.Util;

public class VersionDocumentStepFragment extends AbstractDocumentStepFragment {
   public static final String TAG = "VersionDocumentStepFragment";
   private static final int resourceLayout = R.layout.document_controltype_version;
   private TextView version;
   private TextView createdBy;
   private TextView status;
   private TextView lastModified;

   /**
    * Builds the argument bundle with the document and template-step ids, plus this step's layout
    * under VIEWSTUB_LAYOUT_ID.
    */
   public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
      AbstractDocumentStepFragment fragment = new VersionDocumentStepFragment();

      Bundle bundle = new Bundle();
      bundle.putInt(DOCUMENT_ID, documentId);
      bundle.putInt(TEMPLATE_STEP_ID, templateStepId);
      bundle.putInt(VIEWSTUB_LAYOUT_ID, resourceLayout);

      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);

      version = (TextView) view.findViewById(R.id.textViewVersion);
      createdBy = (TextView) view.findViewById(R.id.textViewCreatedBy);
      status = (TextView) view.findViewById(R.id.textViewStatus);
      lastModified = (TextView) view.findViewById(R.id.textViewLastModified);

      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);

      // Runs after onCreateView, so the text views are already bound; the version number is shown
      // as its plain string form.
      String versionName = String.valueOf(document.getVersion());
      version.setText(versionName);

      String documentStatusName = document.getDocumentStatus().getName();
      status.setText(documentStatusName);

      String userName = document.getCreator().getName();
      createdBy.setText(userName);

      // The modified date is turned into display text by the shared edit-date formatter in Util.
      String modifiedDate = Util.getDocumentEditFormatDateString(document.getModifiedDate());
      lastModified.setText(modifiedDate);
   }

   @Override
   protected void save() {
      //intentionally left blank
   }
}
