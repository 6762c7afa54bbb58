/*
 * Room database whose single declared accessor returns a UserAccess.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;

public abstract class UserDatabase
        extends RoomDatabase {
    public abstract UserAccess getUserAccess();
}
