/*
 * Stand-in for the adapter interface of the StickyListHeaders library in its old package, which no
 * registry serves: rows with the same header id form a group under one header view.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
