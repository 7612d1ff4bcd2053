/*
 * Binds document rows from a cursor into grid cells and tracks which positions the user has
 * checked. getView moves the adapter's cursor to the row and builds a Document from it. It then
 * fills a cached ViewHolder with the name, creator, modified and due dates, status and project.
 * The status text also queries the database helper for the current staff resource's signatures.
 * Check state lives in a position-keyed SparseBooleanArray, and each rendered position's document
 * id in a SparseArray; setters swap both in and out, and CheckedDocumentsParcelable carries them
 * across a parcel. Checking a box calls OnUpdateActionModeListener, which is invoked without a
 * null check, so it has to be set before any selector changes.
 */
package onsite.documents.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.syvivia.onsite.R;

import java.util.Date;
import java.util.List;

import onsite.common.model.Document;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStatus;
import onsite.common.model.Resource;
import onsite.common.model.Template;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;

public class DocumentsListAdapter extends SimpleCursorAdapter
{
    public static final String TAG = "DocumentsListAdapter";
    /**
     * These three fields are scratch values overwritten for every row in getView. The
     * documentStatus set in the status step is read again later in the same call by the due-date
     * colouring.
     */
    private Resource resource;
    private Template template;
    private DocumentStatus documentStatus;

    // The from & to VALUES are done here, so we don't need to pass them in the constructor
    public static String[] FROM_COLUMN =
            {
                    "ProjectID",
                    "DocumentName",
                    "TemplateID",
                    "DocumentModified",
                    "DocumentVersion",
                    "DocumentDue",
                    "StatusID",
                    "CreatorID",
                    "DocumentAutoNumber",
                    "DocumentIsDeleted",
                    "_id"
            };

    /**
     * Handed to the superclass only; getView does all binding itself, including views not listed
     * here such as the modified-by text and the selector.
     */
    public static int[] TO_COLUMN
            = {
            R.id.textViewProjectName, R.id.textViewName, R.id.textViewTemplateName,
            R.id.textViewModifiedDate, R.id.textViewDueDate, R.id.textViewStatus
    };


    private int layout;
    /**
     * Keyed by list position, not document id, so an entry means a given document only while the
     * cursor keeps the same row order.
     */
    private SparseBooleanArray checkedDocuments;
    /**
     * Maps position to document id, filled only for positions getView has already rendered, so a
     * caller can turn checked positions into documents.
     */
    private SparseArray<Integer> documentIds;
    /**
     * Read once from the database helper at construction; when true, each project name is prefixed
     * with its project id.
     */
    private boolean appendIdToProjectName;
    private LayoutInflater inflater;
    /**
     * One builder is reused for every text a row shows, and it is reset before each new piece.
     */
    private StringBuilder stringBuilder;
    private boolean allProjectsDisplay;
    private UserContext user;
    private DatabaseHelper dbHelper;
    private GridView gridView;

    /**
     * Taken from a boolean resource; when true, the labels gain the "Modified by ", " on " and
     * "Due " prefixes.
     */
    private boolean showModifiedByLiteralString;
    private OnUpdateActionModeListener onUpdateActionModeListener;

    public DocumentsListAdapter(Context context, GridView gridView, int layout)
    {
        // Starts with no cursor. getView reads getCursor directly, so a cursor has to be supplied
        // before rows are drawn.
        super(context, layout, null, FROM_COLUMN, TO_COLUMN, 0);
        this.layout = layout;
        inflater = LayoutInflater.from(context);
        this.gridView = gridView;
        checkedDocuments = new SparseBooleanArray();
        documentIds = new SparseArray<>();
        allProjectsDisplay = true;
        user = Preferences.getCurrentUserDetails(context);
        dbHelper = DatabaseHelper.getDBHelper(context);
        appendIdToProjectName = dbHelper.appendIdToProjectName();
        stringBuilder = new StringBuilder(256);
        showModifiedByLiteralString = context.getResources().getBoolean(R.bool.show_modified_by_literal_string);
    }

