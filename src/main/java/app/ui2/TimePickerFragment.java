/*
 * Shows the system time picker for one setting, picked by index from the session's setting list,
 * and stores the picked time back as HH:MM. onCreateDialog reads the setting's current time, and
 * onTimeSet writes the new value and reports the setting to the presenter or, if there is none, to
 * the host listener.
 */
package app.ui2;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.List;

import app.ui.OnFontChosenListener;

import app.settings.Setting;

import util.StringUtils;
import util.TimeOfDay;

public class TimePickerFragment extends BaseDialogFragment
							implements TimePickerDialog.OnTimeSetListener {
	
	private OnFontChosenListener presenter;
	
	private Setting getSelectedSetting() {
		Bundle args = getArguments();
		// Without arguments this returns null, so the fragment must be created through
		// newInstance.
		if (args != null) {
			int index = args.getInt("setting-index");
			List<Setting> settings = this.getSession().getSettingItems();
			return settings.get(index);
		}
		else {
			return null;
		}
	}

	public static TimePickerFragment newInstance(int index) {
		TimePickerFragment fragment = new TimePickerFragment();
		
		Bundle args = new Bundle();
		args.putInt("setting-index", index);
		fragment.setArguments(args);
		
		return fragment;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Setting setting = this.getSelectedSetting();
		String time = setting.getValue();
		// An empty stored value falls back to the setting's default, which TimeOfDay splits into
		// hour and minute. The clock style follows the device's 24-hour setting.
		if (StringUtils.isEmpty(time)) {
			time = setting.getDefaultValue();
		}
		TimeOfDay parsed = new TimeOfDay(time);
		Context context = this.getActivity();
		return new TimePickerDialog(context, this,
				parsed.getHour(), parsed.getMinute(),
				DateFormat.is24HourFormat(context));
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Setting setting = this.getSelectedSetting();
		// Hour and minute are padded to two digits, e.g. 7 and 5 become 07:05, the format
		// onCreateDialog reads back.
		String hours = StringUtils.padNumber(hourOfDay, 2);
		String minutes = StringUtils.padNumber(minute, 2);
		String value = hours + ":" + minutes;
		setting = this.getSelectedSetting();
		setting.setValue(value);
		(presenter != null ? presenter : getHostListener()).onSettingChosen(setting);
	}

	public void setPresenter(OnFontChosenListener presenter) {
		this.presenter = presenter;
	}
}
