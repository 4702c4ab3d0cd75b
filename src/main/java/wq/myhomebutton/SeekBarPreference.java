/*
 * Builds its row by stacking the default preference view over a SeekBar. On each bind it copies
 * max and progress into the bar before listening to it, so only later moves reach
 * onProgressChanged and, from there, the change listener and storage.
 */
package wq.myhomebutton;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference row with a SeekBar under its title. Moving the bar hands the Integer progress to
 * the change listener and, if it accepts, stores it under the key.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Upper bound of the bar until setMax changes it.
	 */
	private int max = 100;
	private int progress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * notifyChanged makes a shown row rebind, so the new value reaches the bar through onBindView.
	 */
	public void setMax(int max) {
		this.max = max;
		notifyChanged();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar seekBar = new SeekBar(getContext());
		// The fixed id lets onBindView find the bar again in a row view that is reused.
		seekBar.setId(android.R.id.progress);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
		// The listener is set after the stored values, so binding does not count as a move.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
		// A value equal to the current one is dropped. progress moves only if the listener
		// accepts, so a refused value leaves the old one. fromUser is not checked, so a
		// setProgress call on the bound bar is stored as well.
		if (value != progress && callChangeListener(value)) {
			progress = value;
			persistInt(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
