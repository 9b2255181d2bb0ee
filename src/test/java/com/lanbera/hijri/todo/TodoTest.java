/*
 * Drives MainActivity, AddTask and AlarmStopSnooze through their views and checks the results in
 * Robolectric shadows: scheduled alarms, the intent an alarm would fire, toasts, notifications and
 * wake locks. It also reads the newest row of the tasks table with raw SQL. The helpers build on
 * each other. save fills AddTask with a far-future Hijri date, presses Done and returns the intent
 * of the alarm that was set. ring starts AlarmStopSnooze with such an intent after making the
 * default alarm sound playable. Several tests expect the tasks table to be empty and no alarm to
 * be scheduled when they start.
 */
package com.lanbera.hijri.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TodoTest {
    /**
     * This is the same application context the activities run in, so it reaches the same database
     * file and system services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private AddTask open() {
        // setup() takes the activity through create, start and resume, so its views and action bar
        // exist before a test touches them.
        return Robolectric.buildActivity(AddTask.class).setup().get();
    }

    private static void press(AddTask task, int id) {
        // Done and Cancel are looked up in the action bar's custom view.
        task.getSupportActionBar().getCustomView().findViewById(id).performClick();
    }

    /** Fills in AddTask and presses Done; reminder 0 is the notification, 1 the alarm. */
    private Intent save(String title, String description, int reminder) {
        AddTask task = open();
        // Year 1500 keeps the alarm in the future. pastTimeIsStoredAsZeroWithoutAlarm shows that a
        // past date schedules nothing, and fired would then get null.
        pickDate(task, 1500, 1, 1);
        task.title.setText(title);
        task.description.setText(description);
        ((Spinner) task.findViewById(R.id.NotifacationOrAlarm)).setSelection(reminder);
        press(task, R.id.actionbar_done);
        // getNextScheduledAlarm gives null when nothing was scheduled, so this helper only works
        // for saves that set an alarm.
        return fired(nextAlarm());
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private static Intent fired(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Cursor lastTask(String columns) {
        Cursor cursor = context.openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null)
                .rawQuery("SELECT " + columns + " FROM tasks ORDER BY _id DESC", null);
        return cursor.moveToFirst() ? cursor : null;
    }

    private ActivityController<AlarmStopSnooze> ring(String title, String description) {
        // Registers media info for the default alarm ringtone URI so that ShadowMediaPlayer can
        // prepare and play it. The ring volume is also set above zero before the activity starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Reminder 1 picks the alarm, and the intent of the alarm that was set becomes the launch
        // intent of AlarmStopSnooze.
        return Robolectric.buildActivity(AlarmStopSnooze.class, save(title, description, 1)).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensAddTaskWithTodaysHijriDate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addTask).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // AddTask is built from the very intent that MainActivity's button started.
        AddTask task = Robolectric.buildActivity(AddTask.class, started).setup().get();
        UmmalquraCalendar today = new UmmalquraCalendar();
        // The expected text is day/month-name/year. Calendar.MONTH is zero-based, so it indexes
        // the month-name array directly.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + context.getResources().getStringArray(R.array.hijri_date_picker_months)[today.get(Calendar.MONTH)]
                + "/" + today.get(Calendar.YEAR), text(task.getWindow().getDecorView(), R.id.toDatePicker));
    }

    @Test
    public void doneStoresTaskSetsAlarmAndClosesWithoutAd() {
        AddTask task = open();
        pickDate(task, 1500, 1, 1);
        task.title.setText("Pay zakat");
        task.description.setText("Before Ramadan");
        task.high.setChecked(true);
        ((Spinner) task.findViewById(R.id.NotifacationOrAlarm)).setSelection(1);
        press(task, R.id.actionbar_done);
        ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent intent = fired(alarm);
        assertEquals(AlarmStopSnooze.class.getName(), intent.getComponent().getClassName());
        // The default here is true, so a missing extra fails the test. An alarm reminder must
        // carry showNot as false.
        assertFalse(intent.getBooleanExtra("showNot", true));
        Cursor row = lastTask("title, description, priority, category, category_name, alarm_id");
        // With no categories stored, the default category is saved as number 1 with the name
        // General.
        assertEquals("Pay zakat|Before Ramadan|High|1|General", row.getString(0) + "|" + row.getString(1) + "|"
                + row.getString(2) + "|" + row.getInt(3) + "|" + row.getString(4));
        // The Alarm_ID that the alarm fires with is the alarm_id stored in the row, which is how
        // AlarmStopSnooze finds the task.
        assertEquals(intent.getIntExtra("Alarm_ID", 0), row.getInt(5));
        // The stub InterstitialAd never reports loaded, so Done closes the activity directly.
        assertTrue(task.isFinishing());
    }

    @Test
    public void emptyTaskIsRefused() {
        AddTask task = open();
        // Nothing is filled in here. notificationReminderFindsEachTaskByItsAlarmId saves a task
        // with an empty title but a description, so a description alone is enough to be accepted.
        press(task, R.id.actionbar_done);
        assertEquals(context.getString(R.string.plz_enter_tit), ShadowToast.getTextOfLatestToast());
        assertEquals(null, lastTask("title"));
        assertFalse(task.isFinishing());
    }

    @Test
    public void cancelClosesWithoutStoring() {
        AddTask task = open();
        task.title.setText("Unsaved");
        press(task, R.id.actionbar_cancel);
        assertTrue(task.isFinishing());
        assertEquals(null, lastTask("title"));
    }

    @Test
    public void categoriesAreListedAndTheChosenOneIsStored() {
        Spinner categories = open().findViewById(R.id.spincat);
        // When the categories table is empty, the spinner holds only the default category string.
        assertEquals(1, categories.getCount());
        assertEquals(context.getString(R.string.defult_cat), categories.getItemAtPosition(0));
        DbAdapter db = new DbAdapter(context).open();
        db.addCategory("Work");
        db.close();
        AddTask task = open();
        categories = task.findViewById(R.id.spincat);
        assertEquals(2, categories.getCount());
        categories.setSelection(1);
        // The main looper is idled so that the spinner's selection reaches AddTask before Done is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        task.title.setText("Report");
        press(task, R.id.actionbar_done);
        Cursor row = lastTask("category, category_name");
        // Spinner position 1 is stored as 2, and the default at position 0 was stored as 1. So the
        // stored number is the position plus one, even though Work has _id 1 in the categories
        // table.
        assertEquals(2, row.getInt(0));
        assertEquals("Work", row.getString(1));
    }

    /** Picks a Hijri date in the stand-in dialog, day, month and year pickers in that order. */
    private static void pickDate(AddTask task, int year, int month, int day) {
        task.toDatePic.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The stub dialog lays out the pickers as day, month and year, and its month values run
        // from 1 to 12.
        LinearLayout pickers = (LinearLayout) shadowOf(dialog).getView();
        ((NumberPicker) pickers.getChildAt(2)).setValue(year);
        ((NumberPicker) pickers.getChildAt(1)).setValue(month);
        ((NumberPicker) pickers.getChildAt(0)).setValue(day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the OK click posted finish before the test reads AddTask.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedHijriDateShowsIsStoredAndMovesAlarm() {
        AddTask task = open();
        pickDate(task, 1449, 9, 1);
        assertEquals("1/Ramadan/1449", task.toDatePic.getText().toString());
        task.title.setText("Eid");
        press(task, R.id.actionbar_done);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(nextAlarm().triggerAtTime);
        // Calendar.MONTH 0 is January, so 1 Ramadan 1449 must fire on 28 January 2028.
        assertEquals("2028-0-28", when.get(Calendar.YEAR) + "-" + when.get(Calendar.MONTH) + "-" + when.get(Calendar.DAY_OF_MONTH));
        Cursor row = lastTask("date, alarm_time");
        assertEquals("1/Ramadan/1449", row.getString(0));
        // alarm_time holds the trigger time in units of 10 seconds: the trigger millis divided by
        // 10000.
        assertEquals(when.getTimeInMillis() / 10000, row.getLong(1));
    }

    @Test
    public void pastTimeIsStoredAsZeroWithoutAlarm() {
        AddTask task = open();
        pickDate(task, 1440, 1, 1);
        task.title.setText("Late");
        press(task, R.id.actionbar_done);
        // A past date stores alarm_time as 0, and no alarm is scheduled.
        assertEquals(0, lastTask("alarm_time").getInt(0));
        assertEquals(null, nextAlarm());
    }

    @Test
    public void pickedTimeShowsIsStoredAndSetsAlarm() {
        AddTask task = open();
        pickDate(task, 1500, 1, 1);
        task.toTimePic.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time is shown and stored as zero-padded 12-hour text with AM or PM, so 7:05 becomes
        // 07:05 AM.
        assertEquals("07:05 AM", task.toTimePic.getText().toString());
        task.title.setText("Fajr");
        press(task, R.id.actionbar_done);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(nextAlarm().triggerAtTime);
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, when.get(Calendar.MINUTE));
        assertEquals("07:05 AM", lastTask("time").getString(0));
    }

    @Test
    public void alarmOptionsShowAndHide() {
        AddTask task = open();
        View options = task.findViewById(R.id.alramLayout);
        task.findViewById(R.id.saveAlarm).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        task.findViewById(R.id.cancelAlarm).performClick();
        assertEquals(View.GONE, options.getVisibility());
    }

    @Test
    public void notificationReminderFindsEachTaskByItsAlarmId() {
        Intent first = save("Fast", "Monday", 0);
        // The empty title still saves because the description is set; only the notification text
        // is checked for this task.
        Intent second = save("", "Call home", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Intent intent : new Intent[]{first, second}) {
            assertTrue(intent.getBooleanExtra("showNot", false));
            // For a notification reminder, AlarmStopSnooze posts the notification and finishes at
            // once. Destroying each controller keeps the two rounds apart.
            ActivityController<AlarmStopSnooze> shown = Robolectric.buildActivity(AlarmStopSnooze.class, intent).setup();
            assertTrue(shown.get().isFinishing());
            shown.destroy();
        }
        // Each notification is posted under its task's Alarm_ID, so two tasks do not replace each
        // other.
        Notification fast = shadowOf(manager).getNotification(first.getIntExtra("Alarm_ID", 0));
        Notification call = shadowOf(manager).getNotification(second.getIntExtra("Alarm_ID", 0));
        assertEquals("Fast", fast.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Monday", fast.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Call home", call.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(fast.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmReminderRingsHoldsWakeLockAndShowsTask() {
        AlarmStopSnooze alarm = ring("Quran", "Read Al-Kahf").get();
        assertTrue(alarm.ringtone.isPlaying());
        // The wake lock is taken while the alarm rings and must still be held after setup.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Quran", text(alarm.getWindow().getDecorView(), R.id.dilogeTitle));
        assertEquals("Read Al-Kahf", text(alarm.getWindow().getDecorView(), R.id.WhatToDo));
    }

    @Test
    public void stopSilencesAndOpensMain() {
        AlarmStopSnooze alarm = ring("Quran", "").get();
        alarm.findViewById(R.id.btnStop).performClick();
        assertFalse(alarm.ringtone.isPlaying());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void snoozeOffersTwoFiveOrTenMinutes() {
        // The three radio ids, in this order, must give 2, 5 and 10 minutes.
        int[] radios = {R.id.radio10, R.id.radio30, R.id.radio60};
        int[] minutes = {2, 5, 10};
        for (int i = 0; i < radios.length; i++) {
            // Each round saves a new task, so each round has its own alarm id.
            AlarmStopSnooze alarm = ring("Walk", "").get();
            int alarmId = alarm.getIntent().getIntExtra("Alarm_ID", 0);
            alarm.findViewById(R.id.btnSnooze).performClick();
            assertFalse(alarm.ringtone.isPlaying());
            View popup = alarm.mpopup.getContentView();
            ((RadioGroup) popup.findViewById(R.id.radioGroup1)).check(radios[i]);
            // now is read just before OK, and the 1000 ms tolerance covers the time the click
            // takes.
            long now = System.currentTimeMillis();
            popup.findViewById(R.id.btnOk).performClick();
            ScheduledAlarm snoozed = nextAlarm();
            assertEquals(now + minutes[i] * 60000L, snoozed.triggerAtTime, 1000);
            // The snoozed alarm fires with the same Alarm_ID, so it brings back the same task.
            assertEquals(alarmId, fired(snoozed).getIntExtra("Alarm_ID", 0));
            assertTrue(alarm.isFinishing());
        }
    }

    @Test
    public void snoozeDismissClosesPopup() {
        AlarmStopSnooze alarm = ring("Walk", "").get();
        alarm.findViewById(R.id.btnSnooze).performClick();
        alarm.mpopup.getContentView().findViewById(R.id.btndismiss).performClick();
        assertFalse(alarm.mpopup.isShowing());
    }

    @Test
    public void backSilencesRingingAndDestroyReleasesWakeLock() {
        ActivityController<AlarmStopSnooze> ringing = ring("Walk", "");
        AlarmStopSnooze alarm = ringing.get();
        alarm.onBackPressed();
        assertFalse(alarm.ringtone.isPlaying());
        // pause, stop and destroy follow the lifecycle order. The wake lock must be released by
        // the end of it, not on back.
        ringing.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
