/*
 * Lists a template's steps from a cursor and highlights one selected row. Each row shows the
 * step's name, and every row except the first and last also shows its step number. getView reads
 * the TSName and TSStepNo columns at the row's position and asks getItemViewType whether the row
 * is at either end. It then sets the background from selectedItem. setSelectedItem only stores the
 * index, so the highlight changes when rows are next bound.
 */
package onsite.documents.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivia.onsite.R;

public class TemplateStepsAdapter extends SimpleCursorAdapter
{
    public static final String TAG = "TemplateStepsAdapter";
    /**
     * Defaults to 0, so the first row is highlighted until a selection is set.
     */
    private int selectedItem;

    // The from & to VALUES are done here, so we don't need to pass them in the constructor
    public static final String TemplateStepName = "TSName";
    public static final String TemplateInputType = "TSInputType";
    public static final String TemplateStepNumber = "TSStepNo";

    public static final String[] FROM_COLUMN =
            {
                    TemplateStepName,
                    TemplateStepNumber,
                    TemplateInputType,
                    "_id"
            };

    public static final int[] TO_COLUMN
            = {
                R.id.textViewDocumentStepName,
                R.id.textViewDocumentStepNumber
                };

    /**
     * Background colour of the selected row; every other row is painted white.
     */
    private final int selectedItemColor = Color.parseColor("#70cbec");
    private final int whiteColor = Color.WHITE;

    private LayoutInflater inflater;

    public TemplateStepsAdapter(Context context)
    {
        super(context, R.layout.document_checklist_item, null, FROM_COLUMN, TO_COLUMN, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.document_checklist_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Cursor newCursor = getCursor();
        newCursor.moveToPosition(position);

        String name = newCursor.getString(newCursor.getColumnIndex(TemplateStepName));
        holder.textViewDocumentStepName.setText(name);
        int index = newCursor.getColumnIndex(TemplateStepNumber);

        // Example with five rows: positions 0 and 4 are type 0 and get no number, while a middle
        // row whose TSStepNo is 3 shows "3.".
        int type = getItemViewType(position);
        String stepNo = "";

        // Only the steps between the first and last rows are numbered
        if (type == 1)
        {
            int no = newCursor.getInt(index);
            stepNo = no + ".";
        }

        holder.textViewDocumentStepNumber.setText(stepNo);
            // Both branches set a colour because a recycled view may still carry the highlight
            // from the row it showed before.
            if (position == selectedItem)
            {
                convertView.setBackgroundColor(selectedItemColor);
            }
            else
            {
                convertView.setBackgroundColor(whiteColor);
            }
        return convertView;
    }

    public static class ViewHolder
    {
        public TextView textViewDocumentStepName;
        public TextView textViewDocumentStepNumber;

        public ViewHolder(View view)
        {
            textViewDocumentStepName = (TextView) view.findViewById(R.id.textViewDocumentStepName);
            textViewDocumentStepNumber = (TextView) view.findViewById(R.id.textViewDocumentStepNumber);
        }
    }

    /**
     * Example: with getCount() of 1 or 2, every position is an end row and gets type 0; middle
     * rows exist only from three rows up.
     */
    @Override
    public int getItemViewType(int position)
    {
        int viewType = 0;
        if (position != 0 && position != getCount() - 1)
        {
            viewType = 1;
        }
        return viewType;
    }

    /**
     * Must cover both values getItemViewType returns, 0 and 1, so the list recycles views only
     * within the same type.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Does not refresh the list itself; the caller has to trigger a redraw for the new highlight
     * to appear.
     */
    public void setSelectedItem(int selectedItem)
    {
        this.selectedItem = selectedItem;
    }
}
