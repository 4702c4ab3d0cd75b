/*
 * Reorder screen for one floating button set, root or non-root, chosen by the "isRoot" extra.
 * Buttons are ids 1 to 6: a drag-sort list holds the shown buttons in order, a second list holds
 * the removed ones, and remove taps move an id from one adapter to the other. Both adapters
 * rebuild from the same packed int in preferences, where 0 means the default set with nothing
 * removed. Saving stores the packed order under the set's key and sends it in a local broadcast;
 * reset does the same with 0.
 */
package wq.myhomebutton;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class ReorderActivity extends FragmentActivity {
	
	private boolean isRoot;
	/**
	 * Maps each button id to its icon; both adapters look up every shown id here.
	 */
	private SparseIntArray iconMap;
	private OrderAdapter orderAdapter;
	private RemovedAdapter removedAdapter;

	// Packs the button ids into one int, three bits per position
	private void saveOrder() {
		// Position i takes bits 3i to 3i+2, with the first item lowest, so the order 2, 1, 3 packs
		// to 2 | 1<<3 | 3<<6 = 202. Six three-bit ids use 18 bits, so the value stays positive.
		// Every id is nonzero, so reload stops only at the end. An empty list saves 0, which
		// reload reads as the default set.
		int newOrder = 0;
		for (int i = 0; i < orderAdapter.getCount(); i++) {
			int button = (Integer) orderAdapter.getItem(i);
			int offset = i;
			while (offset --> 0) button <<= 3;
			newOrder |= button;
		}
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putInt(isRoot ? "rootOrder" : "notRootOrder", newOrder).commit();
		Intent it = new Intent(isRoot ? "wq.myhomebutton.reorder.root" : "wq.myhomebutton.reorder.notRoot");
		it.putExtra("reOrder", newOrder);
		LocalBroadcastManager.getInstance(this).sendBroadcast(it);

		Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
		// The screen closes right after the broadcast, returning the user to the calling screen.
		finish();
	}

	/**
	 * Storing 0 returns both adapters to the default: the order list refills with every default id
	 * and the removed list empties. Both must be reloaded and notified because each keeps its own
	 * cached list.
	 */
	private void resetOrder() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putInt(isRoot ? "rootOrder" : "notRootOrder", 0).commit();
		Intent it = new Intent(isRoot ? "wq.myhomebutton.reorder.root" : "wq.myhomebutton.reorder.notRoot");
		it.putExtra("reOrder", 0);
		LocalBroadcastManager.getInstance(this).sendBroadcast(it);

		orderAdapter.reload();
		orderAdapter.notifyDataSetChanged();

		removedAdapter.reload();
		removedAdapter.notifyDataSetChanged();

		Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reorder);

		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent rootIntent = getIntent();
		// getExtras must be non-null here, so the screen expects the "isRoot" extra that
		// FloatingSetting supplies.
		isRoot = rootIntent.getExtras().getBoolean("isRoot");

		iconMap = new SparseIntArray();
		iconMap.put(1, R.drawable.ic_home_launcher);
		iconMap.put(2, R.drawable.ic_longhome_launcher);
		// Id 3 has a different icon per set. Id 4 gets an icon only for the non-root set, or for
		// the root set below API 24.
		iconMap.put(3, isRoot ? R.drawable.ic_menu_launcher : R.drawable.ic_dropdown);
		if (!isRoot || Build.VERSION.SDK_INT < 24) iconMap.put(4, R.drawable.ic_screenshot);
		iconMap.put(5, R.drawable.ic_lock_launcher);
		iconMap.put(6, R.drawable.ic_back_launcher);

		ListView removedListView = (ListView) findViewById(R.id.removed);
		TextView removedLabelView = (TextView) LayoutInflater.from(this)
				.inflate(R.layout.listview_header_textview, null);
		removedLabelView.setText(R.string.float_removed_header);
		// Both headers are added as non-selectable labels above the rows.
		removedListView.addHeaderView(removedLabelView, null, false);
		removedAdapter = new RemovedAdapter(this);
		removedListView.setAdapter(removedAdapter);

		DragSortListView dragListView = (DragSortListView) findViewById(R.id.rootListView);

		// header
		TextView rootLabelView = (TextView) LayoutInflater.from(this)
				.inflate(R.layout.listview_header_textview, null);
		rootLabelView.setText(isRoot ? R.string.float_title_root : R.string.float_title_not_root);
		dragListView.addHeaderView(rootLabelView, null, false);

		// A drag starts on touch down on the drag handle, and tapping the click_remove view
		// removes the row through the remove listener below.
		DragSortController dragController = new DragSortController(dragListView);
		dragController.setDragHandleId(R.id.drag_handle);
		dragController.setClickRemoveId(R.id.click_remove);
		dragController.setRemoveEnabled(true);
		dragController.setSortEnabled(true);
		dragController.setDragInitMode(DragSortController.ON_DOWN);
		dragController.setRemoveMode(DragSortController.CLICK_REMOVE);
		dragListView.setFloatViewManager(dragController);
		dragListView.setOnTouchListener(dragController);
		dragListView.setDragEnabled(true);

		orderAdapter = new OrderAdapter(this);
		dragListView.setAdapter(orderAdapter);

		dragListView.setDropListener(new DragSortListView.DragSortListener() {

			@Override
			public void remove(int from) {}

			@Override
			public void drag(int from, int to) {}
			
			@Override
			public void drop(int from, int to) {
				// Moves the dragged id from its old index to the new one by removing and
				// re-inserting it, then redraws.
				Integer item = (Integer) orderAdapter.getItem(from);
				orderAdapter.removeItem(from);
				orderAdapter.insertItem(to, item);
				orderAdapter.notifyDataSetChanged();
			}
		});

		dragListView.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// A removed id goes to the end of the removed list, where a tap can add it back.
				int button = orderAdapter.removeItem(which);
				orderAdapter.notifyDataSetChanged();
				removedAdapter.addItem(button);
				removedAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The drawable ids double as menu item ids, and onOptionsItemSelected switches on them.
	    MenuItem done = menu.add(0, R.drawable.ic_menu_done, 0, "OK");
		done.setIcon(R.drawable.ic_menu_done);
		MenuItemCompat.setShowAsAction(done, MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem reset = menu.add(0, R.drawable.ic_restore_white_24dp, 0, R.string.restore);
		reset.setIcon(R.drawable.ic_restore_white_24dp);
		MenuItemCompat.setShowAsAction(reset, MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.drawable.ic_menu_done:
				saveOrder();
				break;
			case R.drawable.ic_restore_white_24dp:
				resetOrder();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private class OrderAdapter extends BaseAdapter {

		private Context context;
		private List<Integer> items;

		OrderAdapter(Context ctx) {
			context = ctx;
			items = new ArrayList<Integer>();
			reload();
		}

		Integer removeItem(int index) {
			return items.remove(index);
		}

		/**
		 * With no stored order the list is 1, 2, 3, then 4 only for the non-root set from API 21,
		 * then 5 and 6. Otherwise ids are read three bits at a time from the low end, so 202 gives
		 * 2, 1, 3, undoing the packing in saveOrder.
		 */
		void reload() {
			items.clear();
			int order = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt(isRoot ? "rootOrder" : "notRootOrder", 0);
			if (order == 0) {
				items.add(1);
				items.add(2);
				items.add(3);
				if (!isRoot && Build.VERSION.SDK_INT >= 21) items.add(4);
				items.add(5);
				items.add(6);
			} else {
				while (order > 0) {
					items.add(order & 7);
					order >>= 3;
				}
			}
		}

		void insertItem(int index, Integer item) {
			items.add(index, item);
		}
		
		void addItem(Integer item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_reorder, parent, false);
			}

			((ImageView) convertView.findViewById(R.id.image))
					.setImageResource(iconMap.get(items.get(position)));

			return convertView;
		}
	}

	private class RemovedAdapter extends BaseAdapter {

		private Context context;
		private List<Integer> items;

		RemovedAdapter(Context ctx) {
			context = ctx;
			items = new ArrayList<Integer>();
			reload();
		}

		/**
		 * Removed ids are the default set minus the stored ones, and with no stored order nothing
		 * is removed. The Integer cast makes remove drop the matching value rather than the
		 * element at that index. For example, a stored 202 leaves 5 and 6, plus 4 when the default
		 * includes it.
		 */
		void reload() {
			items.clear();
			int order = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt(isRoot ? "rootOrder" : "notRootOrder", 0);
			if (order > 0) {
				items.add(1);
				items.add(2);
				items.add(3);
				if (!isRoot && Build.VERSION.SDK_INT >= 21) items.add(4);
				items.add(5);
				items.add(6);

				while (order > 0) {
					items.remove((Integer) (order & 7));
					order >>= 3;
				}
			}
		}

		void addItem(Integer item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_reorder_removed, parent, false);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			imageView.setImageResource(iconMap.get(items.get(position)));

			// The listener captures this row's position, and a tap moves that id back to the end
			// of the order list.
			convertView.findViewById(R.id.click_remove).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int button = items.remove(position);
					notifyDataSetChanged();
					orderAdapter.addItem(button);
					orderAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}
}
