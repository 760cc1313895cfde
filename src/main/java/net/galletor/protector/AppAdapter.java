/*
 * Binds app rows through SimpleAdapter but takes over its image step: the value bound to an
 * ImageView is read as an index into the list given to setApps, and that entry's icon is shown.
 * setApps must have been called before rows are bound.
 */
package net.galletor.protector;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App list adapter: the "icon" column holds the row's index in apps, whose icon the row shows.
 */
public class AppAdapter extends SimpleAdapter {

	private ArrayList<AppModel>	apps;

	public AppAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void setApps(ArrayList<AppModel> apps) {
		this.apps = apps;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// For example, the value "2" shows apps.get(2).icon. A value that is not a number throws
		// NumberFormatException.
		v.setImageDrawable(apps.get(Integer.parseInt(value)).icon);
	}
}
