/*
 * Binds a list of RowItem entries to list rows inflated from listview_item_row, showing a title,
 * two description lines, a color bar, an optional icon or picture and a grabber image. Views are
 * recycled, and each row's child views are cached in an ImageHolder kept as the view's tag. As a
 * TouchListView.DropListener, the adapter reorders its backing list on drop, and getRowItemArray
 * exposes that list in its current order.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RowItemAdapter extends ArrayAdapter<RowItem> implements TouchListView.DropListener {
    Context context;
    int layoutResourceId;
    LayoutInflater inflater;
    /**
     * The same list handed to the ArrayAdapter superclass, so reordering it here changes the order
     * of the items the adapter serves.
     */
    private ArrayList<RowItem> mData;
    /**
     * Text color applied to every row title.
     */
    int mColor;
    public RowItemAdapter(Context context, int layoutResourceId, ArrayList<RowItem> data, int color) {
        super(context, layoutResourceId, data);
        inflater = LayoutInflater.from(context);
        mData = data;
        mColor = color;
    }

    static class ImageHolder {
        ImageView imgBar;
        ImageView imgGrabber;
        ImageView imgIcon;
        TextView txtDesc1;
        TextView txtDesc2;
        TextView txtTitle;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageHolder holder;
        // A new row is inflated and its children looked up only once; recycled rows take their
        // holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_row, null);        	
            holder = new ImageHolder();
            holder.imgBar = (ImageView) convertView.findViewById(R.id.imgBar);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtDesc1 = (TextView) convertView.findViewById(R.id.txtDesc1);
            holder.txtDesc2 = (TextView) convertView.findViewById(R.id.txtDesc2);
            holder.imgGrabber = (ImageView) convertView.findViewById(R.id.imgGrabber);

            convertView.setTag(holder);
        } else {
            holder = (ImageHolder) convertView.getTag();
        }
        RowItem rowItem = getItem(position);
        if (rowItem == null) {
            Log.e("ERROR","Invalid position:"+position);
        }

        holder.txtTitle.setText(rowItem.title);
        holder.txtTitle.setTextColor(mColor);
        holder.txtDesc1.setText(rowItem.desc1);
        holder.txtDesc2.setText(rowItem.desc2);
        // An empty desc1 hides both description lines, even when desc2 has text.
        if (rowItem.desc1.equals("")) {
            holder.txtDesc1.setVisibility(View.GONE);
            holder.txtDesc2.setVisibility(View.GONE);
            // Rows without a description show only the vertically centered title
            holder.txtTitle.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            holder.txtDesc1.setVisibility(View.VISIBLE);
            holder.txtDesc2.setVisibility(View.VISIBLE);	
        }
        holder.imgBar.setImageResource(rowItem.colorBar);
        // The icon is hidden only when it is the transparent drawable and no bitmap is set;
        // otherwise a bitmap takes precedence over the icon resource.
        if (rowItem.icon==R.drawable.transparent&&rowItem.pic==null) {
        	holder.imgIcon.setVisibility(View.GONE);
        }else{
        	if (rowItem.pic==null){
	        	holder.imgIcon.setImageResource(rowItem.icon);
        		holder.imgIcon.setVisibility(View.VISIBLE);
        	}else{
	        	holder.imgIcon.setImageBitmap(rowItem.pic);
        		holder.imgIcon.setVisibility(View.VISIBLE);
        	}
        }
        holder.imgGrabber.setImageResource(rowItem.grabber);
        return convertView;
    }

	@Override
	public void onDrop(int from, int to) {
		// Removing before inserting makes `to` an index into the shortened list, so [A,B,C,D] with
		// from 0 and to 2 becomes [B,C,A,D].
		RowItem temp = mData.get(from);
		mData.remove(from);
		mData.add(to, temp);
	}
	
	/**
	 * Returns the adapter's own list, so it reflects any drops made so far.
	 */
	public ArrayList<RowItem> getRowItemArray(){
		return mData;
	}
}
