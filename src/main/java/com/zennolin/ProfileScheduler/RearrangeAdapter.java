/*
 * Supplies rows of RowData to a reorderable list. getView binds the title, descriptions, colour
 * bar, icon or contact image and grab handle into a recycled row view. onRowMoved reorders items,
 * the list object handed to the constructor, and getItems returns that same object, so callers see
 * the new order.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * The adapter for our ListView
 */
public class RearrangeAdapter extends ArrayAdapter<RowData> implements TouchListView.RowMoveCallback
{
    LayoutInflater inflater;
    private ArrayList<RowData> items;

    public RearrangeAdapter(Context context, int textViewResourceId, ArrayList<RowData> objects, int totalBars)
    {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;

        // A new row is inflated and its child views are looked up once and cached in a ViewHolder
        // tag; recycled rows reuse the tag and skip the lookups.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.listview_item_row, null);
            viewHolder = new ViewHolder();

            viewHolder.barView = convertView.findViewById(R.id.imgBar);
            viewHolder.contactView = convertView.findViewById(R.id.whitelist_contact);
            viewHolder.iconButton = convertView.findViewById(R.id.imgIcon);
            viewHolder.titleView = convertView.findViewById(R.id.txtTitle);
            viewHolder.descView1 = convertView.findViewById(R.id.txtDesc1);
            viewHolder.descView2 = convertView.findViewById(R.id.txtDesc2);
            viewHolder.grabberView = convertView.findViewById(R.id.imgGrabber);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        RowData data = getItem(position);

        if (data == null) {
            Log.e("ERROR", "Invalid position:" + position);
        }

        viewHolder.titleView.setText(data.title);
        viewHolder.descView1.setText(data.desc1);
        viewHolder.descView2.setText(data.desc2);

        // The icon button is made non-clickable and non-focusable so that it does not take touches
        // or focus away from the list row itself.
        viewHolder.iconButton.setClickable(false);
        viewHolder.iconButton.setFocusable(false);
        viewHolder.iconButton.setFocusableInTouchMode(false);

        // Each visibility is set in both directions because a recycled row may still carry the
        // previous item's state; an empty string hides its line.
        if (!data.desc1.equals(""))
            viewHolder.descView1.setVisibility(View.VISIBLE);
        else
            viewHolder.descView1.setVisibility(View.GONE);

        if (!data.desc2.equals(""))
            viewHolder.descView2.setVisibility(View.VISIBLE);
        else
            viewHolder.descView2.setVisibility(View.GONE);

        // A barColor of 0 means the row has no bar.
        if (data.barColor == 0) {
            viewHolder.barView.setVisibility(View.GONE);
        } else {
            viewHolder.barView.setVisibility(View.VISIBLE);
            viewHolder.barView.setBackgroundColor(data.barColor);
        }

        // There are four cases. With no icon and no photo, both views are hidden. With a photo
        // only, the photo is shown in contactView. With an icon and a photo, the icon resource is
        // shown in contactView on iconColor. With an icon alone, iconButton is used. The unused
        // view is INVISIBLE rather than GONE, so it keeps its space.
        if (data.iconRes == 0 && data.contactPhoto == null) {
            viewHolder.iconButton.setVisibility(View.GONE);
            viewHolder.contactView.setVisibility(View.GONE);
        } else {

            if (data.iconRes == 0) {
                Log.d("debug", "contact");
                viewHolder.iconButton.setVisibility(View.INVISIBLE);
                viewHolder.contactView.setVisibility(View.VISIBLE);
                viewHolder.contactView.setBackgroundColor(0);
                viewHolder.contactView.setImageBitmap(data.contactPhoto);
            } else {
                if (data.contactPhoto != null) {
                    Log.d("debug", "preset image");
                    viewHolder.iconButton.setVisibility(View.INVISIBLE);
                    viewHolder.contactView.setVisibility(View.VISIBLE);
                    viewHolder.contactView.setImageResource(data.iconRes);
                    viewHolder.contactView.setBackgroundColor(data.iconColor);
                } else {
                    viewHolder.contactView.setVisibility(View.INVISIBLE);
                    viewHolder.iconButton.setVisibility(View.VISIBLE);
                    viewHolder.iconButton.setImageResource(data.iconRes);
                    viewHolder.iconButton.setBackgroundColor(data.iconColor);
                }
            }
        }

        viewHolder.grabberView.setImageResource(data.grabberRes);

        return convertView;
    }

    private static class ViewHolder
    {
        // bar
        ImageView barView;
        // contact
        ImageView contactView;
        // button
        ImageButton iconButton;
        // title
        TextView titleView;
        // description
        TextView descView1;
        // description2
        TextView descView2;
        // grabber
        ImageView grabberView;
    }

    @Override
    public void onRowMoved(int from, int to) {
        // Removes and then reinserts, so to is an index into the list after removal: moving from 1
        // to 3 in [A,B,C,D,E] gives [A,C,D,B,E].
        RowData item = items.get(from);
        this.items.remove(from);
        this.items.add(to, item);
    }

    public ArrayList<RowData> getItems() {
        return items;
    }

}
