/*
 * Reads and changes certificate records for a JSON-driven caller, with abstract Room queries over
 * CertificateData and CertificateKeyStore alongside public methods that take a params object and
 * an unrestricted flag. Every public method hides or refuses entries whose name
 * CertificateData.isNameRestricted flags, unless unrestricted is true. Enroll, renew, sync and
 * cancel each set a new state, bump taskId, replace taskState and stamp refreshTime before writing
 * the row back. updateTask's WHERE clause pairs with that bumped taskId, and refreshTime orders
 * listDataOrderByRefreshTime.
 */
package com.norrelio.console;

import android.os.SystemClock;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Dao
public abstract class CertificateAccess {
	private static final boolean ENABLE_UNRESTRICTED_QUERY_OVERRIDE = true;

	/**
	 * Any non-string value, including a number or JSON null, becomes null, so the callers treat it
	 * as a missing name.
	 */
	private static String asString(Object value) {
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Rows with no refreshTime sort first (their IS NULL test is 1 and sorts descending), then the
	 * rest by ascending refreshTime, capped at limit.
	 */
	@Query("Select * From CertificateData Order By refreshTime Is Null Desc, refreshTime Limit :limit")
	public abstract CertificateData[] listDataOrderByRefreshTime(int limit);

	@Query("Select * From CertificateData Order By id")
	public abstract CertificateData[] listDataOrderById();

	@Insert
	public abstract long[] insertData(CertificateData... datas);

	/**
	 * ABORT makes a constraint conflict fail the statement; callers count success only when
	 * exactly 1 row was updated.
	 */
	@Update(onConflict = OnConflictStrategy.ABORT)
	public abstract int updateData(CertificateData... datas);

	@Query("Select `index`, `name`, `usage`, notBefore, notAfter From CertificateKeyStore Where dataId = :id Order By `index`")
	public abstract CertificateKeyStore.Info[] listKeyStoreInfoByDataId(long id);

	@Query("Select `index`, `name`, `usage`, notBefore, notAfter, certificates, keys From CertificateKeyStore Where dataId = :id Order By `index`")
	public abstract CertificateKeyStore[] listKeyStoreByDataId(long id);

	@Insert
	public abstract long[] insertKeyStore(CertificateKeyStore... keyStores);

	/**
	 * Picks the highest-index key store whose (usage + 1) has the 1024 bit set; SQLite applies +
	 * before & and & before <>. Example: usage 1023 gives 1024 & 1024 = 1024, a match, while usage
	 * 0 gives 1 & 1024 = 0, no match.
	 */
	@Query("Select `index`, `name`, `usage`, notBefore, notAfter From CertificateKeyStore Where dataId = :id And (`usage` + 1 & 1024 <> 0) Order By `index` Desc Limit 1")
	public abstract CertificateKeyStore.Info queryPreferredKeyStoreInfoByDataId(long id);

	@Query("Select `certificates`, `keys` From CertificateKeyStore Where dataId = :id And (`usage` + 1 & 1024 <> 0) Order By `index` Desc Limit 1")
	public abstract CertificateKeyStore queryPreferredKeyStoreByDataId(long id);

	@Query("Update CertificateData Set refreshTime = Null Where id = :id")
	public abstract int resetRefreshTime(long id);

	/**
	 * Deletes exactly those key stores of the row that fail the bit test used by the preferred
	 * queries, so the preferred candidates survive.
	 */
	@Query("Delete From CertificateKeyStore Where dataId = :id And (`usage` + 1 & 1024 = 0)")
	public abstract int deleteKeyStoreByDataId(long id);

	/**
	 * taskId appears in both SET and WHERE, so the row changes only if its stored taskId still
	 * equals the one passed; once enroll, renew, sync or cancel bump it, an update carrying the
	 * old id affects 0 rows.
	 */
	@Query("Update CertificateData Set taskId = :taskId, taskState = :taskState, state = :state, refreshTime = :refreshTime Where id = :id And taskId = :taskId")
	public abstract int updateTask(long id, long taskId, JSONObject taskState, CertificateData.CertificateState state, Long refreshTime);

	@Query("Select * From CertificateData Where name = :name")
	public abstract CertificateData queryDataByName(String name);

	@Query("Delete From CertificateData Where name = :name")
	public abstract int deleteDataByName(String name);

	/**
	 * Null entries are skipped, and without unrestricted, entries with restricted names are left
	 * out.
	 */
	public JSONArray list(JSONObject params, boolean unrestricted) {
		final JSONArray value = new JSONArray();

		if (unrestricted) {
			for (final CertificateData elem : listDataOrderById()) {
				if (elem != null) {
					value.put(elem.toJson(this));
				}
			}
		} else {
			for (final CertificateData elem : listDataOrderById()) {
				if (elem != null && !CertificateData.isNameRestricted(elem.name)) {
					value.put(elem.toJson(this));
				}
			}
		}

		return value;
	}

	public JSONObject insert(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));

