/*
 * Room database that exposes the calendar access object.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;

public abstract class CalendarDatabase extends RoomDatabase {
    public abstract CalendarAccess getCalendarAccess();
}
