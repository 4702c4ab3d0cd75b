package wq.myhomebutton;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import wq.myhomebutton.picker.SystemAppPickerFragment;
import wq.myhomebutton.picker.UserAppPickerFragment;

/**
 * Picks the apps of the combined notification: a user apps tab and a system apps tab, each
 * showing its picker. The pickers show the selected count in the action bar's custom view.
 */
public class ShowAllApps extends FragmentActivity {

	private class PickerTabListener implements ActionBar.TabListener {
		private final Fragment picker;

		PickerTabListener(Fragment picker) {
			this.picker = picker;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, picker).commit();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_apps);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.user_apps)
				.setTabListener(new PickerTabListener(new UserAppPickerFragment())));
		actionBar.addTab(actionBar.newTab().setText(R.string.system_apps)
				.setTabListener(new PickerTabListener(new SystemAppPickerFragment())));
	}
}