		if (name == null || !unrestricted && CertificateData.isNameRestricted(name)) {
			return null;
		} else {
			final CertificateData data = new CertificateData(name);
			data.update(params);
			// insertData returns the new row ids; a positive id counts as success.
			return insertData(data)[0] > 0 ? data.toJson() : null;
		}
	}

	public JSONObject update(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));
		final CertificateData data;

		if (name == null || !unrestricted && CertificateData.isNameRestricted(name) || (data = queryDataByName(name)) == null) {
			return null;
		} else {
			data.update(params);
			// refreshTime becomes milliseconds since boot, which moves the row toward the back of
			// listDataOrderByRefreshTime.
			data.refreshTime = SystemClock.elapsedRealtime();
			return 1 == updateData(data) ? data.toJson(this) : null;
		}
	}

	public JSONObject query(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));
		final CertificateData data;

		if (name == null || !unrestricted && CertificateData.isNameRestricted(name)) {
			return null;
		} else if ((data = queryDataByName(name)) == null) {
			return null;
		} else {
			return data.toJson(this);
		}
	}

	public JSONObject delete(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));

		if (name == null || !unrestricted && CertificateData.isNameRestricted(name)) {
			return null;
		} else {
			// The deleted-row count is ignored; null comes back whether or not a row was removed.
			deleteDataByName(name);
			return null;
		}
	}

	public JSONObject enroll(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));
		final String password = asString(params.opt("password"));
		final CertificateData data;

		if (name == null || !unrestricted && CertificateData.isNameRestricted(name) || (data = queryDataByName(name)) == null) {
			return null;
		} else {
			try {
				// The fields change in memory first; if building taskState throws JSONException,
				// nothing is written and null is returned.
				data.state = CertificateData.CertificateState.ENROLLING;
				++data.taskId;
				// taskState holds a JSON copy of the record taken after the state change, plus the
				// password when one was given, since putOpt skips null.
				data.taskState = new JSONObject().putOpt("data", data.toJson()).putOpt("password", password);
				data.refreshTime = SystemClock.elapsedRealtime();
				if (1 == updateData(data)) {
					// Only after the write succeeds are this row's key stores that fail the
					// preferred bit test removed.
					deleteKeyStoreByDataId(data.id);
					return data.toJson(this);
				}
			} catch (JSONException e) {
				//Ignore
			}
			return null;
		}
	}

	public JSONObject renew(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));
		final String password = asString(params.opt("password"));
		final CertificateData data;

		if (name == null || !unrestricted && CertificateData.isNameRestricted(name) || (data = queryDataByName(name)) == null) {
			return null;
		} else {
			// Renewal is allowed from ENROLLED, RENEWING, SYNCING and EXPIRED, and from CANCELING
			// only while a preferred key store still exists; any other state returns null without
			// writing.
			switch (data.state) {
				case ENROLLED:
				case RENEWING:
				case SYNCING:
				case EXPIRED:
					break;
				case CANCELING:
					if (queryPreferredKeyStoreInfoByDataId(data.id) == null)
						return null;
					break;
				default:
					return null;
			}

			try {
				data.state = CertificateData.CertificateState.RENEWING;
				++data.taskId;
				data.taskState = new JSONObject().putOpt("data", data.toJson()).putOpt("password", password);
				data.refreshTime = SystemClock.elapsedRealtime();
				return 1 == updateData(data) ? data.toJson(this) : null;
			} catch (JSONException e) {
				//Ignore
			}
			return null;
		}
	}

	public JSONArray sync(JSONObject params, boolean unrestricted) {
		final JSONArray names = params.optJSONArray("names");
		final JSONArray usages = params.optJSONArray("usages");
		// With neither names nor usages given, every visible entry matches; otherwise a visible
		// entry matches if its name is listed in names or its usages contain any listed usage.
		// Example: names ["a"] with no usages selects only the entry named a.
		final CertificateData.Predicate predicate = names == null && usages == null ? $ -> unrestricted || !CertificateData.isNameRestricted($.name) : $ -> {
			if (unrestricted || !CertificateData.isNameRestricted($.name)) {
				if (names != null && $.name != null) {
					for (int i = 0; i < names.length(); ++i) {
						if ($.name.equals(names.optString(i))) {
							return true;
						}
					}
				}

				if (usages != null && $.usages != null) {
					for (int i = 0; i < usages.length(); ++i) {
						if ($.usages.contains(usages.optString(i))) {
							return true;
						}
					}
				}
			}
			return false;
		};

		final JSONArray value = new JSONArray();

		for (final CertificateData data : listDataOrderById()) {
			if (data != null && predicate.test(data)) {
				// Same state gate as renew, but an entry that fails it is simply left out of the
				// result.
				switch (data.state) {
					case ENROLLED:
					case RENEWING:
					case SYNCING:
					case EXPIRED:
						break;
					case CANCELING:
						if (queryPreferredKeyStoreInfoByDataId(data.id) == null)
							continue;
						break;
					default:
						continue;
				}

				try {
					data.state = CertificateData.CertificateState.SYNCING;
					++data.taskId;
					// Unlike enroll and renew, no password is stored.
					data.taskState = new JSONObject().putOpt("data", data.toJson());
					data.refreshTime = SystemClock.elapsedRealtime();

					// Each entry is written by its own updateData call; only entries whose write
					// changed exactly one row appear in the result.
					if (1 == updateData(data)) {
						value.put(data.toJson(this));
					}
				} catch (JSONException e) {
					//Ignore
				}
			}
		}

		return value;
	}

	public JSONObject cancel(JSONObject params, boolean unrestricted) {
		final String name = asString(params.opt("name"));
		final CertificateData data;

		// A row with no taskState has no task to cancel, so null is returned; cancel clears
		// taskState, so a second cancel also returns null.
		if (name == null || !unrestricted && CertificateData.isNameRestricted(name) || (data = queryDataByName(name)) == null || data.taskState == null) {
			return null;
		} else {
			data.state = CertificateData.CertificateState.CANCELING;
			++data.taskId;
			data.taskState = null;
			data.refreshTime = SystemClock.elapsedRealtime();
			return 1 == updateData(data) ? data.toJson(this) : null;
		}
	}
}
