/*
 * Screen for creating a to-do task with a title, description, priority, category and a Hijri date
 * and time for its reminder. onCreate builds a custom action bar with done and cancel buttons,
 * loads category names from DbAdapter into a spinner, and wires a Hijri date dialog and a time
 * dialog that both write into the shared myCalendarForAlarmTo. The done handler reads that
 * calendar, the picked labels and the selected values, then inserts the row. When the insert
 * succeeds it schedules an AlarmManager wake-up that opens AlarmStopSnooze with the task's random
 * alarm id. An interstitial ad is requested at start and shown just before the activity finishes,
 * if it has loaded by then.
 */
package com.lanbera.hijri.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import hijridatepicker.HijriCalendarDialog;
import hijridatepicker.HijriCalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;

public class AddTask extends AppCompatActivity {
    /**
     * Fields
     */
    private Spinner reminderType;
    private RelativeLayout alramLayout;
    private ImageView cancelImg;
    private ImageView addAlrmImg;
    AlarmManager am;
    EditText title, description;
    boolean alarmSet = false;
    RadioGroup periorities;
    RadioButton high, low, medium;
    /**
     * Divisor applied to the alarm time in milliseconds before it is stored as an int, so the
     * stored value counts tens of seconds; for example 1,234,567 ms becomes 123.
     */
    private int devider = 10000;
    Spinner spinCat;
    String priority;
    /**
     * Built with this activity as context when the field is initialised; every use below opens it
     * first and closes it when done.
     */
    DbAdapter myAdapter = new DbAdapter(AddTask.this);
    String[] myCAT;
    Button toDatePic;
    Button toTimePic;
    /**
     * The time and date labels stay empty strings unless the user picks a value, and are saved as
     * text in that state.
     */
    String TimeGetFromPicker = "";
    String DateGetFromPicker = "";
    /**
     * Starts at 1, matching the first spinner entry, since the selection listener stores position
     * plus one.
     */
    int categoryNumber = 1;
    String categoryName;
    /**
     * Starts at the current moment; the date picker overwrites only year, month and day and the
     * time picker only hour, minute and second, so an unpicked part keeps today's date or the
     * current time.
     */
    Calendar myCalendarForAlarmTo = Calendar.getInstance();
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView further down, or Android
        // rejects it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        LayoutInflater li = (LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = li.inflate(R.layout.actionbar_custom_view_done_cancel, null);
        View done = customView.findViewById(R.id.actionbar_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving is refused only when both fields are empty; a title alone or a
                // description alone is enough.
                if (TextUtils.isEmpty(title.getText().toString()) && TextUtils.isEmpty(description.getText().toString())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_tit), Toast.LENGTH_LONG).show();
                } else {
                    // With no radio button checked, priority keeps its earlier value, which is
                    // null before the first save.
                    switch (periorities.getCheckedRadioButtonId()) {
                        case R.id.radioHigh:
                            priority = getResources().getString(R.string.heigh_str);
                            break;
                        case R.id.radioMedium:
                            priority = getResources().getString(R.string.medium_str);
                            break;
                        case R.id.radioLow:
                            priority = getResources().getString(R.string.low_str);
                            break;
                        default:
                            break;
                    }
                    myAdapter.open();
                    Random rand = new Random();
                    int alarmId;

                    // nextInt(19935) yields 0 to 19934, so the id falls in 65 to 19999; it is
                    // stored with the task and reused as the PendingIntent request code.
                    alarmId = rand.nextInt(19935) + 65;
                    long rowId;
                    // A time already past is stored as 0 instead of the scaled alarm time, and gets
                    // no alarm.
                    boolean inFuture = myCalendarForAlarmTo.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis();
                    if (inFuture) {
                        Toast.makeText(getApplicationContext(), title.getText().toString(), Toast.LENGTH_SHORT).show();
                        // The stored alarm value is the scaled time from devider, not raw
                        // milliseconds.
                        rowId = myAdapter.addTask(title.getText().toString(), description.getText().toString(), priority, categoryNumber, TimeGetFromPicker, DateGetFromPicker, (int) (myCalendarForAlarmTo.getTimeInMillis() / devider), alarmId, categoryName);
                    } else
                        rowId = myAdapter.addTask(title.getText().toString(), description.getText().toString(), priority, categoryNumber, TimeGetFromPicker, DateGetFromPicker, 0, alarmId, categoryName);

                    // The database is closed before any alarm work, so the alarm step needs only
                    // rowId and the in-memory fields.
                    myAdapter.close();
                    // on success, set the alarm
                    if (rowId != -1) {
                        // Shows the raw alarm time in milliseconds.
                        Toast.makeText(getApplicationContext(), myCalendarForAlarmTo.getTimeInMillis() + "", Toast.LENGTH_SHORT).show();
                        am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Intent intent = new Intent(getApplicationContext(), AlarmStopSnooze.class);
                        intent.putExtra("Alarm_ID", alarmId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("snooze", false);
                        // Choosing the alarm entry sends showNot false, so AlarmStopSnooze rings;
                        // the notification entry sends true, so it only posts a notification.
                        if (reminderType.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.alarm_arr)))
                            intent.putExtra("showNot", false);
                        else intent.putExtra("showNot", true);
                        // A past time still leaves the task saved, with 0 as its alarm value, but
                        // only a toast is shown instead of a scheduled alarm.
                        if (inFuture && myCalendarForAlarmTo.isSet(Calendar.DAY_OF_MONTH) && myCalendarForAlarmTo.isSet(Calendar.MONTH) && myCalendarForAlarmTo.isSet(Calendar.YEAR)) {
                            // Using alarmId as the request code keeps the PendingIntents of
                            // different tasks apart instead of one matching another.
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), alarmId, intent, 0);
                            am.set(AlarmManager.RTC_WAKEUP, myCalendarForAlarmTo.getTimeInMillis(), pendingIntent1);
                        } else
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_set_alarm), Toast.LENGTH_SHORT).show();
                    }
                    // The ad is shown only if it finished loading; otherwise the screen just
                    // closes.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    finish();
                }
            }
        });
        View cancel = customView.findViewById(R.id.actionbar_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        ActionBar ab = getSupportActionBar();

        // Shows only the custom done/cancel view, hiding the home icon and title.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setCustomView(customView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        setContentView(R.layout.edit_task);
        // Saved as the category name unless a spinner selection replaces it.
        categoryName = getResources().getString(R.string.defult_cat);
        cancelImg = (ImageView) findViewById(R.id.cancelAlarm);
        addAlrmImg = (ImageView) findViewById(R.id.saveAlarm);
        alramLayout = (RelativeLayout) findViewById(R.id.alramLayout);
        // These two buttons only hide or show the reminder section; the done handler does not
        // check that visibility, so a picked time is saved and scheduled either way.
        cancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alramLayout.setVisibility(View.GONE);
            }
        });
        addAlrmImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alramLayout.setVisibility(View.VISIBLE);
            }
        });
        reminderType = (Spinner) findViewById(R.id.NotifacationOrAlarm);
        // Index 0 is the notification option and index 1 the alarm option; the done handler tells
        // them apart by comparing text with the alarm string.
        String[] reminderTypes = new String[]{getResources().getString(R.string.notify1), getResources().getString(R.string.alarm_arr)};
        ArrayAdapter<String> reminderTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, reminderTypes);
        reminderType.setAdapter(reminderTypeAdapter);
        title = (EditText) findViewById(R.id.etTitle);
        description = (EditText) findViewById(R.id.etDescription);
        periorities = (RadioGroup) findViewById(R.id.Periority);
        high = (RadioButton) findViewById(R.id.radioHigh);

        medium = (RadioButton) findViewById(R.id.radioMedium);

        low = (RadioButton) findViewById(R.id.radioLow);

        spinCat = (Spinner) findViewById(R.id.spincat);
        myAdapter.open();
        // This first query only counts categories, to find whether the table is empty.
        Cursor cursorCount = myAdapter.fetchAllCAT();
        myCAT = new String[cursorCount.getCount()];
        cursorCount.close();
        alarmSet = false;
        if (myCAT.length == 0) {
            // An empty table gets the default category, so the spinner has an entry.
            myAdapter.addCategory(getResources().getString(R.string.defult_cat));
        }
        // Queried again so the array includes a default category just inserted.
        Cursor cursorx = myAdapter.fetchAllCAT();
        myCAT = new String[cursorx.getCount()];
        if (cursorx.moveToFirst()) {
            for (int i = 0; i < cursorx.getCount(); i++) {
                // Column 0 of each row fills the array in cursor order, which becomes the spinner
                // order.
                myCAT[i] = cursorx.getString(0);
                cursorx.moveToNext();
            }
        }
        cursorx.close();
        myAdapter.close();
        interstitialAd = new InterstitialAd(getApplicationContext());
        // Defined in res/values/strings.xml
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_unit_id));
        // The ad starts loading now so it may be ready by the time the user taps done.
        requestNewInterstitial();
        //custom CAT Spinner
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(AddTask.this, android.R.layout.simple_spinner_dropdown_item, myCAT);
        spinCat.setAdapter(spinnerArrayAdapter);
        spinCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // ArrayAdapter reports an item's position as its id, so the category number is
                // position plus one; the third entry gives 3.
                categoryNumber = (int) spinnerArrayAdapter.getItemId(i) + 1;
                categoryName = myCAT[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //custom calendar picker
        toDatePic = (Button) findViewById(R.id.toDatePicker);
        UmmalquraCalendar calendar = new UmmalquraCalendar();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so it indexes the month-name array directly; this label
        // does not set DateGetFromPicker.
        String currentDate = calendar.get(Calendar.DAY_OF_MONTH) + "/" + getResources().getStringArray(R.array.hijri_date_picker_months)[monthOfYear] + "/" + year;
        toDatePic.setText(currentDate);
        toDatePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                HijriCalendarDialog.Builder builder = new HijriCalendarDialog.Builder(AddTask.this)
                        .setOnDateSetListener(new HijriCalendarView.OnDateSetListener() {
                            @Override
                            public void onDateSet(int year, int month, int dayOfMonth) {
                                Toast.makeText(getApplicationContext(), year + "/" + month + "/" + dayOfMonth + "/", Toast.LENGTH_SHORT).show();
                                ISOChronology miladiChronology = ISOChronology.getInstanceUTC();
                                //convert And Set Date Here
                                IslamicChronology islamicChronology = IslamicChronology.getInstanceUTC();
                                // The picker's month counts from 1, as shown by the month-1 array
                                // index below; the Hijri date at midnight UTC is converted to the
                                // ISO calendar through Joda.
                                DateTime islamicDate = new DateTime(year, month, dayOfMonth, 0, 0, islamicChronology);
                                DateTime miladi = new DateTime(islamicDate, miladiChronology);
                                myCalendarForAlarmTo.set(Calendar.YEAR, miladi.getYear());
                                // Joda months run 1 to 12 and Calendar months 0 to 11, so Joda
                                // month 3 becomes Calendar month 2.
                                myCalendarForAlarmTo.set(Calendar.MONTH, miladi.getMonthOfYear() - 1);
                                myCalendarForAlarmTo.set(Calendar.DAY_OF_MONTH, miladi.getDayOfMonth());

                                String currentDate = dayOfMonth+"/"+getResources().getStringArray(R.array.hijri_date_picker_months)[month-1]+"/"+ year;
                                toDatePic.setText(currentDate);
                                // Only the label text is saved; the alarm itself uses
                                // myCalendarForAlarmTo.
                                DateGetFromPicker = currentDate;


                            }
                        });

                builder.show();

            }
        });

        toTimePic = (Button) findViewById(R.id.toTimePicker);
        SimpleDateFormat formats = new SimpleDateFormat("HH:mm a");
        String CuTime = formats.format(Calendar.getInstance().getTime()) + "";
        toTimePic.setText(CuTime);
        toTimePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog = new
                        TimePickerDialog(AddTask.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // i is the hour of day, 0 to 23, and i1 the minute; seconds are zeroed,
                        // while milliseconds keep whatever the calendar already held.
                        myCalendarForAlarmTo.set(Calendar.HOUR_OF_DAY, i);
                        myCalendarForAlarmTo.set(Calendar.MINUTE, i1);
                        myCalendarForAlarmTo.set(Calendar.SECOND, 00);
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm a");
                        String current = format.format(myCalendarForAlarmTo.getTime()) + "";
                        toTimePic.setText(current);
                        TimeGetFromPicker = current;

                    }
                }, myCalendarForAlarmTo.get(Calendar.HOUR_OF_DAY), myCalendarForAlarmTo.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

    }

    /**
     * Builds an ad request that lists several devices as test devices and starts loading it; the
     * done handler shows the ad only once isLoaded is true.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("AE02083A3B91DD56F68A7B73CF4CC09A")
                .addTestDevice("CA70A5C4C343AA181F0444C30890394C")
                .addTestDevice("8DF2DE15D35568C3B036E7A02C490033")
                .addTestDevice("DE2F33D2BA931C68F05167267B0F8791")
                .addTestDevice("2D49282B17104046F3705814D0316F86")
                .build();
        interstitialAd.loadAd(adRequest);
    }
}
