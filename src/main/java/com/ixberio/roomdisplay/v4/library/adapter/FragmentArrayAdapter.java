/*
 * Shows a list of Fragments in an adapter-driven view by returning each fragment's already-created
 * view as its row, ignoring convertView and parent.
 */
package com.ixberio.roomdisplay.v4.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import java.util.List;

public class FragmentArrayAdapter<T> extends ArrayAdapter<T> {
    public FragmentArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item must be a Fragment, or this cast throws ClassCastException.
        Fragment fragment = (Fragment) getItem(position);

        return fragment.getView();
    }
}
