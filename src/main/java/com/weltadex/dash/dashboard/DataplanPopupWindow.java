/*
 * A popup that edits a data plan's limit, unit and billing day, kept in the app's shared
 * preferences. The constructor reads the stored unit, limit and day to fill a number picker, a
 * unit spinner and a date picker. It then attaches listeners that write each change back at once.
 * The Done button saves all three values again and closes the popup. Changing the unit resets the
 * picker's range and value.
 */
package com.weltadex.dash.dashboard;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;

public class DataplanPopupWindow extends PopupWindow {

    /**
     * Preferences are fetched once, when the popup is built, and every listener below shares this
     * instance.
     */
    private  SharedPreferences sharedPreferences = DashNetApplication.prefs();
    /**
     * Preference keys are public so other code can read the same values through these constants.
     */
    public static final String dataplan_limit = "dataplan_limit";
    public static final String dataplan_units = "dataplan_units";
    public static final String dataplan_day = "dataplan_day";

    public DataplanPopupWindow(View v, int width, int height) {
        super(v, width, height);

        final NumberPicker dataplan_number_picker = (NumberPicker)v.findViewById(R.id.dataplan_number_picker);
        final DatePicker dataplan_date_picker = (DatePicker)v.findViewById(R.id.dataplan_date_picker);
        final Spinner dataplan_units_spinner = (Spinner)v.findViewById(R.id.dataplan_units);
        // The stored unit defaults to 0. Only units 0 and 1 set the spinner and the range: 0
        // allows 1 to 500 and 1 allows 1 to 10. Any other stored unit leaves the picker's range as
        // the layout gives it.
        int dataplan_units_val = sharedPreferences.getInt(dataplan_units, 0);
        if(dataplan_units_val < 2) {
            dataplan_units_spinner.setSelection(dataplan_units_val);
            if(dataplan_units_val==0){
                dataplan_number_picker.setMaxValue(500);
            }else{
                dataplan_number_picker.setMaxValue(10);
            }
            dataplan_number_picker.setMinValue(1);
        }

        dataplan_units_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                // The first callback, after layout, is for the stored unit and keeps the stored limit.
                if(pos == sharedPreferences.getInt(dataplan_units, 0)) return;
                // The new unit is committed before the picker is adjusted.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(dataplan_units, pos);
                editor.commit();
                // Unit 1 sets 3 and then lowers the max to 10. Unit 0 raises the max to 500 first,
                // so 250 is within range when it is set.
                if(pos == 1) {
                    dataplan_number_picker.setValue(3);
                    dataplan_number_picker.setMaxValue(10);
                }
                else {
                    dataplan_number_picker.setMaxValue(500);
                    dataplan_number_picker.setValue(250);

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
                DataplanPopupWindow.this.dismiss();
            }
        });
        // The stored limit defaults to 250. It is set after the range, because NumberPicker keeps
        // its value between its current min and max.
        int limit_value = sharedPreferences.getInt(dataplan_limit, 250);
        dataplan_number_picker.setValue(limit_value);
        dataplan_number_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each change is committed at once, so the limit is kept even if the popup closes
                // without Done.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(dataplan_limit, newVal);
                editor.commit();

            }
        });
        // Only the day of the month is stored. The fixed year and month given to init just hold
        // that day, and the listener saves dayOfMonth alone.
        int day_val = sharedPreferences.getInt(dataplan_day, 0);
        dataplan_date_picker.init(2013, 0, day_val, new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(dataplan_day, dayOfMonth);
                editor.commit();
            }
        });

        Button btnSet = (Button)v.findViewById(R.id.dataplan_done);
        btnSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves the limit, day and unit currently shown in one commit, then closes the
                // popup.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(dataplan_limit, dataplan_number_picker.getValue());
                editor.putInt(dataplan_day, dataplan_date_picker.getDayOfMonth());
                editor.putInt(dataplan_units, dataplan_units_spinner.getSelectedItemPosition());
                editor.commit();
                DataplanPopupWindow.this.dismiss();
            }
        });
    }
}
