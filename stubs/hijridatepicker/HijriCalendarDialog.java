/*
 * Builds three NumberPickers, laid out as day, month and year, starting at today's Umm al-Qura
 * date. It shows them in an AlertDialog and, on OK, passes year, month and day to the Builder's
 * listener; changing month or year resets the day maximum to that month's length.
 */
package hijridatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import java.util.Calendar;

/**
 * Stand-in for the Hijri date picker library's dialog: day, month (1..12) and year pickers that
 * start at today's Umm al-Qura date, over the years of the Umm al-Qura table (1300..1600); OK hands
 * the picked date to the listener.
 */
public class HijriCalendarDialog {

    public static class Builder {
        private final Context context;
        private HijriCalendarView.OnDateSetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnDateSetListener(HijriCalendarView.OnDateSetListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            UmmalquraCalendar today = new UmmalquraCalendar();
            final NumberPicker day = picker(1, today.lengthOfMonth(), today.get(Calendar.DAY_OF_MONTH));
            final NumberPicker month = picker(1, 12, today.get(Calendar.MONTH) + 1);
            final NumberPicker year = picker(1300, 1600, today.get(Calendar.YEAR));
            NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    day.setMaxValue(new UmmalquraCalendar(year.getValue(), month.getValue() - 1, 1).lengthOfMonth());
                }
            };
            month.setOnValueChangedListener(monthLength);
            year.setOnValueChangedListener(monthLength);
            LinearLayout layout = new LinearLayout(context);
            layout.addView(day);
            layout.addView(month);
            layout.addView(year);
            new AlertDialog.Builder(context).setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDateSet(year.getValue(), month.getValue(), day.getValue());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        private NumberPicker picker(int min, int max, int value) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(value);
            return picker;
        }
    }
}
