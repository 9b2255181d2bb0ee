package com.lanbera.hijri.todo;

/**
 * One stored task, as DbAdapter reads it back.
 */
public class OneTodo {
    String title;
    String discreption;
    int alarmId;

    public String getTitle() {
        return title;
    }

    public String getDiscreption() {
        return discreption;
    }

    public int getAlarmId() {
        return alarmId;
    }
}
