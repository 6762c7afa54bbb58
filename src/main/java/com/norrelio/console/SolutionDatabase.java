/*
 * Room database that hands out the SolutionAccess used for solution queries.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;

public abstract class SolutionDatabase extends RoomDatabase {

    public abstract SolutionAccess getSolutionAccess();
}
