/*
 * Shows ChoiceItem entries as dialog list rows, each with an icon button and a title. Row views
 * are recycled, and each row's tag keeps a ViewHolder so child views are found once per inflated
 * row.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileItemAdapter extends ArrayAdapter<ChoiceItem> {
    LayoutInflater inflater;
    private ArrayList<ChoiceItem> items;
    Context context;

    public ProfileItemAdapter(Context context, int layoutResourceId, ArrayList<ChoiceItem> data) {
        super(context, layoutResourceId, data);
        inflater = LayoutInflater.from(context);
        items = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            // Reached only for a new row; a recycled convertView already carries its holder in its
            // tag.
            convertView = inflater.inflate(R.layout.dialog_listview_item_row, null);
            holder = new ViewHolder();
            holder.icon = (ImageButton) convertView.findViewById(R.id.imgIcon);
            holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
            convertView.setTag(holder);
        } else {
            // get view holder back...
            holder = (ViewHolder) convertView.getTag();
        }

        ChoiceItem ci = this.getItem(position);
        if(ci == null) {
            Log.e("ERROR", "Invalid position:" + position);
        }
        // The label, color and icon are set again on every call, because a recycled row still
        // shows the values of its previous item.
        holder.title.setText(ci.label);

        holder.icon.setBackgroundColor(ci.color);
        holder.icon.setImageResource(ci.iconResId);
        // The icon button is made non-clickable and non-focusable so touches go to the list row
        // and its item click fires, instead of being taken by the button.
        holder.icon.setClickable(false);
        holder.icon.setFocusableInTouchMode(false);
        holder.icon.setFocusable(false);
        return convertView;
    }

    static class ViewHolder {
        ImageButton icon;
        TextView title;
    }
}
