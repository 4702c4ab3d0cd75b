package wq.myhomebutton.picker;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wq.myhomebutton.CombinedNotifier;
import wq.myhomebutton.CombinedSetting;
import wq.myhomebutton.R;
import wq.myhomebutton.model.AppEntry;

/**
 * Base list of launchable apps with checkboxes; subclasses pick user or system apps, and OK saves
 * the choice under "yourApps".
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public abstract class AppPickerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<AppEntry>> {

    private TextView countView;

	/*
	 * Whether this picker lists system apps instead of user apps.
	 */
	public abstract boolean isSystemApp();
	
	private SharedPreferences prefs;
	/**
	 * Static, so the user and system pickers share one selection and its 9-app limit; each
	 * onActivityCreated reloads it from preferences.
	 */
	protected static Set<String> selectedApps;
	
	private AppAdapter appAdapter;

	//Adapter Viewholder
	private class ViewHolder {
		public TextView label;
		public CheckBox checkBox;
		public ImageView icon;
	}

	private class AppAdapter extends BaseAdapter {

		private Context context;
		private List<AppEntry> apps;
		private Set<String> selectedPackages;

		public AppAdapter(Context context) {
			super();
			this.context = context;
			apps = new ArrayList<AppEntry>();
		}
		
		/**
		 * Stores references without copying; passing selectedApps lets rows reflect clicks
		 * straight away.
		 */
		public void setData(List<AppEntry> data, Set<String> selectedPackages) {
			this.apps = data;
			this.selectedPackages = selectedPackages;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			AppEntry app = apps.get(position);
			
			// Rows are recycled, so the holder is made only once per inflated view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.app_item_list, null);
				
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.app_list);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.label.setText(app.label);
			holder.icon.setImageDrawable(app.icon);
			// Both branches are needed because a recycled row keeps the previous app's check
			// state.
			if (this.selectedPackages.contains(app.packageName))
				holder.checkBox.setChecked(true);
			else
				holder.checkBox.setChecked(false);
			
			return convertView;
		}
	}

	//Loader callbacks
	@Override
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		// The subclass decides which half of the installed apps is listed.
		return new AppLoader(getActivity(), isSystemApp());
	}
	@Override
	public void onLoaderReset(Loader<List<AppEntry>> loader) {
		appAdapter.setData(null,null);
	}
	@Override
	public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
		appAdapter.setData(data, selectedApps);
		appAdapter.notifyDataSetChanged();
		// Fades in only while resumed; otherwise the list is shown without animation.
		if (isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The drawable id doubles as the item id, matched in onOptionsItemSelected.
		menu.add(0, R.drawable.ic_menu_done, 0, "OK").setIcon(R.drawable.ic_menu_done)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		AppEntry app = (AppEntry) appAdapter.getItem(position);
		ViewHolder holder = (ViewHolder) v.getTag();
		
		// The row's checkbox is the source of truth for whether this click adds or removes.
		if(holder.checkBox.isChecked())
			selectedApps.remove(app.packageName);
		else {
			// Caps the selection at 9; a tenth tap shows a toast and leaves the row unchecked.
			if(selectedApps.size() == 9) {
                Toast.makeText(getActivity(), "You have selected 9 apps!", Toast.LENGTH_SHORT).show();
				return;
			}
			selectedApps.add(app.packageName);
		}
		
		// The counter follows the set size, for example 3 after adding a third app.
		countView.setText(selectedApps.size() + "");
		holder.checkBox.toggle();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.drawable.ic_menu_done:
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet("yourApps", selectedApps);
			editor.commit();
			
			// Rebuilds the combined notification so it shows the new selection.
			if(prefs.getBoolean("combinedNotification", false)) {
				CombinedNotifier.showCombinedNotification(getActivity(), (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE), 
						prefs.getBoolean("combinedIconTransparent", false), 
						prefs.getBoolean("combinedNotificationTop", false), 
						prefs.getBoolean("combinedBackground", false));
			}

            Toast.makeText(getActivity(), "selected " + selectedApps.size() + " apps.", Toast.LENGTH_SHORT).show();

		default:
			Intent intent = new Intent(getActivity(), CombinedSetting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
	
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		appAdapter = new AppAdapter(getActivity());
		
		setListAdapter(appAdapter);	// Set appAdapter
		// Hidden until onLoadFinished; the adapter is empty until then.
		setListShown(false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Copied because the set returned by getStringSet must not be modified.
		selectedApps = new HashSet<String>(prefs.getStringSet("yourApps", new HashSet<String>()));
		// Needs the activity's action bar to have a custom view containing yourAppsNum.
		countView = (TextView)getActivity().getActionBar().getCustomView().findViewById(R.id.yourAppsNum);
		
		// Drop saved packages that are no longer installed
		Iterator<String> iterator = selectedApps.iterator();
		// Uses the iterator's remove so the set can shrink during the loop.
		while (iterator.hasNext()) {
			try {
				getActivity().getPackageManager().getPackageInfo(iterator.next(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				iterator.remove();
			}
		}
		countView.setText(selectedApps.size() + "");
		
		// Loader id 0; a loader kept from an earlier create is reused instead of made again.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Builds the app list off the main thread.
	 */
	static class AppLoader extends AsyncTaskLoader<List<AppEntry>> {
		private boolean systemApps;

		public AppLoader(Context context, boolean systemApps) {
			super(context);
			this.systemApps = systemApps;
		}

		@Override
		public List<AppEntry> loadInBackground() {
			return loadAppList();
		}
		
        @Override protected void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not load by itself, and without this call no result would ever
            // arrive; it also reloads on every start because nothing is cached.
            forceLoad();
        }
		
		public List<AppEntry> loadAppList() {
			return AppPickerFragment.loadApps(systemApps, getContext());
		}
	}
	
	/**
	 * Returns launchable apps in one group, either system or user, sorted by label.
	 */
	private static List<AppEntry> loadApps(boolean system, Context context) {
		final PackageManager pm = context.getPackageManager();
		
		List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
		List<AppEntry> apps = new ArrayList<AppEntry>();

		for (ApplicationInfo appInfo : installedApps) {
			if (system) {
				// With system set, only FLAG_SYSTEM apps pass; otherwise only apps without it
				// pass.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)  
					continue;
			} else {  
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)  
					continue;
			}
			// Skips apps with no launcher entry, since they cannot be opened from a button.
			if (pm.getLaunchIntentForPackage(appInfo.packageName) == null)
				continue;
			
			AppEntry app = new AppEntry();
			app.packageName = appInfo.packageName;
			app.icon = appInfo.loadIcon(pm);
			app.label = appInfo.loadLabel(pm);
			apps.add(app);
		}
		installedApps.clear();
		
		//Sort by Alphabetical order
		final Collator collator = Collator.getInstance(context.getResources()
				.getConfiguration().locale);
		// Locale collation, so labels sort by the device language rather than by raw character
		// codes. Labels may be styled, so their plain text is compared.
		Collections.sort(apps, new Comparator<AppEntry>() {
			@Override
			public int compare(AppEntry object1, AppEntry object2) {
				return collator.compare(object1.label.toString(), object2.label.toString());
			}
		});
		
		return apps;
	}	
}
