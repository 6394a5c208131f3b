package net.dravonex.nowlogapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.domain.CheckList;

/**
 * Shows checklist names in a spinner and its drop-down. Any prompt row is an entry the caller puts
 * into the list itself.
 */
public class SpinnerChecklistAdapter extends ArrayAdapter<CheckList> {
    /**
     * The rows use the platform's simple spinner layouts, whose root view is a single TextView;
     * displayName casts to TextView on that basis.
     */
    public SpinnerChecklistAdapter(@NonNull Context context, @NonNull ArrayList<CheckList> checkLists) {
        super(context, android.R.layout.simple_spinner_item, checkLists);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The base class inflates or reuses the row, and the text is then replaced with the
        // checklist's name.
        return displayName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return displayName(super.getDropDownView(position, convertView, parent), position);
    }

    // The rows would otherwise show CheckList.toString().
    private View displayName(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
