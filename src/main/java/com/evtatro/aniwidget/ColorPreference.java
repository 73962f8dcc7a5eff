/*
 * Stores a packed ARGB colour as this preference's int value and lets the user pick it from a
 * fixed grid of sixteen colours. Every constructor runs initialize, which sets the dialog layout,
 * the row's colour box and a dialog without a confirm button. setValue is the single path for
 * changes: it keeps the value, persists it and rebinds the row, and onBindView then paints the
 * box. The initial value comes from storage or from the XML default read in onGetDefaultValue. In
 * the dialog, ColorAdapter lays out COLORS in order, so a tapped position indexes COLORS directly.
 */
package com.evtatro.aniwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * Dialog preference holding a packed ARGB colour, read back with getInt. The row shows the
 * current colour, and the dialog is a grid of colour boxes where a tap stores that colour and
 * closes the dialog.
 */
public class ColorPreference extends DialogPreference {

	/**
	 * The colours offered in the grid, in display order. The widgets' default colours are among
	 * them.
	 */
	private static final int[] COLORS = {
		0xFF000000, 0xFF666666, 0xFFC0C0C0, 0xFFFFFFFF,
		0xFF26305A, 0xFF8080C0, 0xFF809EB9, 0xFF0000FF,
		0xFF67B346, 0xFF00C000, 0xFF008080, 0xFFFFFF00,
		0xFFff8080, 0xFFFF0000, 0xFFFF8000, 0xFFFF00FF
	};

	/**
	 * Black until onSetInitialValue runs, and also the fallback there when nothing has been
	 * persisted yet.
	 */
	private int mValue = Color.BLACK;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Like the two-argument constructor, this one calls initialize, so the dialog setup is the
	 * same however the preference is created.
	 */
	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public ColorPreference(Context context) {
		// Passing null attrs routes through the two-argument constructor, so initialize runs
		// exactly once.
		this(context, null);
	}

	/**
	 * Applied once per instance; the widget layout is the same color_box that ColorAdapter
	 * inflates for each grid cell.
	 */
	private void initialize() {
		setDialogLayoutResource(R.layout.change_color_dialog);
		setDialogTitle(R.string.change_color_dialog_title);
		setWidgetLayoutResource(R.layout.color_box);
		// A tap in the grid is the choice, so the dialog has only the cancel button.
		setPositiveButtonText(null);
	}

	public void setValue(int value) {
		mValue = value;
		// persistInt writes only when the preference is persistent, but mValue and the row change
		// either way.
		persistInt(mValue);
		// Rebinds the row so its colour box shows the new colour.
		notifyChanged();
	}

	public int getValue() {
		return mValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final View colorBox = view.findViewById(R.id.color_box);
		// The box comes from the widget layout set in initialize; a row view without it is left as
		// it is.
		if (colorBox != null)
			colorBox.setBackgroundColor(mValue);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		final GridView grid = (GridView) view.findViewById(R.id.color_selection);
		if (grid != null) {
			grid.setAdapter(new ColorAdapter());
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Grid positions are COLORS indexes, because ColorAdapter reports
					// COLORS.length cells and colours cell n with COLORS[n].
					final int color = COLORS[position];
					// As in PercentPreference, a change listener can veto the new colour.
					if (callChangeListener(color))
						setValue(color);
					// The dialog closes even when the listener refuses the colour, so every tap
					// ends the dialog.
					if (getDialog() != null)
						getDialog().dismiss();
				}
			});
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// "#AARRGGBB" defaults are colour values, which getInt reads as the packed int.
		return typedArray.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore the persisted int wins, with mValue (black) used if none is stored. Otherwise
		// defaultValue is the Integer from onGetDefaultValue, and going through setValue writes it
		// to storage at once.
		setValue(restoreValue ? getPersistedInt(mValue) : ((Integer) defaultValue).intValue());
	}

	/**
	 * One color_box cell for each entry of COLORS.
	 */
	private class ColorAdapter extends BaseAdapter {
		public int getCount() {
			return COLORS.length;
		}

		public Object getItem(int position) {
			return Integer.valueOf(COLORS[position]);
		}

		public long getItemId(int position) {
			// The id is just the position, matching the COLORS index.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(R.layout.color_box, parent, false);
			view.findViewById(R.id.color_box).setBackgroundColor(COLORS[position]);
			return view;
		}
	}
}
