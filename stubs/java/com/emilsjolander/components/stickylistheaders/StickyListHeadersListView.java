/*
 * Stand-in for the list view of the StickyListHeaders library in its old package, which no registry
 * serves. It is a plain ListView that shows each group's header above the group's first row; the
 * header does not stay pinned while the list scrolls. Row positions, ids and tags are the
 * adapter's own.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter instanceof StickyListHeadersAdapter
                ? new HeaderAdapter((StickyListHeadersAdapter) adapter) : adapter);
    }

    private static class HeaderAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter adapter;

        HeaderAdapter(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        /**
         * Each row is the adapter's view under its group's header, or under an empty view inside
         * a group. The row carries the adapter view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            View item = row == null ? null : row.getChildAt(1);
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
            }
            row.removeAllViews();
            boolean firstOfGroup = position == 0
                    || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
            row.addView(firstOfGroup ? adapter.getHeaderView(position, null, row) : new View(row.getContext()));
            item = adapter.getView(position, item, row);
            row.addView(item);
            row.setTag(item.getTag());
            return row;
        }
    }
}
