/*
 * Shows each playlist name as one row of the platform's single-line list item, in list order.
 */
package com.allevik.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per playlist name.
 */
public class PlaylistAdapter extends ArrayAdapter<String> {

    public PlaylistAdapter(Context context, List<String> names) {
        super(context, android.R.layout.simple_list_item_1, names);
    }
}
