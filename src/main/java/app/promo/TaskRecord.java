package app.promo;

import org.json.JSONObject;

/**
 * A goal: its id, the goal id its event is sent under, its type tag, last modification time and
 * whether it is enabled.
 */
public class TaskRecord {

    public String id;
    public String goalId;
    public String tag;
    public long modificationTs;
    public boolean completed;

    public TaskRecord() {
    }

    /**
     * json must be non-null. Missing keys give "" for the strings, 0 for the timestamp and false
     * for completed.
     */
    public TaskRecord(JSONObject json) {
        this.id = json.optString("id");
        this.goalId = json.optString("goal_id");
        this.tag = json.optString("type");
        this.modificationTs = json.optLong("modification_ts", 0);
        // completed holds the "enabled" flag.
        this.completed = json.optBoolean("enabled");
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGoalId(String goalId) {
        this.goalId = goalId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setModificationTs(long modificationTs) {
        this.modificationTs = modificationTs;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getId() {
        return id;
    }

    public String getGoalId() {
        return goalId;
    }
}
