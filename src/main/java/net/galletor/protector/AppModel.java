/*
 * Holds one installed app's label, package name, version and icon for the list. It orders apps by
 * label, ignoring letter case, so name must be non-null.
 */
package net.galletor.protector;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * App Entity bean, contains app info
 * 
 * 
 */
public class AppModel implements Comparable<AppModel> {

	public String name;
	public String pname;
	public String version;
	public int size;
	public Date updateDate;
	public Drawable icon;

	@Override
	public int compareTo(AppModel object) {
		return this.name.toUpperCase().compareTo(object.name.toUpperCase());
	}
}
