/*
 * Builds the picker dialog afresh on each click from the stored colour. Four sliders and a hex
 * field are kept in step through listeners that share one guard flag. Nothing is stored until OK,
 * which reads the colour back from the sliders alone.
 */
package wq.myhomebutton.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import wq.myhomebutton.FloatingService;

/**
 * A click opens a dialog with red, green and blue sliders, an alpha slider and an RRGGBB hex
 * field when enabled. OK hands the Integer ARGB colour to the change listener and, if it accepts,
 * stores it under the key.
 */
public class ColorPickerPreference extends Preference {

	/**
	 * Both flags decide only whether a control is added to the dialog; hidden controls are still
	 * built and kept in step.
	 */
	private boolean alphaSliderEnabled;
	private boolean hexValueEnabled;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAlphaSliderEnabled(boolean enabled) {
		alphaSliderEnabled = enabled;
	}

	public void setHexValueEnabled(boolean enabled) {
		hexValueEnabled = enabled;
	}

	@Override
	protected void onClick() {
		// Falls back to FloatingService.DEFAULT_COLOR when nothing is stored.
		int color = getPersistedInt(FloatingService.DEFAULT_COLOR);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		// Alpha, red, green and blue, each 0 to 255; the alpha bar is shown only when enabled.
		final SeekBar[] bars = new SeekBar[4];
		final int[] channels = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		final EditText hex = new EditText(getContext());
		// The mask drops alpha, so 0x80FF0000 is shown as FF0000.
		hex.setText(String.format("%06X", color & 0xffffff));
		// Set while one control updates the other, so the update does not come back.
		final boolean[] syncing = { false };

		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(getContext());
			bars[i].setMax(255);
			bars[i].setProgress(channels[i]);
			// A hidden alpha bar still holds the stored alpha, so OK keeps that alpha unchanged.
			if (i > 0 || alphaSliderEnabled) layout.addView(bars[i]);
			// Only the red, green and blue bars write the hex text; moving alpha leaves it as it
			// is.
			final boolean isRgb = i > 0;
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (isRgb && !syncing[0]) {
						syncing[0] = true;
						// Rebuilds the text from all three bars at two hex digits each, for
						// example 255, 0, 0 gives FF0000.
						hex.setText(String.format("%02X%02X%02X", bars[1].getProgress(),
								bars[2].getProgress(), bars[3].getProgress()));
						syncing[0] = false;
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		}
		if (hexValueEnabled) layout.addView(hex);
		hex.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Partial or malformed text, meaning anything but exactly six hex digits, is
				// ignored until it is complete.
				if (syncing[0] || !s.toString().matches("[0-9a-fA-F]{6}")) return;
				// "ff0000" parses to 0xFF0000, and the Color getters split it into 255, 0 and 0
				// for the bars.
				int rgb = Integer.parseInt(s.toString(), 16);
				syncing[0] = true;
				bars[1].setProgress(Color.red(rgb));
				bars[2].setProgress(Color.green(rgb));
				bars[3].setProgress(Color.blue(rgb));
				syncing[0] = false;
			}
		});

		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The colour comes from the bars only; the hex field counts only through
						// the bars it has set.
						int picked = Color.argb(bars[0].getProgress(), bars[1].getProgress(),
								bars[2].getProgress(), bars[3].getProgress());
						// A refused colour is not stored. Cancel only closes the dialog.
						if (callChangeListener(picked)) persistInt(picked);
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
