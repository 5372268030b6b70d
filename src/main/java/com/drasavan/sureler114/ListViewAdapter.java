/*
 * Shows the maps from a list as numbered rows, reading each map's "title" value. getView inflates
 * a fresh row on every call, loads the typeface from assets and writes the title behind a 1-based
 * number.
 */
package com.drasavan.sureler114;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter {
    Context context;
    ArrayList sure_names;
    LayoutInflater inflater ;

    public ListViewAdapter(Context cntx,ArrayList sureIsimleri) {

        context = cntx;
        sure_names = sureIsimleri;
    }

    @Override
    public int getCount() {
        // The row count follows the list that was passed in. The list is held as given, so changes
        // to it show up in the count.
        return sure_names.size();

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View satirView;
        satirView = inflater.inflate(R.layout.list_item_row, parent, false);

        // Capture position and set to the TextViews
        String metin = ((HashMap<String,String>)sure_names.get(position)).get("title");
        TextView sureNameTextView = (TextView) satirView.findViewById(R.id.sure_name_textview);
        Typeface font=Typeface.createFromAsset(context.getAssets(), "fonts/Copperplate.ttc");
        sureNameTextView.setTypeface(font);
        // Position 0 with title "Fatiha" shows as "1. Fatiha", which matches the id that
        // MainActivity sends when the row is tapped.
        sureNameTextView.setText(String.valueOf(position + 1)+". "+metin);

        return satirView;
    }

}
