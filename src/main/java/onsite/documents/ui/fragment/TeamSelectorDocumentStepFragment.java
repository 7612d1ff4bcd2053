/*
 * Lets the user tick which team resources belong to a document step, with one checkbox per row
 * returned by a team-selector loader. The selection is kept in a map from resource id to checked
 * state. It is seeded from saved instance state when the fragment is recreated, and from the
 * database otherwise. Clicks update the map and mark the list as changed. save() writes the map to
 * the database only when something changed, and onSaveInstanceState parcels the map so recreation
 * keeps unsaved ticks. The loader is restarted on every onStart, which runs after
 * onActivityCreated has built the click listener, so each rebuilt row gets a listener.
 */
package onsite.documents.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import onsite.documents.loader.DocumentDetailsLoader;

public class TeamSelectorDocumentStepFragment extends AbstractDocumentStepFragment {

   public final static String TAG = TeamSelectorDocumentStepFragment.class.getSimpleName();
   private static final int resourceLayout = R.layout.document_controltype_team_selector;
   private static final int itemLayout = R.layout.document_controltype_team_selector_item;
   /**
    * Kept from onCreateView so loadItemsIntoTableLayout can inflate rows later, after the loader
    * delivers its cursor.
    */
   private LayoutInflater inflater;
   private LinearLayout linearLayout;
   private OnClickListener onClickListener;
   private SparseBooleanArray checkedResources;
   /**
    * Dirty flag: false means checkbox changes exist that save() has not yet written.
    */
   private boolean isTeamSelectorListSaved;

   public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {

      AbstractDocumentStepFragment fragment = new TeamSelectorDocumentStepFragment();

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
      this.inflater = inflater;

      linearLayout = (LinearLayout) view.findViewById(R.id.viewStub);
      // Starts as true so save() does nothing until a checkbox is actually clicked.
      isTeamSelectorListSaved = true;
      // A fresh map each time the view is created; onActivityCreated fills it before any rows are
      // built.
      checkedResources = new SparseBooleanArray();

      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);

