/*
 * Holds a name, an icon and a position for one entry; position is set only through the constructor
 * and has no getter here.
 */
package com.zennolin.ProfileScheduler;

import android.graphics.drawable.Drawable;

public class AppEntry
{

	private String name;
	private Drawable icon;
	private int position = -1;

	public AppEntry(int position, String name, Drawable icon)
	{
		this.name = name;
		this.icon = icon;
		this.position = position;
	}

	public AppEntry()
	{
		// Delegates with position -1 and null name and icon.
		this(-1, null, null);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	public Drawable getIcon()
	{
		return icon;
	}
	
}