    public SparseBooleanArray getCheckedDocuments()
    {
        return checkedDocuments;
    }

    /**
     * Replaces the map that both getView and the checked listener use, e.g. when restoring state
     * from CheckedDocumentsParcelable.
     */
    public void setCheckedDocuments(SparseBooleanArray checkedDocuments)
    {
        this.checkedDocuments = checkedDocuments;
    }

    public void setDocumentIds(SparseArray<Integer> ids)
    {
        this.documentIds = ids;
    }

    public SparseArray<Integer> getDocumentIds()
    {
        return documentIds;
    }

    /**
     * The listener gets onStartActionMode whenever a box is checked, or unchecked while another
     * box stays checked.
     */
    public void setOnActionModeRefreshListener(OnUpdateActionModeListener onUpdateActionModeListener)
    {
        this.onUpdateActionModeListener = onUpdateActionModeListener;
    }

    /**
     * Passing false hides the project name and divider1 on every row, for a listing that shows a
     * single project.
     */
    public void showProjectName(boolean allProjectsDisplay)
    {
        this.allProjectsDisplay = allProjectsDisplay;
    }

    /**
     * Stops at the first true value. Entries stored as false count as unchecked, and an empty map
     * gives false.
     */
    private boolean isAnyItemChecked()
    {
        int limit = checkedDocuments.size();
        boolean checked = false;
        for (int i = 0; !checked && i < limit; i++)
        {
            checked = checkedDocuments.valueAt(i);
        }
        return checked;
    }