      if (savedInstanceState != null) {
         // Read back under TAG, the same key onSaveInstanceState writes, so ticks survive
         // recreation even if they were never saved.
         CheckedResourcesParcelable checkedResourcesParcelable = ((CheckedResourcesParcelable)
               savedInstanceState.getParcelable(TAG));

         checkedResources = checkedResourcesParcelable.getCheckedResources();
      } else {
         // First creation: every stored selection is entered as true; resources absent from the
         // map later show as unchecked.
         for (Integer id : dbHelper.getSelectedTeamResourceItems(documentId, templateStepId)) {
            checkedResources.put(id, true);
         }
      }
      // Created here rather than in onCreateView; rows are built from onStart onward, which comes
      // later, so setOnClickListener never receives null.
      onClickListener = new CheckBoxClickListener();
   }

   @Override
   public void onStart() {
      super.onStart();

      Bundle b = new Bundle();
      // Team step loader ids start at 700
      int loaderId = templateStep.getStepNo() + DocumentDetailsLoader.BASE_TEAM_SELECTOR_LOADER;

      // The same id is also passed inside the args, so the loader receives it along with the
      // project id added in onCreateLoader.
      b.putInt("LOADER_ID", loaderId);
      // restartLoader drops any earlier result, so the checkbox list is rebuilt from fresh data on
      // every start; forceLoad starts the query at once.
      loaderManager.restartLoader(loaderId, b, this).forceLoad();
   }

   @Override
   protected void save() {
      // Unchanged selections skip both the database write and saveDocument.
      if (!isTeamSelectorListSaved) {
         dbHelper.saveSelectedTeamResourceItems(documentId, templateStepId, checkedResources);
         super.saveDocument();
         isTeamSelectorListSaved = true;
      }
   }

   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      Loader<Cursor> loader;

      // Only ids in the team-selector range get a DocumentDetailsLoader; all other ids fall
      // through to the superclass.
      if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_TEAM_SELECTOR_LOADER, loaderId)) {
         // Adds the current project's id to the bundle built in onStart, under "INTEGER_ID".
         args.putInt("INTEGER_ID", project.getId());
         loader = new DocumentDetailsLoader(fragmentActivity, args);
      } else {
         loader = super.onCreateLoader(loaderId, args);
      }
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

      if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_TEAM_SELECTOR_LOADER, loader.getId())) {
         loadItemsIntoTableLayout(cursor);
      } else {
         super.onLoadFinished(loader, cursor);
      }
   }

   private class CheckBoxClickListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         CheckBox checkBox = (CheckBox) v;
         boolean isChecked = checkBox.isChecked();
         // The tag holds the resource _ID set when the row was built, so the click maps straight
         // to a key in checkedResources.
         int id = (Integer) checkBox.getTag();
         // Unticking stores false rather than removing the key, so the saved map records explicit
         // false entries too.
         checkedResources.put(id, isChecked);

         isTeamSelectorListSaved = false;
      }
   }

   private void loadItemsIntoTableLayout(Cursor cursor) {
      int resourceCount = cursor.getCount();

      // Clears rows from an earlier load so restarting the loader does not duplicate checkboxes.
      if (linearLayout != null && linearLayout.getChildCount() > 0) {
         linearLayout.removeAllViews();
      }

      for (int j = 0; j < resourceCount; j++) {
         cursor.moveToPosition(j);
         // The item layout's root must be a CheckBox for this cast; it is inflated without a
         // parent and added below.
         CheckBox checkBox = (CheckBox) inflater.inflate(itemLayout, null);
         int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
         checkBox.setTag(id);
         checkBox.setOnClickListener(onClickListener);
         // Ids with no entry default to unchecked.
         checkBox.setChecked(checkedResources.get(id, false));
         String organisation = cursor.getString(cursor.getColumnIndex("organisation"));
         String label = cursor.getString(cursor.getColumnIndex("name"));
         // A name "Site crew" with organisation "North" is labelled "Site crew (North)"; an empty
         // or null organisation leaves just the name.
         if (!TextUtils.isEmpty(organisation)) {
            label += " (" + organisation + ")";
         }
         checkBox.setText(label);
         linearLayout.addView(checkBox);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Wraps the live map so it can be stored in the Bundle as a Parcelable.
      CheckedResourcesParcelable checkedResourcesParcelable = new CheckedResourcesParcelable();
      checkedResourcesParcelable.setCheckedResources(checkedResources);

      outState.putParcelable(TAG, checkedResourcesParcelable);
   }

   /**
    * Parcelable holder for the id-to-checked map, used only to carry the selection through saved
    * instance state.
    */
   public static class CheckedResourcesParcelable implements Parcelable {
      private SparseBooleanArray checkedResources;

      public SparseBooleanArray getCheckedResources() {
         return checkedResources;
      }

      public void setCheckedResources(SparseBooleanArray checkedResources) {
         this.checkedResources = checkedResources;
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         // The Parcel constructor reads the single sparse array written here, so both sides must
         // keep the same order and content.
         dest.writeSparseBooleanArray(checkedResources);
      }

      public static final Parcelable.Creator<CheckedResourcesParcelable> CREATOR =
            new Parcelable.Creator<CheckedResourcesParcelable>() {
               public CheckedResourcesParcelable createFromParcel(Parcel in) {
                  return new CheckedResourcesParcelable(in);
               }

               public CheckedResourcesParcelable[] newArray(int size) {
                  return new CheckedResourcesParcelable[size];
               }
            };

      public CheckedResourcesParcelable(Parcel in) {
         checkedResources = in.readSparseBooleanArray();
      }

      /**
       * The no-argument form starts with an empty map; onSaveInstanceState then replaces it
       * through setCheckedResources.
       */
      public CheckedResourcesParcelable() {
         checkedResources = new SparseBooleanArray();
      }
   }
}
