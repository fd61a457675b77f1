/*
 * Shows a settings screen whose widgets are read from and written back to the app's default
 * SharedPreferences. onViewCreated fetches the preferences and calls the init helpers. Each helper
 * fills a widget from its key, using a default when the key is missing or holds another type, and
 * attaches a listener. Spinner and check box changes are written at once. Tapping a number or text
 * field opens one of the inner dialogs, which writes the edited value to both the field and the
 * preference. The Save button stores the spinner, two integer fields and both check boxes in one
 * commit and finishes the activity.
 */
package com.tallevo.weatherstations;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class MainPreferenceFragment extends Fragment {
    public interface MainPreferenceListener {
        public void PreferencesChanged();
    }

    /**
     * These keys are shared by the init helpers, the listeners, the dialogs and the Save button,
     * so each setting must use the same string for reading and writing.
     */
    public static String PREF_ALTITUDE_UNIT = "altitude_unit";
    public static String PREF_AUTO_UPDATE = "auto_update";
    public static String PREF_MAX_DISTANCE = "max_distance";
    public static String PREF_MAX_NUMBER = "max_number";
    public static String PREF_KEEP_SCREEN_ON = "keep_screen_on";
    public static String PREF_SOUND_UPDATE = "sound_update";
    public static String PREF_DIR_OBSERVATION = "observation_directory";
    public static String PREF_DIR_FORECAST = "forecast_directory";

	/**
	 * pref stays null until onViewCreated, so every helper, listener and dialog depends on that
	 * having run first.
	 */
	SharedPreferences pref = null;
	/**
	 * The editor is shared: the spinner and check box listeners replace it with a fresh one on
	 * each change, and SaveListener sets it before calling the save helpers, which write into
	 * whichever editor it holds.
	 */
	SharedPreferences.Editor editor  = null;

	/**
	 * Stages the spinner's selected position, which is an index into its choices array and not the
	 * item text. Nothing is stored until the caller commits, and getView() must be non-null.
	 */
	public void saveSpinner(int res_id, String name) {

		Spinner spinner = (Spinner)getView().findViewById(res_id);
		int selected;

		if (spinner == null)
			return;

		selected = spinner.getSelectedItemPosition();
		editor.putInt(name, selected);
	}

	public void saveCheckBox(int res_id, String name) {
		CheckBox checkbox = (CheckBox)getView().findViewById(res_id);
		boolean checked;

		if (checkbox != null) {
			checked = checkbox.isChecked();
			editor.putBoolean(name, checked);
		}
	}

	/**
	 * Stages the field's text as an int. If the text does not parse, for example "12.5" or an
	 * empty field, it returns false and moves focus to the field, leaving the stored value
	 * unchanged.
	 */
	public boolean saveEditInt(int res_id, String name) {
		TextView view = (TextView)getView().findViewById(res_id);
		int number;

		if (view == null)
			return false;

		try {
			number = Integer.parseInt(view.getText().toString());
			editor.putInt(name, number);
		} catch (NumberFormatException e) {
			view.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Works like saveEditInt but accepts decimals such as "2.5". On failure it also selects the
	 * text, so that typing replaces it.
	 */
	public boolean saveEditFloat(int res_id, String name) {
		EditText view = (EditText)getView().findViewById(res_id);
		float number;

		if (view == null)
			return false;

		try {
			number = Float.parseFloat(view.getText().toString());
			editor.putFloat(name, number);
		} catch (NumberFormatException e) {
			view.requestFocus();
			view.selectAll();
			return false;
		}
		return true;
	}

	/**
	 * Selects the stored index, binds the choices array through the unit_spinner layouts, and has
	 * PrefSelectedListener write every later selection immediately.
	 */
	public void initSpinner(int res_id, int choices_id, String name, int default_value) {
		Spinner spinner = (Spinner)getView().findViewById(res_id);
		ArrayAdapter<CharSequence> adapter;
		int selected;

		if (spinner == null)
			return;

		// A ClassCastException means the key exists with another type. The default is shown
		// instead, and the stored value stays until it is overwritten; the other init helpers use
		// the same fallback.
		try {
			selected = pref.getInt(name, default_value);
		} catch (ClassCastException e) {
			selected = default_value;
		}

		adapter = ArrayAdapter.createFromResource(getActivity(), choices_id, R.layout.unit_spinner);
		adapter.setDropDownViewResource(R.layout.unit_spinner_dropdown);
		spinner.setAdapter(adapter);
		spinner.setSelection(selected);

		spinner.setOnItemSelectedListener(new PrefSelectedListener(name));
	}

	/**
	 * Shows the stored string, and a tap opens TextEditDialog, so the value changes only through
	 * that dialog.
	 */
	public void initEditText(int res_id, String name, String default_value) {
		TextView view = (TextView)getView().findViewById(res_id);
		String s;

		if (view == null)
			return;

		try {
			s = pref.getString(name, default_value);
		} catch (ClassCastException e) {
			s = default_value;
		}

		view.setText(s);
		view.setOnClickListener(new TextClickListener(name));
	}

	/**
	 * Shows the stored int as decimal text, for example 250 for max_number when nothing is stored.
	 * A tap opens IntNumberDialog, which saves the new value itself.
	 */
	public void initEditInt(int res_id, String name, int default_value) {
		TextView view = (TextView)getView().findViewById(res_id);
		int number;

		if (view == null)
			return;

		try {
			number = pref.getInt(name, default_value);
		} catch (ClassCastException e) {
			number = default_value;
		}

		view.setText(Integer.toString(number));
		view.setOnClickListener(new IntNumberClickListener(name));
	}

	public void initEditFloat(int res_id, String name, float default_value) {
		TextView view = (TextView)getView().findViewById(res_id);
		float number;

		if (view == null)
			return;

		try {
			number = pref.getFloat(name, default_value);
		} catch (ClassCastException e) {
			number = default_value;
		}

		// Locale.US keeps "." as the decimal separator, so Float.parseFloat can read the text
		// back; 2.5 is shown as "2.500000".
		view.setText(String.format(Locale.US,"%f", number));
		view.setOnClickListener(new FloatNumberClickListener(name));
	}

	public void initCheckBox(int res_id, String name, boolean default_value) {
		CheckBox checkbox = (CheckBox)getView().findViewById(res_id);
		boolean checked;

		if (checkbox == null)
			return;

		try {
			checked = pref.getBoolean(name, default_value);
		} catch (ClassCastException e) {
			checked = default_value;
		}

		checkbox.setChecked(checked);
		checkbox.setOnCheckedChangeListener(new PrefCheckBoxListener(name));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstaceState) {
		 // The view is inflated with attachToRoot false because the fragment framework attaches it
		 // to the container.
		 return inflater.inflate(R.layout.preferences, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The preferences must be fetched before the init calls below, because all of them read
		// pref.
		pref = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext());

		// When nothing is stored, default index 1 selects the second entry of altitude_units.
		initSpinner(R.id.altitude_unit,
				R.array.altitude_units, PREF_ALTITUDE_UNIT, 1);

		initEditInt(R.id.auto_update,
				PREF_AUTO_UPDATE, 0);

		initEditInt(R.id.max_distance,
				PREF_MAX_DISTANCE, 0);

		initEditInt(R.id.max_number,
				PREF_MAX_NUMBER, 250);

		initEditText(R.id.dir_observation,
				PREF_DIR_OBSERVATION,
				getString(R.string.default_observation_directory));

		initEditText(R.id.dir_forecast,
				PREF_DIR_FORECAST,
				getString(R.string.default_forecast_directory));

		initCheckBox(R.id.keep_on,
				PREF_KEEP_SCREEN_ON, false);

		initCheckBox(R.id.sound_update,
				PREF_SOUND_UPDATE, true);

		// Only the Save button closes the screen; the other widgets save on change or through
		// their dialogs.
		view.findViewById(R.id.save).setOnClickListener(new SaveListener());
	}

	/**
	 * Parses the tapped field as a base-10 int, using 0 on failure such as empty text, then passes
	 * key, number and field to a new IntNumberDialog. setTarget runs after setNumber and reads the
	 * field again, so setTarget decides the value the dialog opens with.
	 */
	private class IntNumberClickListener implements View.OnClickListener {
		String key = null;

		public IntNumberClickListener(String key)
		{
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			TextView numeric = (TextView)v;
			IntNumberDialog dialog;
			int n = 0;

			if (numeric != null) {
				try {
					n = Integer.parseInt(numeric.getText().toString(), 10);
				} catch (NumberFormatException e) {}
			}

			dialog = new IntNumberDialog(getActivity());
			dialog.setKey(key);
			dialog.setNumber(n);
			dialog.setTarget(numeric);
			dialog.setTitle(numeric.getContentDescription());
			dialog.show();
		}
	}

	/**
	 * Follows the same flow as IntNumberClickListener for floats, and FloatNumberDialog.setTarget
	 * again parses the field after setNumber.
	 */
	private class FloatNumberClickListener implements View.OnClickListener {
		String key = null;

		public FloatNumberClickListener(String key)
		{
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			TextView numeric = (TextView)v;
			FloatNumberDialog dialog;
			float n = (float)0.0;

			if (numeric != null) {
				try {
					n = Float.parseFloat(numeric.getText().toString());
				} catch (NumberFormatException e) {}
			}

			dialog = new FloatNumberDialog(getActivity());
			dialog.setKey(key);
			dialog.setNumber(n);
			dialog.setTarget(numeric);
			dialog.setTitle(numeric.getContentDescription());
			dialog.show();
		}
	}

	private class TextClickListener implements View.OnClickListener {
		String key = null;

		public TextClickListener(String key)
		{
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			TextView text_view = (TextView)v;
			TextEditDialog dialog;
			String s = "";

			if (text_view != null)
				s = text_view.getText().toString();

			dialog = new TextEditDialog(getActivity());
			dialog.setKey(key);
			dialog.setText(s);
			dialog.setTarget(text_view);
			dialog.setTitle(text_view.getContentDescription());
			dialog.show();
		}
	}

	/**
	 * Writes the selected position under its key with apply(), which saves in the background, so a
	 * selection is kept even if Save is never pressed.
	 */
	class PrefSelectedListener implements AdapterView.OnItemSelectedListener {
		String key;
		
		PrefSelectedListener(String key)
		{
			this.key = key;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			editor = pref.edit();
			editor.putInt(key, position);
			editor.apply();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

	/**
	 * Stores each toggle at once with apply(), in the same way as PrefSelectedListener.
	 */
	class PrefCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		String key;

		PrefCheckBoxListener(String key) {
			this.key = key;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			editor = pref.edit();
			editor.putBoolean(key, isChecked);
			editor.apply();
		}
	}

	/**
	 * Creates a new shared editor first because the save helpers write into it. A field that does
	 * not parse is left out while the others are still committed. commit() writes synchronously,
	 * so the values are stored before finish() returns RESULT_OK.
	 */
	class SaveListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			editor = pref.edit();

			saveSpinner(R.id.altitude_unit, PREF_ALTITUDE_UNIT);
			
			saveEditInt(R.id.max_distance, PREF_MAX_DISTANCE);
			saveEditInt(R.id.max_number, PREF_MAX_NUMBER);

			saveCheckBox(R.id.keep_on, PREF_KEEP_SCREEN_ON);
			saveCheckBox(R.id.sound_update, PREF_SOUND_UPDATE);

			editor.commit();

			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	/**
	 * Edits one integer preference. The owner sets key, number and target before show(); onCreate
	 * then puts the number in the edit box, and Set parses it, updates the target, commits under
	 * the key and dismisses.
	 */
	public class IntNumberDialog extends Dialog {
		Context myContext = null;
		EditText editNumber = null;
		TextView target = null;
		Button buttonSet = null;
		String key = null;
		String format = "%d";
		int number = 0;

		public IntNumberDialog(Context context) {
			super(context);
			myContext = context;
		}

		public IntNumberDialog(Context context, int theme) {
			super(context, theme);
			myContext = context;
		}

		public IntNumberDialog(Context context, boolean cancelable,
				DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
			myContext = context;
		}

		public void setKey(String t) {
			key = t;
		}

		/**
		 * Reads the number from the target's text, trying an int first and then a rounded float.
		 * For example, "7" gives 7, while "2.6" fails as an int and rounds to 3. Unparsable text
		 * keeps the previous number.
		 */
		public void setTarget(TextView t) {
			target = t;
			if (target != null) {
				try {
					number = Integer.parseInt(target.getText().toString(), 10);
				} catch (NumberFormatException e) {}
				try {
					number = Math.round(Float.parseFloat(target.getText().toString()));
				} catch (NumberFormatException e) {}
			}
		}

		/**
		 * Before show() the editNumber field is still null, so only the number changes, and
		 * onCreate displays it later.
		 */
		public void setNumber(int n) {
			number = n;
			if (editNumber != null)
				editNumber.setText(Integer.toString(number));
		}

		/**
		 * Parses the box as an int, or else as a rounded float, so "3.5" becomes 4. If both parses
		 * fail, the previous number is written to the target and saved again.
		 */
		public void updateSetting() {
			boolean formatOK = false;

			try {
				number = Integer.parseInt(editNumber.getText().toString(), 10);
				formatOK = true;
			} catch (NumberFormatException e) {}

			if (!formatOK) {
				try {
					number = Math.round(Float.parseFloat(editNumber.getText().toString()));
				} catch (NumberFormatException e) {}
			}

			if (target != null)
				target.setText(Integer.toString(number));

			if (key != null) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(key, number);
				editor.commit();
			}

			dismiss();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.preference_number);
			editNumber = (EditText)findViewById(R.id.number);
			if (editNumber != null) {
				// Formatting with Locale.US gives plain ASCII digits, which Integer.parseInt can
				// read back.
				editNumber.setText(String.format(Locale.US, format, number));
				editNumber.setSelectAllOnFocus(true);
			}
			buttonSet = (Button)findViewById(R.id.set);
			if (buttonSet != null) {
				buttonSet.setOnClickListener(new ButtonSetListener());
			}
			setCancelable(true);
		}

		private class ButtonSetListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				updateSetting();
			}
		}
	}

	/**
	 * Float version of IntNumberDialog, set up in the same order: key, number, target, then
	 * show().
	 */
	public class FloatNumberDialog extends Dialog {
		Context myContext = null;
		EditText editNumber = null;
		TextView target = null;
		Button buttonSet = null;
		String key = null;
		String format = "%f";
		float number = (float)0.0;

		public FloatNumberDialog(Context context) {
			super(context);
			myContext = context;
		}

		public FloatNumberDialog(Context context, int theme) {
			super(context, theme);
			myContext = context;
		}

		public FloatNumberDialog(Context context, boolean cancelable,
				DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
			myContext = context;
		}

		public void setKey(String t) {
			key = t;
		}

		public void setTarget(TextView t) {
			target = t;
			if (target != null)
				number = Float.parseFloat(target.getText().toString());
		}

		public void setNumber(float n) {
			number = n;
			if (editNumber != null)
				editNumber.setText(Float.toString(number));
		}

		/**
		 * A value that fails to parse keeps the previous number, which is still written to the
		 * target and committed.
		 */
		public void updateSetting() {
			float n;
			try {
				n = Float.parseFloat(editNumber.getText().toString());
				number = n;
			} catch (NumberFormatException e) {}

			if (target != null)
				target.setText(Float.toString(number));
			if (key != null) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putFloat(key, number);
				editor.commit();
			}
			dismiss();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.preference_number);
			editNumber = (EditText)findViewById(R.id.number);
			if (editNumber != null) {
				// onCreate shows six decimals with "%f", while setNumber and updateSetting use
				// Float.toString. For example, 2.5 appears as "2.500000" here but as "2.5" after
				// Set.
				editNumber.setText(String.format(Locale.US, format, number));
				editNumber.setSelectAllOnFocus(true);
			}
			buttonSet = (Button)findViewById(R.id.set);
			if (buttonSet != null) {
				buttonSet.setOnClickListener(new ButtonSetListener());
			}
			setCancelable(true);
		}

		private class ButtonSetListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				updateSetting();
			}
		}
	}

	/**
	 * Edits one string preference. Unlike the number dialogs, it saves with apply(), so the write
	 * finishes in the background after dismiss.
	 */
	public class TextEditDialog extends Dialog {
		Context myContext = null;
		EditText editText = null;
		TextView target = null;
		Button buttonSet = null;
		String key = null;
		String text = "";

		public TextEditDialog(Context context) {
			super(context);
			myContext = context;
		}

		public TextEditDialog(Context context, int theme) {
			super(context, theme);
			myContext = context;
		}

		public TextEditDialog(Context context, boolean cancelable,
								 DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
			myContext = context;
		}

		public void setKey(String t) {
			key = t;
		}

		public void setTarget(TextView t) {
			target = t;
			if (target != null)
				text = target.getText().toString();
		}

		public void setText(String t) {
			text = t;
			if (editText != null)
				editText.setText(text);
		}

		public void updateSetting() {
			// Any text is accepted, including an empty one, and it replaces both the field and the
			// stored value.
			text = editText.getText().toString();
			if (target != null)
				target.setText(text);
			if (key != null) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, text);
				editor.apply();
			}
			dismiss();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.preference_string);
			editText = (EditText)findViewById(R.id.text);
			if (editText != null) {
				editText.setText(text);
				editText.setSelectAllOnFocus(true);
			}
			buttonSet = (Button)findViewById(R.id.set);
			if (buttonSet != null) {
				buttonSet.setOnClickListener(new ButtonSetListener());
			}
			setCancelable(true);
		}

		private class ButtonSetListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				updateSetting();
			}
		}
	}
}
