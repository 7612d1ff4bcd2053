/*
 * Binds each issue row of a cursor to a recycled list-item view showing the issue name, rating
 * icon and text, due date (red once past), assignee and, when enabled, the project name. The
 * constructor preloads the three rating icons with their opaque white pixels made transparent, and
 * getView reads the row into an Issue and fills an IssuesViewHolder cached in the view's tag. Two
 * position-keyed maps, the checked states and the position-to-issue-id table, are shared with
 * callers through getters and setters. A cursor must be supplied before rows are drawn, and
 * setOnActionModeRefreshListener must be called before any checkbox can become checked, because
 * the change handler calls the listener directly.
 */
package onsite.issues.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivia.onsite.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import onsite.common.model.Issue;
import onsite.common.model.Resource;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Util;

public class IssuesListAdapter extends SimpleCursorAdapter {
    public static final String TAG = "IssuesListAdapter";

    /**
     * Passed to the superclass, but getView below fills every view itself instead of using these
     * mappings; FROM_COLUMN lists two more columns than TO_COLUMN has views.
     */
    public static String[] FROM_COLUMN = new String[] { "IssueName",
            "RatingID", "IssueDue", "AssigneeID", "ProjectID", "_id", "IssueCanManage" };
    public static int[] TO_COLUMN = new int[] {
            R.id.textViewIssueHeader, R.id.textViewIssueRating,
            R.id.textViewIssueDueDate, R.id.textViewIssueAssignedTo,
            R.id.textViewProjectName };

    /**
     * Caches one row's child views so a recycled row skips the findViewById lookups, and records
     * the issue id, project id and manage flag of the issue last bound to that row.
     */
    public static class IssuesViewHolder {
        public TextView textViewIssueRating;
        public TextView textViewProjectName;
        public TextView textViewIssueHeader;
        public TextView textViewIssueDueDate;
        public TextView textViewIssueAssignedTo;
        public CheckBox textViewIssueSelector;
        public int issueId;
        public int projectId;
        public boolean canManage;

        public IssuesViewHolder(View view) {
            textViewIssueRating = (TextView) view.findViewById(R.id.textViewIssueRating);
            textViewProjectName = (TextView) view.findViewById(R.id.textViewProjectName);
            textViewIssueHeader = (TextView) view.findViewById(R.id.textViewIssueHeader);
            textViewIssueDueDate = (TextView) view.findViewById(R.id.textViewIssueDueDate);
            textViewIssueAssignedTo = (TextView) view.findViewById(R.id.textViewIssueAssignedTo);
            textViewIssueSelector = (CheckBox) view.findViewById(R.id.textViewIssueSelector);
        }
    }

    private LayoutInflater inflater;
    private DatabaseHelper dbHelper;
    private boolean allProjectsDisplay;
    private Resource moi;
    /**
     * Overwritten by every getView call, so it only holds the most recently bound issue.
     */
    private Issue issue;
    /**
     * Reused to build the project label, so it is cleared before each use.
     */
    private StringBuilder scratchpad;
    private HashMap<Integer, BitmapDrawable> bitmapDrawables;
    /**
     * Both calendars are reused across rows and reset to midnight before each comparison.
     */
    private Calendar due;
    private Calendar now;
    private ListView listView;
    /**
     * Keyed by list position rather than issue id, so a stored state follows the position if the
     * cursor's rows change order.
     */
    private SparseBooleanArray checkedIssues;
    /**
     * Filled as rows are drawn, so only positions that have been displayed have an entry.
     */
    private SparseIntArray issueIds;
    private boolean appendIdToProjectName;
    private OnUpdateActionModeListener onUpdateActionModeListener;

    /**
     * Replaces occurrences of a specified color with the {@code Color.TRANSPARENT} color in a copy of a bitmap
     */
    private Bitmap eraseBG(Bitmap bmp, int color) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // A mutable ARGB_8888 copy is needed so that setPixels is allowed and the transparent
        // pixels keep their alpha.
        Bitmap destImg = bmp.copy(Bitmap.Config.ARGB_8888, true);
        destImg.setHasAlpha(true);

        int imgSize = width * height;
        int[] imgPixels = new int[imgSize];
        // Reads every pixel of the source row by row, with a stride equal to the width, into one
        // flat array of width times height entries.
        bmp.getPixels(imgPixels, 0, width, 0, 0, width, height);

