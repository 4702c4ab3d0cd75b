package wq.myhomebutton.picker;

/**
 * Lists apps flagged FLAG_SYSTEM.
 */
public class SystemAppPickerFragment extends AppPickerFragment {
	@Override
	public boolean isSystemApp() {
		return true;
	} 
}
