/*
 * Plain mutable holder for one list row: a colour bar value, an int icon, a Bitmap pic, a title,
 * two description strings, an id and a grabber value, all public fields set together by the full
 * constructor.
 */
package com.zennolin.ProfileScheduler;

import android.graphics.Bitmap;

public class RowItem {
	public int colorBar;
	public int icon;
	public Bitmap pic;
    public String title;
    public String desc1;
    public String desc2;
    public int id;
    public int grabber;

    /**
     * Leaves every int at 0 and every reference null until fields are assigned.
     */
    public RowItem(){}  //default constructor
    
    public RowItem(int colorBar, int icon, Bitmap pic, String title, String desc1, String desc2, int id, int grabber) {
    				this.colorBar = colorBar;
                    this.icon = icon;
                    this.pic = pic;
                    this.title = title;
                    this.desc1 = desc1;
                    this.desc2 = desc2;
                    this.id = id;
                    this.grabber = grabber;
            }
}
