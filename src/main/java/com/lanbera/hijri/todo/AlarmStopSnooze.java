/*
 * Screen opened by the AlarmManager PendingIntents from AddTask and from its own snooze(),
 * identified by the Alarm_ID extra. When showNot is true it looks up the task by that id, posts an
 * ongoing notification that opens MainActivity, and finishes at once. Otherwise it plays an alarm
 * sound under a partial wake lock and shows the task's title and description with stop and snooze
 * buttons. Snooze opens a popup whose choice sets snoozeMinutes before snooze() schedules this
 * activity again. onBackPressed and onDestroy stop the sound, and onDestroy also releases the wake
 * lock.
 */
package com.lanbera.hijri.todo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

public class AlarmStopSnooze extends Activity {
    /**
     * fields
     */
    Ringtone ringtone;
    private int selectedValue;
    public PopupWindow mpopup;
    /**
     * Static, so the flag outlives any single instance; it is set true on snooze and false on
     * stop.
     */
    public static boolean snooze = false;
    OneTodo record;
    /**
     * Stays 0 until a snooze option is confirmed.
     */
    int snoozeMinutes = 0;
    TextView mDialogeTitle;
    TextView mRecordTitle;
    private PowerManager.WakeLock mWackLock;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
        }
    }
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Defaults to false, so an intent without the extra, such as the one built in snooze(),
        // takes the ringing path.
        boolean showNotification=getIntent().getBooleanExtra("showNot", false);
        if (showNotification){

                // Any exception here, including a failed lookup, is silently caught and the
                // activity still finishes.
                try {
                    DbAdapter databasehelper = new DbAdapter(AlarmStopSnooze.this);
                    databasehelper.open();
                    // A missing Alarm_ID extra is read as 0.
                    record = databasehelper.fetchoneTaskByAlarmID(getIntent().getIntExtra("Alarm_ID", 0));
                    databasehelper.close();

                    Intent intent = new Intent(AlarmStopSnooze.this, MainActivity.class);
                    // Tapping the notification opens MainActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                    NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    Notification notification;
                    android.app.Notification.Builder builder = new android.app.Notification.Builder(AlarmStopSnooze.this);

                    builder.setTicker(record.getTitle());
                    builder.setContentTitle(record.getTitle());
                    builder.setContentText(record.getDiscreption());
                    builder.setSmallIcon(R.mipmap.ic_lancher);
                    builder.setContentIntent(pendingIntent);
                    // Ongoing keeps the user from swiping it away, while auto-cancel removes it
                    // once it is tapped.
                    builder.setOngoing(true);
                    builder.setAutoCancel(true);
                    builder.setNumber(100);

                    // Builder.build() exists from Jelly Bean on; older releases use
                    // getNotification().
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = builder.build();
                        // The task's alarm id is the notification id, so a later notification for
                        // the same task replaces this one.
                        mNM.notify(record.getAlarmId(), notification);
                    } else {
                        notification = builder.getNotification();
                        mNM.notify(record.getAlarmId(), notification);

                    }

                }catch (Exception ex){

                }
        finish();
        }
        else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                // Falls back to the default ringtone when no default alarm sound exists.
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            ringtone = RingtoneManager.getRingtone(AlarmStopSnooze.this, alert);

            ringtone.play();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the sound plays; onDestroy
            // releases it.
            this.mWackLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Wack Lock");
            this.mWackLock.acquire();
            // Must be requested before setContentView, as Android requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(-2, 0);
            setContentView(R.layout.alarm);

            Button stop = (Button) findViewById(R.id.btnStop);
            Button snooz = (Button) findViewById(R.id.btnSnooze);
            TextView whatodo = (TextView) findViewById(R.id.WhatToDo);
            mDialogeTitle = (TextView) findViewById(R.id.dilogeTitle);
            DbAdapter databasehelper = new DbAdapter(AlarmStopSnooze.this);
            databasehelper.open();
            // Looks up the task by the alarm id that AddTask stored with it.
            record = databasehelper.fetchoneTaskByAlarmID(getIntent().getIntExtra("Alarm_ID", 0));
            whatodo.setText(record.getDiscreption() + "");

            mDialogeTitle.setText(record.getTitle());
            databasehelper.close();

            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snooze = false;
                    // The activity is not finished here; CLEAR_TOP brings MainActivity forward
                    // instead.
                    ringtone.stop();
                    startActivity(new Intent(AlarmStopSnooze.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });


            snooz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ringtone.stop();
                    LayoutInflater layoutInflater = getLayoutInflater();
                    View popupView = layoutInflater.inflate(R.layout.snooz, null); // inflating popup layout
                    // The last argument makes the popup focusable, so it takes touches and the
                    // back key while shown.
                    mpopup = new PopupWindow(popupView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true); // Creation of popup

                    mpopup.showAtLocation(popupView, Gravity.CENTER, 50, 50);  // Displaying popup
                    final ImageButton okButton = (ImageButton) popupView.findViewById(R.id.btnOk);
                    ImageButton dismiss = (ImageButton) popupView.findViewById(R.id.btndismiss);
                    final RadioGroup snoozetime = (RadioGroup) popupView.findViewById(R.id.radioGroup1);

                    dismiss.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mpopup.dismiss();
                        }
                    });
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snooze = true;
                            // The minutes come from this switch, not from the button ids: radio10
                            // gives 2, radio30 gives 5 and radio60 gives 10.
                            switch (snoozetime.getCheckedRadioButtonId()) {
                                case R.id.radio10:
                                    snoozeMinutes = 2;
                                    break;
                                case R.id.radio30:
                                    snoozeMinutes = 5;
                                    break;
                                case R.id.radio60:
                                    snoozeMinutes = 10;
                                    break;
                                default:
                                    // Nothing is selected
                            }
                            snooze();

                        }
                    });

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // The notification path finishes without taking the wake lock.
        if (this.mWackLock != null) this.mWackLock.release();
    }

    /**
     * Schedules this activity again under the same alarm id, then finishes. The new intent carries
     * no showNot extra, so it rings again. The delay is snoozeMinutes × 60 × 1000 ms, so 5 minutes
     * gives 300,000 ms. Finishing leads to onDestroy, which releases the wake lock.
     */
    private void snooze() {
        snooze = true;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmStopSnooze.class);
        intent.putExtra("Alarm_ID", record.getAlarmId());
        intent.putExtra("snoozeMinutes", snoozeMinutes);
        // The alarm id is reused as the request code, matching the PendingIntent AddTask scheduled
        // for this task.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), record.getAlarmId(), intent, 0);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + snoozeMinutes * 60 * 1000, pendingIntent);
        finish();
    }
}
