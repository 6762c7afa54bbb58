/*
 * Read-only projection of six SolutionData columns, declared as a Room database view, with an
 * optional conversion to a JSON object.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.DatabaseView;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseView(viewName = SolutionSummary.VIEW_NAME,
              value = "SELECT " + SolutionSummary.COLUMNS +
                      " FROM SolutionData")
public class SolutionSummary {
    public static final String VIEW_NAME = "SolutionSummary";
    /**
     * The same text forms the view query, so changing it changes the view SQL that the schema
     * check compares character for character.
     */
    public static final String COLUMNS = "id, name, sequenceId, version, description, state";

    public final long id;

    @NonNull
    public final String name;

    public final long sequenceId;

    @Nullable
    public final String version;

    @Nullable
    public final JSONObject description;
    @NonNull
    public final SolutionData.SolutionState state;

    public SolutionSummary(long id, @NonNull String name, long sequenceId, @Nullable String version,
                           @Nullable JSONObject description, @NonNull SolutionData.SolutionState state) {
        this.id = id;
        this.name = name;
        this.sequenceId = sequenceId;
        this.version = version;
        this.description = description;
        this.state = state;
    }

    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name)
                .putOpt("version", version)
                .putOpt("description", description)
                .putOpt("state", state.name());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