    private void emptyStringBuilder()
    {
        stringBuilder.delete(0, 256);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        final View finalConvertView;

        // Inflates only when there is no recycled view, and caches the looked-up children in the
        // view's tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        finalConvertView = convertView;

        // Both listeners are replaced on every call because a recycled view may now show a
        // different position. Tapping the selector forwards a row click to the grid, so the grid's
        // item-click handling runs as if the row itself were tapped.
        holder.textViewDocumentSelector.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        gridView.performItemClick(finalConvertView, position, getItemId(position));
                    }
                }
        );

        // Track the checked state and start the action mode while any item is checked
        holder.textViewDocumentSelector.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Stores false too rather than removing the entry, so unchecked positions
                        // keep an explicit false.
                        checkedDocuments.put(position, isChecked);
                        // Example: with positions 2 and 5 checked, unchecking 5 still calls
                        // onStartActionMode because 2 is still true; unchecking the last checked
                        // box does not call it.
                        if (isChecked || isAnyItemChecked())
                        {
                            onUpdateActionModeListener.onStartActionMode();
                        }
                    }
                }
        );

        // The listener is already installed, so if this recycled view's box changes state here,
        // the listener runs. It stores the same value back and, when the value is true, calls
        // onStartActionMode.
        holder.textViewDocumentSelector.setChecked(checkedDocuments.get(position, false));

        Cursor newCursor = getCursor();
        newCursor.moveToPosition(position);
        Document newDocument = new Document(newCursor, true);

        emptyStringBuilder();

        holder.documentId = newDocument.getId();
        // Records the id for this position so it can later be looked up from a checked position.
        documentIds.put(position, holder.documentId);
        resource = newDocument.getCreator();

        // Shows "Modified by <creator name>" or just the name, with "<>" when the document has no
        // creator.
        if (showModifiedByLiteralString)
        {
            holder.textViewModifiedBy.setHint("Modified by " + ((resource != null) ? resource.getName() : "<>"));
        } else
        {
            holder.textViewModifiedBy.setHint((resource != null) ? resource.getName() : "<>");
        }

        emptyStringBuilder();
        stringBuilder.append(newDocument.getModified());
        // An empty modified value hides the date view entirely.
        if (stringBuilder.length() == 0)
        {
            holder.textViewModifiedDate.setVisibility(View.GONE);
        } else
        {

            holder.textViewModifiedDate.setVisibility(View.VISIBLE);
            Date modifiedDate = newDocument.getModifiedDate();

            emptyStringBuilder();
            // With the literal strings enabled, the hint reads " on <date>", following the
            // "Modified by <name>" hint beside it.
            stringBuilder.append(Util.getDocumentEditFormatDateString(modifiedDate));

            if (showModifiedByLiteralString)
            {
                holder.textViewModifiedDate.setHint(" on " + stringBuilder);
            } else
            {
                holder.textViewModifiedDate.setHint(stringBuilder);
            }

        }

        emptyStringBuilder();

        stringBuilder = stringBuilder.append(newDocument.getName());

        // Example: auto number 12 and name "Pump check" give "(12) Pump check"; an auto number of
        // 0 leaves the plain name.
        if (newDocument.getAutoNumber() != 0)
        {
            stringBuilder = stringBuilder.insert(0, "(" + newDocument.getAutoNumber() + ") ");
        }

        holder.textViewDocumentName.setText(stringBuilder);
        boolean isDocumentDeleted = newDocument.isDeleted();
        documentStatus = newDocument.getDocumentStatus();

        // Deleted takes precedence over any status, and a document with no status gets empty text.
        if (isDocumentDeleted)
        {
            holder.textViewStatus.setText("Deleted");
        } else if (documentStatus != null)
        {
            holder.textViewStatus.setText(documentStatus.getName());
            // Signatures are fetched for every row that has a status, before the sign-off
            // condition is tested.
            Resource procurer = dbHelper.getCurrentStaffResource();
            List<DocumentSignature> signees = dbHelper.getDocumentSignatures(newDocument.getId(), procurer.getId());

            // The status text becomes "Pending Sync" only when the status awaits sign-off, the
            // document allows sign-off, and a stored signature belongs to the current staff
            // resource.
            if (documentStatus.isAwaitingSignOff() && newDocument.getCanSignOff())
            {
                for (DocumentSignature signer : signees)
                {
                    if (signer.getResourceId() == procurer.getId())
                    {
                        holder.textViewStatus.setText("Pending Sync");
                        break;
                    }
                }
            }
        } else {
            holder.textViewStatus.setText("");
        }

        String dueDateString = newDocument.getDue();

        // A null or empty due string hides the due date.
        if (dueDateString != null && !dueDateString.isEmpty())
        {
            holder.textViewDueDate.setVisibility(View.VISIBLE);
            Date dueDate = Util.getDBFormatDate(dueDateString);
            Date present = new Date();

            // Past-due dates are red. The check below then resets closed or signed-off documents
            // to black, so finished documents never show as overdue.
            if (dueDate.before(present))
            {
                holder.textViewDueDate.setTextColor(Color.RED);
            } else
            {
                holder.textViewDueDate.setTextColor(Color.BLACK);
            }

            if (documentStatus != null && (documentStatus.isClosed() || documentStatus.isSignedOff()))
            {
                holder.textViewDueDate.setTextColor(Color.BLACK);
            }

            emptyStringBuilder();

            if (showModifiedByLiteralString)
            {
                holder.textViewDueDate.setText("Due " + Util.getUIFormatDateString(dueDate));
            } else
            {
                holder.textViewDueDate.setText(Util.getUIFormatDateString(dueDate));
            }
        } else
        {
            holder.textViewDueDate.setVisibility(View.GONE);
        }
        if (allProjectsDisplay)
        {
            holder.divider1.setVisibility(View.VISIBLE);
            holder.textViewProjectName.setVisibility(View.VISIBLE);
            emptyStringBuilder();

            stringBuilder.append(newDocument.getProject().getName());

            // Example: project id 7 and name "Site A" give "7 - Site A".
            if (appendIdToProjectName)
            {
                stringBuilder.insert(0, newDocument.getProjectId() + " - ");
            }
            holder.textViewProjectName.setText(stringBuilder);
        } else
        {
            holder.divider1.setVisibility(View.GONE);
            holder.textViewProjectName.setVisibility(View.GONE);
        }

        template = newDocument.getTemplate();

        // findViewById returns null when the inflated layout has no such id, so layouts without a
        // template view are tolerated. INVISIBLE keeps the view's space when there is no template.
        if (holder.textViewTemplateName != null)
        {
            if (template != null)
            {
                holder.textViewTemplateName.setVisibility(View.VISIBLE);
                holder.textViewTemplateName.setHint(template.getName());
            } else
            {
                holder.textViewTemplateName.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Holds one inflated cell's child views so that rebinding skips repeated lookups; documentId
     * is rewritten each time the cell is bound.
     */
    public static class ViewHolder
    {
        public CharArrayBuffer charArrayBuffer = new CharArrayBuffer(1024);
        public View divider1;
        public TextView textViewTemplateName;
        public TextView textViewDueDate;
        public TextView textViewStatus;
        public TextView textViewProjectName;
        public TextView textViewDocumentName;
        public TextView textViewModifiedDate;
        public TextView textViewModifiedBy;
        public CheckBox textViewDocumentSelector;
        public int documentId;
        public int projectId;

        public ViewHolder(View view)
        {
            divider1 = view.findViewById(R.id.divider1);
            textViewTemplateName = (TextView) view.findViewById(R.id.textViewTemplateName);
            textViewDueDate = (TextView) view.findViewById(R.id.textViewDueDate);
            textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
            textViewProjectName = (TextView) view.findViewById(R.id.textViewProjectName);
            textViewDocumentName = (TextView) view.findViewById(R.id.textViewName);
            textViewModifiedDate = (TextView) view.findViewById(R.id.textViewModifiedDate);
            textViewModifiedBy = (TextView) view.findViewById(R.id.textViewModifiedBy);
            textViewDocumentSelector = (CheckBox) view.findViewById(R.id.textViewSelector);
        }
    }

    /**
     * Carries the checked map and the position-to-id map through a Parcel. writeToParcel and the
     * Parcel constructor must keep the same order: the boolean array first, then the id map.
     */
    public static class CheckedDocumentsParcelable implements Parcelable
    {
        private SparseBooleanArray checkedDocuments;
        private SparseArray<Integer> documentIds;

        public SparseBooleanArray getCheckedDocuments()
        {
            return checkedDocuments;
        }

        public void setCheckedDocuments(SparseBooleanArray checkedDocuments)
        {
            this.checkedDocuments = checkedDocuments;
        }

        public SparseArray<Integer> getDocumentIds()
        {
            return documentIds;
        }

        public void setDocumentIds(SparseArray<Integer> documentIds)
        {
            this.documentIds = documentIds;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeSparseBooleanArray(checkedDocuments);
            // The id map goes through the generic writeValue, which the Parcel constructor
            // reverses with readValue.
            dest.writeValue(documentIds);
        }

        public static final Parcelable.Creator<CheckedDocumentsParcelable> CREATOR = new Parcelable.Creator<CheckedDocumentsParcelable>()
        {
            @Override
            public CheckedDocumentsParcelable createFromParcel(Parcel source)
            {
                return new CheckedDocumentsParcelable(source);
            }

            @Override
            public CheckedDocumentsParcelable[] newArray(int size)
            {
                return new CheckedDocumentsParcelable[size];
            }
        };

        public CheckedDocumentsParcelable(Parcel parcel)
        {
            super();
            checkedDocuments = parcel.readSparseBooleanArray();
            // The Integer class loader is passed so that readValue can unmarshal the boxed id
            // values.
            documentIds = (SparseArray<Integer>) parcel.readValue(Integer.class.getClassLoader());
        }

        /**
         * Starts with empty maps, e.g. for building a parcelable from an adapter's current state
         * through the setters.
         */
        public CheckedDocumentsParcelable()
        {
            super();
            checkedDocuments = new SparseBooleanArray();
            documentIds = new SparseArray<>();
        }
    }

    /**
     * Implemented by the screen that owns the grid; the adapter calls it from the selector's
     * checked listener.
     */
    public interface OnUpdateActionModeListener
    {
        public void onStartActionMode();

    }
}
