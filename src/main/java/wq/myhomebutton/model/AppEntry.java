package wq.myhomebutton.model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app as a picker row; the label is also the sort key.
 */
public class AppEntry {
	  
	public String packageName;
	public CharSequence label;
	public Drawable icon;
	
}
