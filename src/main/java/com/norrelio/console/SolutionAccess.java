/*
 * Defines the solution operations that take JSON parameters, and leaves storage to subclasses
 * through the abstract methods. Each operation reads a 'name' from params and refuses restricted
 * names unless the caller is unrestricted. A successful insert, update, sync or delete records the
 * name in a pending change set, which getChanges hands out and empties. Insert, update and sync
 * mark the solution SYNCING, stamp the refresh time and rebuild its component rows from the
 * components JSON, carrying task state over to components whose names persist.
 */
package com.norrelio.console;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SolutionAccess {
    /**
     * When true, list and query also accept an 'x-unrestricted' flag from params; insert, update,
     * delete and sync do not read it.
     */
    private static final boolean ENABLE_UNRESTRICTED_QUERY_OVERRIDE = true;
    private static final boolean LIST_SUMMARY = true;
    private static final boolean SET_READY_WHEN_NO_COMPONENTS = false;

    /**
     * Null while nothing has changed since the last getChanges call.
     */
    private Set<String> mChanges = null;

    //area: utils

    private static String asString(Object object) {
        // Any non-string value, including JSON null or a number, becomes null, which makes the
        // calling operation do nothing.
        return (object instanceof String) ? (String) object : null;
    }

    public synchronized Set<String> getChanges() {
        // Hands over the whole set and starts fresh, so each change is reported once; returns null
        // when none are pending. Repeated changes to one name collapse into a single entry.
        Set<String> changes = mChanges;
        mChanges = null;
        return changes;
    }

    private synchronized void addChange(String changedName) {
        if (null == mChanges) {
            mChanges = new HashSet<>();
        }
        mChanges.add(changedName);
    }

    /**
     * Replaces the data's component rows with those described by its components JSON. E.g. with
     * current rows a and b and JSON {a:{...}, c:{...}, d:5}: a is built anew, and if the old a's
     * transfer reports true, its task state is saved under the old id; c is new; d is skipped
     * because it is not an object; all old rows are unlinked and a and c are inserted.
     */
    private void resetComponents(SolutionData solutionData) {
        SolutionComponent[] currentComponents = listComponentByDataId(solutionData.id);
        // Current rows are indexed by name so each new component can be matched with its
        // predecessor; with duplicate names, the later row wins.
        Map<String, SolutionComponent> currentComponentsMap = new HashMap<>();
        for (SolutionComponent currentComponent : currentComponents) {
            currentComponentsMap.put(currentComponent.name, currentComponent);
        }
        ArrayList<SolutionComponent> targetComponents = new ArrayList<>();
        if (solutionData.components != null) {
            Iterator<String> iterator = solutionData.components.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject jsonValue = solutionData.components.optJSONObject(key);
                if (jsonValue != null) {
                    SolutionComponent targetComponent = new SolutionComponent(solutionData, key, jsonValue);
                    SolutionComponent currentComponent = currentComponentsMap.get(key);
                    if (currentComponent != null && currentComponent.transfer(targetComponent)) {
                        updateComponentAfterTransfer(currentComponent.id, currentComponent.taskState);
                    }
                    targetComponents.add(targetComponent);
                }
            }
        }
        // Unlinking runs even when the JSON has no components, so a solution without them ends
        // with no linked rows.
        unlinkComponentByDataId(solutionData.id);
        if (!targetComponents.isEmpty()) {
            insertComponent(targetComponents.toArray(new SolutionComponent[0]));
        }
    }

    //area: methods
    public JSONArray list(JSONObject params, boolean unrestricted) {
        JSONArray listedSolutions = new JSONArray();
        // The |= keeps a caller's unrestricted value of true; params can only widen access, never
        // narrow it.
        unrestricted |= ENABLE_UNRESTRICTED_QUERY_OVERRIDE && params.optBoolean("x-unrestricted", false);
        if (LIST_SUMMARY) {
            SolutionSummary[] solutionSummaries = listSummaryOrderByName();
            for (SolutionSummary solutionSummary : solutionSummaries) {
                if (solutionSummary != null) {
                    // Null summaries are skipped and restricted names are hidden from restricted
                    // callers; the name order comes from listSummaryOrderByName.
                    if (unrestricted || !SolutionData.isNameRestricted(solutionSummary.name)) {
                        listedSolutions.put(solutionSummary.toJson());
                    }
                }
            }
        }
        return listedSolutions;
    }

    public JSONObject insert(JSONObject params, boolean unrestricted) {
        JSONObject queriedSolution = null;
        String name = asString(params.opt("name"));
        if ((name != null) && (unrestricted || !SolutionData.isNameRestricted(name))) {
            SolutionData solutionData = new SolutionData(name);
            solutionData.update(params);
            // A new solution starts at sequence 0 in SYNCING, with a refresh time from the
            // monotonic clock since boot rather than wall time.
            solutionData.sequenceId = 0;
            solutionData.state = SolutionData.SolutionState.SYNCING;
            solutionData.refreshTime = SystemClock.elapsedRealtime();
            long[] insertData = this.insertData(solutionData);
            // A positive first id means the row was stored; re-reading it by that id supplies the
            // stored record for the component rebuild and the output.
            if (insertData[0] > 0) {
                solutionData = queryDataById(insertData[0]);
                resetComponents(solutionData);
                addChange(solutionData.name);
                queriedSolution = solutionData.toJson(this);
            }
        }
        return queriedSolution;
    }

    public JSONObject update(JSONObject params, boolean unrestricted) {
        JSONObject queriedSolution = null;
        String name = asString(params.opt("name"));
        if ((name != null) && (unrestricted || !SolutionData.isNameRestricted(name))) {
            SolutionData solutionData = queryDataByName(name);
            if (solutionData != null) {
                solutionData.update(params);
                // Each update bumps the sequence, e.g. 4 becomes 5, and counts as successful only
                // if exactly one row changed.
                solutionData.sequenceId++;
                solutionData.state = SolutionData.SolutionState.SYNCING;
                solutionData.refreshTime = SystemClock.elapsedRealtime();
                if (1 == updateData(solutionData)) {
                    resetComponents(solutionData);
                    addChange(solutionData.name);
                    queriedSolution = solutionData.toJson(this);
                }
            }
        }
        return queriedSolution;
    }

    /**
     * Read-only: nothing is recorded in the change set.
     */
    public JSONObject query(JSONObject params, boolean unrestricted) {
        JSONObject queriedSolution = null;
        String name = asString(params.opt("name"));
        unrestricted |= ENABLE_UNRESTRICTED_QUERY_OVERRIDE && params.optBoolean("x-unrestricted", false);
        if ((name != null) && (unrestricted || !SolutionData.isNameRestricted(name))) {
            SolutionData solutionData = queryDataByName(name);
            if (solutionData != null) {
                queriedSolution = solutionData.toJson(this);
            }
        }
        return queriedSolution;
    }

    /**
     * Always returns null; the change is recorded only when at least one row was deleted.
     */
    public JSONObject delete(JSONObject params, boolean unrestricted) {
        String name = asString(params.opt("name"));
        if ((name != null) && (unrestricted || !SolutionData.isNameRestricted(name)) && (deleteDataByName(name) > 0)) {
            addChange(name);
        }
        return null;
    }

    /**
     * Works like update but without merging params: it bumps the sequence, resets the state and
     * rebuilds components from the stored components JSON.
     */
    public JSONObject sync(JSONObject params, boolean unrestricted) {
        JSONObject queriedSolution = null;
        String name = asString(params.opt("name"));
        if ((name != null) && (unrestricted || !SolutionData.isNameRestricted(name))) {
            SolutionData solutionData = queryDataByName(name);
            if (solutionData != null) {
                solutionData.sequenceId++;
                solutionData.state = SolutionData.SolutionState.SYNCING;
                solutionData.refreshTime = SystemClock.elapsedRealtime();
                if (1 == updateData(solutionData)) {
                    resetComponents(solutionData);
                    addChange(solutionData.name);
                    queriedSolution = solutionData.toJson(this);
                }
            }
        }
        return queriedSolution;
    }

    public abstract int deleteComponentById(long id);

    public abstract int deleteDataByName(String name);

    public abstract long[] insertComponent(SolutionComponent... solutionComponents);

    /**
     * insert relies on element 0 being the new data row's id, positive when the row was stored.
     */
    public abstract long[] insertData(SolutionData... solutionDatas);

    public abstract SolutionComponent[] listComponentByDataId(long dataId);

    public abstract SolutionComponent[] listComponentByResult(int result, int limit);

    public abstract SolutionComponent[] listComponentBySessionId(String sessionId);

    public abstract int[] listComponentResultByDataId(long dataId);

    public abstract SolutionData[] listDataOrderByName();

    public abstract SolutionData[] listDataOrderByRefreshTime(int limit);

    public abstract SolutionSummary[] listSummaryOrderByName();

    public abstract SolutionComponent[] listUnlinkedComponent(int limit);

    public abstract SolutionComponent queryComponentById(long componentId);

    public abstract SolutionComponent queryComponentByName(long dataId, String name);

    public abstract SolutionData queryDataById(long dataId);

    public abstract SolutionData queryDataByName(String dataName);

    public abstract String queryDataNameById(long dataId);

    public abstract SolutionSummary querySummaryById(long dataId);

    public abstract int resetDataRefreshTime(long dataId);

    /**
     * resetComponents calls this on every rebuild, before the new rows are inserted.
     */
    public abstract int unlinkComponentByDataId(long dataId);

    public abstract int updateComponentAfterTransfer(long componentId, JSONObject taskState);

    public abstract int updateComponentState(long componentId, SolutionComponent.ComponentState state, int result, String failedReason, JSONObject stdoutInfo);

    /**
     * update and sync treat a return of exactly 1 as success.
     */
    public abstract int updateData(SolutionData... solutionData);

    public abstract int updateDataState(long id, long sequenceId, SolutionData.SolutionState state, Long errorCode, Date connectSuccessTime);
}
