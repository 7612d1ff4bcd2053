package onsite.issues.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.syvivia.onsite.R;

import onsite.common.model.Action;
import onsite.common.util.Preferences;
import onsite.common.util.Util;

/**
 * Rows of an issue's actions, grouped under a "not complete" and a "complete" header. A row can be
 * selected when the action is open and the user can manage the issue or is its assignee.
 */
public class ActionsListAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    public interface OnUpdateActionModeListener {
        void onStartActionMode();
    }

    public static class ActionsViewHolder {
        public int actionId;
        public boolean complete;
        TextView textViewActionText;
        TextView textViewActionAssignee;
        TextView textViewActionDueDate;
        CheckBox checkBoxActionSelector;
    }

    private final LayoutInflater inflater;
    private final StickyListHeadersListView listView;
    private final boolean canManage;
    private final int staffId;
    private final SparseBooleanArray checkedActions = new SparseBooleanArray();
    private final SparseIntArray actionIds = new SparseIntArray();
    private OnUpdateActionModeListener onUpdateActionModeListener;

    public ActionsListAdapter(FragmentActivity context, StickyListHeadersListView listView, boolean canManage) {
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        this.listView = listView;
        this.canManage = canManage;
        staffId = Preferences.getCurrentStaffId(context);
    }

    public SparseBooleanArray getCheckedActions() {
        return checkedActions;
    }

    public SparseIntArray getActionIds() {
        return actionIds;
    }

    public void setOnActionModeRefreshListener(OnUpdateActionModeListener onUpdateActionModeListener) {
        this.onUpdateActionModeListener = onUpdateActionModeListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.action_list_item, parent, false);
        ActionsViewHolder holder = new ActionsViewHolder();
        holder.textViewActionText = view.findViewById(R.id.textViewActionText);
        holder.textViewActionAssignee = view.findViewById(R.id.textViewActionAssignee);
        holder.textViewActionDueDate = view.findViewById(R.id.textViewActionDueDate);
        holder.checkBoxActionSelector = view.findViewById(R.id.checkBoxActionSelector);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final ActionsViewHolder holder = (ActionsViewHolder) view.getTag();
        final int position = cursor.getPosition();
        Action action = new Action(cursor, true);
        holder.actionId = action.getId();
        holder.complete = action.isComplete();
        actionIds.put(position, holder.actionId);

        holder.textViewActionText.setText(action.getName());
        holder.textViewActionAssignee.setText(action.getAssignedId() == 0 ? "" : action.getAssignee().getName());
        holder.textViewActionDueDate.setText(TextUtils.isEmpty(action.getDue()) ? ""
                : Util.convertDateStringToUIFormatDateString(action.getDue()));

        boolean selectable = !holder.complete && (canManage || action.getAssignedId() == staffId);
        holder.checkBoxActionSelector.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        // The listeners are set again on each bind, because rows are recycled.
        holder.checkBoxActionSelector.setOnCheckedChangeListener(null);
        holder.checkBoxActionSelector.setChecked(checkedActions.get(position, false));
        holder.checkBoxActionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.performItemClick(view, position, getItemId(position));
            }
        });
        holder.checkBoxActionSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedActions.put(position, isChecked);
                if (isChecked) {
                    onUpdateActionModeListener.onStartActionMode();
                }
            }
        });
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getInt(cursor.getColumnIndex("ActionComplete"));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = (TextView) inflater.inflate(R.layout.action_list_header, parent, false);
        header.setText(getHeaderId(position) == 1 ? R.string.complete : R.string.not_complete);
        return header;
    }
}
