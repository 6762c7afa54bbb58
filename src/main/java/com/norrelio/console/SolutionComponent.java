/*
 * Holds one stored component of a solution: its fixed identity and params, plus a mutable state,
 * result code, session ID and JSON task state. The static group table says which task-state keys
 * may be carried from an old component to its replacement. Each group is keyed by params that must
 * match on both components, and transfer moves those keys across. getProgress and getContentUri
 * read typed values out of the task state, and the nested converters map the state enum to and
 * from its name.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SolutionComponent {
    /**
     * Result codes kept in the result field; the data-based constructor starts every new component
     * at RESULT_POLLING.
     */
    public static final int RESULT_POLLING = 100;
    public static final int RESULT_PENDING = 101;
    public static final int RESULT_OK = 200;
    public static final int RESULT_FAILED = 300;
    /**
     * Table name of this database table.
     */
    public static final String TABLE_NAME = "SolutionComponent";
    /**
     * Each group pairs task-state keys (first list) with param keys (second list); the state keys
     * are carried over only when every listed param has the same string value on the old and the
     * new component.
     */
    public static final List<PersistableTaskStateGroup> PERSISTABLE_TASK_STATE_GROUPS;

    static {
        ArrayList<PersistableTaskStateGroup> list0 = new ArrayList<>();
        // For example, a component whose type, link, mimeType, etag, checksum and
        // checksumAlgorithm are all unchanged keeps its archive URI, file path and calendar name.
        list0.add(new PersistableTaskStateGroup(Collections.unmodifiableList(Arrays.asList("archiveContentUri", "archiveFilePath", "calendarName")),
                Collections.unmodifiableList(Arrays.asList("type", "link", "mimeType", "etag", "checksum", "checksumAlgorithm"))));
        list0.add(new PersistableTaskStateGroup(Collections.unmodifiableList(Arrays.asList("lastPackageUpdateTime")),
                Collections.unmodifiableList(Arrays.asList("packageName"))));
        PERSISTABLE_TASK_STATE_GROUPS = Collections.unmodifiableList(list0);
    }

    /**
     * Numeric component ID.
     */
    public final long id;
    /**
     * Numeric solution data ID.
     */
    @Nullable
    public final Long dataId;
    /**
     * Solution component name.
     */
    @NonNull
    public final String name;
    /**
     * Solution component params.
     */
    @NonNull
    public final JSONObject params;
    /**
     * Solution component state.
     */
    @NonNull
    public ComponentState state;
    /**
     * Solution component result.
     */
    public int result;
    /**
     * Solution component session ID.
     */
    @Nullable
    public String sessionId;
    /**
     * Solution component task state.
     */
    @Nullable
    public JSONObject taskState;

    /**
     * Sets only the identity and params; state stays null and result stays 0 until the caller
     * assigns them.
     */
    public SolutionComponent(long id, @Nullable Long dataId, @NonNull String name,
                             @NonNull JSONObject params) {
        this.id = id;
        this.dataId = dataId;
        this.name = name;
        this.params = params;
    }

    public SolutionComponent(@NonNull SolutionData data,
                             @NonNull String name,
                             @NonNull JSONObject params) {
        // Passes id 0 and takes the data ID from the owning SolutionData.
        this(0, data.id, name, params);
        this.state = ComponentState.PENDING;
        this.result = RESULT_POLLING;
    }

    /**
     * Moves the matching groups' task-state keys from this component to update, which must have no
     * task state of its own, and returns true only when at least one key was moved. On success
     * those keys are removed from this.taskState, and update.taskState becomes a new object
     * holding them. It returns false when this has no task state, update already has one, no group
     * matches, or putOpt throws.
     */
    boolean transfer(@NonNull SolutionComponent update) {
        if (this.taskState != null && update.taskState == null) {
            boolean populated;
            JSONObject newTaskState = new JSONObject();
            for (PersistableTaskStateGroup group : PERSISTABLE_TASK_STATE_GROUPS) {
                populated = true;
                for (String name : group.params) {
                    // optString gives the same default for a missing key on both sides, so a param
                    // absent from both components counts as matching.
                    if (!this.params.optString(name).equals(update.params.optString(name))) {
                        populated = false;
                        break;
                    }
                }
                if (!populated) {
                    continue;
                }
                for (String name : group.states) {
                    try {
                        // putOpt skips null values, so a key absent from this.taskState is not
                        // copied and does not count toward the length check below.
                        newTaskState.putOpt(name, this.taskState.opt(name));
                    } catch (JSONException e) {
                        return false;
                    }
                }
            }
            // Nothing was copied, so both components are left unchanged.
            if (newTaskState.length() <= 0) {
                return false;
            }
            // Keys are removed only after every copy has succeeded, so the early false return
            // above leaves this.taskState intact.
            for (Iterator<String> iter = newTaskState.keys(); iter.hasNext(); ) {
                this.taskState.remove(iter.next());
            }
            update.taskState = newTaskState;
            return true;
        }
        return false;
    }

    /**
     * Returns the progress value as a double, or null when there is no task state or the value is
     * not a Number; for example, an Integer 40 becomes 40.0.
     */
    public Double getProgress() {
        if (this.taskState == null) {
            return null;
        }
        Object progress = this.taskState.opt("progress");
        if (progress instanceof Number) {
            return ((Number) progress).doubleValue();
        }
        return null;
    }

    /**
     * Returns archiveContentUri only when it is stored as a String; a missing task state or any
     * other type gives null.
     */
    public String getContentUri() {
        if (this.taskState == null) {
            return null;
        }
        Object contentUri = this.taskState.opt("archiveContentUri");
        if (contentUri instanceof String) {
            return (String) contentUri;
        }
        return null;
    }

    /**
     * Converters between ComponentState and its stored name; null maps to null in both directions.
     */
    public static class TypeConverters {
        @Nullable
        public static ComponentState stringToComponentState(@Nullable String value) {
            ComponentState state = null;
            if (value != null) {
                try {
                    state = ComponentState.valueOf(value);
                } catch (IllegalArgumentException ignored) {
                    // Unknown state names map to null
                }
            }
            return state;
        }

        @Nullable
        public static String solutionStateToString(@Nullable ComponentState value) {
            return (value != null) ? value.name() : null;
        }
    }

    public enum ComponentState {
        PENDING,
        ERROR,
        DOWNLOADING,
        DOWNLOAD_PAUSED,
        DOWNLOAD_PENDING,
        DOWNLOAD_FAILED,
        VERIFYING,
        VERIFY_FAILED,
        VERIFY_FAILED_CONFLICT,
        VERIFY_FAILED_DOWNGRADE,
        VERIFY_FAILED_CHECKSUM,
        VERIFY_FAILED_INVALID,
        UNINSTALLING,
        UNINSTALL_FAILED,
        INSTALLING,
        INSTALL_FAILED,
        INSTALLED
    }

    /**
     * states lists the task-state keys to copy, and params lists the component params that must be
     * equal for the copy to happen.
     */
    public static class PersistableTaskStateGroup {
        final List<String> states;
        final List<String> params;

        public PersistableTaskStateGroup(List<String> states, List<String> params) {
            this.states = states;
            this.params = params;
        }
    }
}
