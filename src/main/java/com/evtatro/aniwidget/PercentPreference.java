/*
 * A dialog preference holding one integer percentage. The dialog's seek bar edits a working
 * position, and its label echoes that position as "N%". A positive close passes the bar's progress
 * through the change listener and setValue, which persists it. The row's label is then refreshed
 * from mValue. The dialog views are held only while the dialog is bound, and instance state
 * carries the bar's position across recreation.
 */
package com.evtatro.aniwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PercentPreference extends DialogPreference {

	/**
	 * The percentage itself; each setValue persists it, and both labels render it as value + "%",
	 * so 75 shows as "75%".
	 */
	private int mValue;
	private SeekBar mDialogSeekBar;
	private TextView mDialogText;
	/**
	 * Set only when onBindView finds the row's TextView; until then, onDialogClosed has no row
	 * label to refresh.
	 */
	private TextView mPercentText = null;

	public PercentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PercentPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public PercentPreference(Context context) {
		this(context, null);
	}

	private void initialize() {
		setDialogLayoutResource(R.layout.change_percent_dialog);
		setWidgetLayoutResource(R.layout.percent_text);
	}

	public void setValue(int value) {
		// Dependents are notified only when shouldDisableDependents flips across the change, so
		// storing a value with the same blocking result sends no notification.
		final boolean wasBlocking = shouldDisableDependents();
		mValue = value;
		persistInt(mValue);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking)
			notifyDependencyChange(isBlocking);
	}

	public int getValue() {
		return mValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final View textView = view.findViewById(R.id.percent_text);
		// The id is looked up in the whole row view, so the type check keeps a non-TextView match
		// from being cast.
		if ((textView != null) && (textView instanceof TextView)) {
			mPercentText = (TextView) textView;
			mPercentText.setText(mValue + "%");
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		mDialogSeekBar = (SeekBar) view.findViewById(R.id.percent_seekbar);
		mDialogText = (TextView) view.findViewById(R.id.percent_text);

		if (mDialogSeekBar != null) {
			mDialogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Ignores callbacks from any bar other than the one bound now.
					if (seekBar == mDialogSeekBar)
						mDialogText.setText(mDialogSeekBar.getProgress() + "%");
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Set after the listener is attached, so the label can follow the initial progress.
			mDialogSeekBar.setProgress(mValue);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (mDialogSeekBar != null) {
				final int value = mDialogSeekBar.getProgress();
				// A listener that returns false vetoes the change; mValue stays as it was, and the
				// row label below is just redrawn with the old value.
				if (callChangeListener(value))
					setValue(value);
				// Dropping the bar after a positive close means onSaveInstanceState and
				// onRestoreInstanceState then skip the dialog position.
				mDialogSeekBar = null;
				mDialogText = null;
			}

			if (mPercentText != null)
				mPercentText.setText(mValue + "%");
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// A percent preference with no default attribute in XML falls back to 100.
		return typedArray.getInt(index, 100);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore, the persisted int is read with the current mValue as the fallback, which is
		// 0 before any setValue. Otherwise the XML default is used. Both paths run through
		// setValue, so the value is persisted and dependents are checked.
		setValue(restoreValue ? getPersistedInt(mValue) : ((Integer) defaultValue).intValue());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		// The value is saved only while a dialog bar is bound; otherwise it stays 0 and restore
		// never applies it.
		if (mDialogSeekBar != null)
			myState.value = mDialogSeekBar.getProgress();

		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class match is required; any other state, or null, goes to super untouched.
		if ((state == null) || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		if (mDialogSeekBar != null)
			mDialogSeekBar.setProgress(myState.value);
	}

	/**
	 * Parcel layout is the superclass state followed by one int. The reading constructor must
	 * consume them in the same order that writeToParcel writes them.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int value;

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}
}