        for (int x = 0; x < imgSize; x++) {
            // The match is exact on the whole ARGB value, so with Color.WHITE only fully opaque
            // pure white turns transparent and near-white edge pixels stay.
            if (imgPixels[x] == color) {
                imgPixels[x] = Color.TRANSPARENT;
            }
        }

        destImg.setPixels(imgPixels, 0, width, 0, 0, width, height);

        return destImg;
    }

    /**
     * Called from a checkbox change that leaves at least one row checked.
     */
    public interface OnUpdateActionModeListener {
        void onStartActionMode();
    }

    public IssuesListAdapter(Context context, ListView listView) {
        // The cursor starts out null, so one has to be swapped in before getView runs, since
        // getView calls getCursor() without a check.
        super(context, R.layout.issue_list_item, null, FROM_COLUMN, TO_COLUMN, 0);

        inflater = LayoutInflater.from(context);
        this.listView = listView;
        checkedIssues = new SparseBooleanArray();
        issueIds = new SparseIntArray();
        allProjectsDisplay = false;
        dbHelper = DatabaseHelper.getDBHelper(context);
        // Both values are read once here; getView retries the staff lookup if it was null.
        appendIdToProjectName = dbHelper.appendIdToProjectName();
        moi = dbHelper.getCurrentStaffResource();
        scratchpad = new StringBuilder();
        bitmapDrawables = new HashMap<Integer, BitmapDrawable>();
        due = Calendar.getInstance();
        now = Calendar.getInstance();

        int bitmapRes[] = new int[] { R.drawable.high, R.drawable.med, R.drawable.low };

        for (int i = 0; i < bitmapRes.length; i++) {
            // The cast requires each rating resource to be a bitmap drawable. The unmodified
            // drawable is stored first so that an entry exists even if the transparent copy is
            // null.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(bitmapRes[i]);
            bitmapDrawables.put(bitmapRes[i], bitmapDrawable);

            Bitmap bitmap = eraseBG(bitmapDrawable.getBitmap(), Color.WHITE);

            if (null != bitmap) {
                bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                bitmapDrawables.put(bitmapRes[i], bitmapDrawable);
            }
        }
    }

    public SparseBooleanArray getCheckedIssues() {
        return checkedIssues;
    }

    public SparseIntArray getIssueIds() {
        return issueIds;
    }

    /**
     * The setters swap in caller-owned maps, and later binds and checkbox changes write into
     * whichever map is current.
     */
    public void setCheckedIssues(SparseBooleanArray checkedIssues) {
        this.checkedIssues = checkedIssues;
    }

    public void setIssueIds(SparseIntArray issueIds) {
        this.issueIds = issueIds;
    }

    public void setOnActionModeRefreshListener(OnUpdateActionModeListener onUpdateActionModeListener) {
        this.onUpdateActionModeListener = onUpdateActionModeListener;
    }

    /**
     * True makes every row show its project line; false collapses that line.
     */
    public void showProjectName(boolean isAll) {
        allProjectsDisplay = isAll;
    }

    /**
     * Stops at the first true value. Positions stored as false count as unchecked, and an empty
     * map gives false.
     */
    public boolean isAnyItemChecked() {
        int count = checkedIssues.size();
        boolean isAnyItemChecked = false;

        for (int indx = 0; !isAnyItemChecked && indx < count; indx++) {
            isAnyItemChecked = checkedIssues.valueAt(indx);
        }

        return isAnyItemChecked;
    }

    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent) {
        // Today's midnight is recomputed on each bind, so a date change while the list is open
        // moves the overdue cut-off.
        Date today = new Date();
        now.setTime(today);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        if (null == moi) {
            moi = dbHelper.getCurrentStaffResource();
        }

        final IssuesViewHolder holder;

        // A new view gets a holder stored in its tag; a recycled view returns the holder created
        // when it was first inflated.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.issue_list_item, parent, false);
            holder = new IssuesViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IssuesViewHolder) convertView.getTag();
        }

        final View view = convertView;

        // Listeners are replaced on every bind because a recycled checkbox would otherwise still
        // report its previous position. A click is forwarded as a ListView item click for this
        // row.
        holder.textViewIssueSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.performItemClick(
                        view,
                        position,
                        getItemId(position));
            }
        });

        // This listener is attached before the setChecked below, so restoring a stored state on a
        // recycled checkbox whose state differs also fires it and re-records that value.
        holder.textViewIssueSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedIssues.put(position, isChecked);

                // A new check short-circuits the scan; an uncheck starts action mode only if some
                // other position is still checked.
                boolean isAnyItemChecked = isChecked || isAnyItemChecked();

                if (isAnyItemChecked) {
                    onUpdateActionModeListener.onStartActionMode();
                }
            }
        });

        holder.textViewIssueSelector.setChecked(checkedIssues.get(position, false));

        Cursor cursor = getCursor();
        // The row must be positioned before the Issue is built from the cursor's current row.
        cursor.moveToPosition(position);
        issue = new Issue(cursor, true);

        holder.issueId = issue.getId();
        issueIds.put(position, holder.issueId);
        holder.projectId = issue.getProjectId();

        // An assignee id of 0 shows a blank name and clears any name left over from a recycled
        // row.
        if (0 == issue.getAssignedId()) {
            holder.textViewIssueAssignedTo.setText("");
        } else {
            holder.textViewIssueAssignedTo.setText(issue.getAssignee()
                                                           .getName());
        }

        holder.canManage = issue.getCanManage();
        // An issue with a negative id is always treated as manageable, whatever its stored flag
        // says.
        if (holder.issueId < 0) {
            holder.canManage = true;
        }
        // Requires the current staff resource; the comparison is by id.
        boolean isAssigned = issue.getAssignedId() == moi.getId();

        if (!holder.canManage && !isAssigned) {
            // INVISIBLE rather than GONE keeps the row layout aligned when the selector is hidden.
            holder.textViewIssueSelector.setVisibility(View.INVISIBLE);
        } else {
            holder.textViewIssueSelector.setVisibility(View.VISIBLE);
        }

        String issueName = issue.getName();
        holder.textViewIssueHeader.setText(issueName);
        String rating = issue.getIssueRating()
                             .getName();

        // Exact, case-sensitive names; any other rating clears the icon a recycled row had.
        if (rating.equals("High")) {
            holder.textViewIssueRating.setCompoundDrawablesWithIntrinsicBounds(
                    bitmapDrawables.get(R.drawable.high),
                    null,
                    null,
                    null);
        } else if (rating.equals("Med")) {
            holder.textViewIssueRating.setCompoundDrawablesWithIntrinsicBounds(
                    bitmapDrawables.get(R.drawable.med),
                    null,
                    null,
                    null);
        } else if (rating.equals("Low")) {
            holder.textViewIssueRating.setCompoundDrawablesWithIntrinsicBounds(
                    bitmapDrawables.get(R.drawable.low),
                    null,
                    null,
                    null);
        } else {
            holder.textViewIssueRating.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // The rating text is shown even when no icon matched.
        holder.textViewIssueRating.setText(rating);
        String dueDate = issue.getDue();
        // A null or empty due date hides the date line entirely.
        if (TextUtils.isEmpty(dueDate)) {
            holder.textViewIssueDueDate.setVisibility(View.GONE);
        } else {
            // sets visibility to handle view re-cycling
            holder.textViewIssueDueDate.setVisibility(View.VISIBLE);
            // The time is zeroed so the comparison is by day: a date due yesterday is before
            // today's midnight and turns red, while one due today is equal, not after, and stays
            // black.
            Date date = Util.getDBFormatDate(dueDate);
            due.setTime(date);
            due.set(Calendar.HOUR_OF_DAY, 0);
            due.set(Calendar.MINUTE, 0);
            due.set(Calendar.SECOND, 0);
            due.set(Calendar.MILLISECOND, 0);
            dueDate = Util.getUIFormatDateString(date)
                          .toString();

            if (now.after(due)) {
                holder.textViewIssueDueDate.setTextColor(Color.RED);
            } else {
                holder.textViewIssueDueDate.setTextColor(Color.BLACK);
            }

            holder.textViewIssueDueDate.setText(dueDate);
        }

        if (allProjectsDisplay) {
            holder.textViewProjectName.setVisibility(View.VISIBLE);
            String projectName;

            if (appendIdToProjectName) {
                // For example, project 42 named "Site A" gives "42 - Site A".
                scratchpad.delete(0, scratchpad.length());
                projectName = scratchpad.append(issue.getProjectId())
                                        .append(" - ")
                                        .append(issue.getProject()
                                                     .getName())
                                        .toString();
            } else {
                projectName = issue.getProject()
                                   .getName();
            }

            holder.textViewProjectName.setText(projectName);
        } else {
            // GONE collapses the project line so single-project lists do not leave an empty gap.
            holder.textViewProjectName.setVisibility(View.GONE);
        }

        return convertView;
    }
}
