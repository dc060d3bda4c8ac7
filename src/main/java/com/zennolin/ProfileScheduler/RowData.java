package com.zennolin.ProfileScheduler;

import android.graphics.Bitmap;

/**
 * One row of a RearrangeAdapter list. barColor 0 means no bar, iconRes 0 means no icon,
 * contactPhoto may be null, desc1 and desc2 must not be null ("" hides the line). rowId is the
 * table's _id of the row.
 */
public class RowData {
	public int barColor;
	public int iconRes;
	public int iconColor;
	public Bitmap contactPhoto;
	public String title;
	public String desc1;
	public String desc2;
	public int rowId;
	public int grabberRes;

	public RowData(int barColor, int iconRes, int iconColor, Bitmap contactPhoto, String title, String desc1, String desc2, int rowId, int grabberRes) {
		this.barColor = barColor;
		this.iconRes = iconRes;
		this.iconColor = iconColor;
		this.contactPhoto = contactPhoto;
		this.title = title;
		this.desc1 = desc1;
		this.desc2 = desc2;
		this.rowId = rowId;
		this.grabberRes = grabberRes;
	}
}
