/*
 * Opens the Room database "User" on the test application, inserts an "admin" record whose auth was
 * set from password "1234", and reads it back by name and through list. allowMainThreadQueries
 * lets the test call the DAO directly on its own thread.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user database opens as UserManagerService opens it and keeps what the admin set-up writes. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

	@Test
	public void adminRecordReadsBackByNameAndInSummary() throws Exception {
		UserDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), UserDatabase.class, "User")
				.allowMainThreadQueries().build();
		try {
			UserAccess access = db.getUserAccess();
			UserData data = new UserData("admin");
			// An all-digit password gives the stored auth the PASSWORD type and FLAG_NUMERIC, as
			// asserted below.
			data.auth.update("1234", null);
			access.insertData(data);

			UserData stored = access.queryDataByName("admin");
			assertEquals(UserData.AuthType.PASSWORD, stored.auth.type);
			assertEquals(UserData.AuthColumns.FLAG_NUMERIC, stored.auth.flags);
			assertTrue(stored.auth.verifyPassword("1234", null));
			// With an empty JSON filter, list returns only each record's name.
			assertEquals("[{\"name\":\"admin\"}]", access.list(new JSONObject()).toString());
		} finally {
			// Closing in finally releases the database even when an assertion fails.
			db.close();
		}
	}
}
