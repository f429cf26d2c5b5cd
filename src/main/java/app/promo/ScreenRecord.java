package app.promo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the power-mode lists: a numeric id kept as the screen name, the title shown (path),
 * its category, the time it was last modified and whether it was visited (enabled).
 */
public class ScreenRecord {
    public String id;
    public String path;
    public String screenName;
    public String category;
    public String element;
    public long timestamp;
    public boolean visited;

    public ScreenRecord() {
    }

    /**
     * Goals as list rows: the goal's id is the screen name and its name the title.
     */
    public static List<ScreenRecord> fromRuleScreens(List<TaskRecord> goals) {
        // Never returns null: a null goals list gives an empty list. element is never set here and
        // stays null.
        List<ScreenRecord> records = new ArrayList<>();
        if (goals != null) {
            for (TaskRecord goal : goals) {
                ScreenRecord record = new ScreenRecord();
                record.id = goal.getId();
                // id and screenName both take the goal's getId(), while path takes getGoalId().
                record.screenName = goal.getId();
                record.path = goal.getGoalId();
                record.category = goal.tag;
                record.timestamp = goal.modificationTs;
                // visited mirrors the goal's completed flag, as timestamp mirrors its
                // modificationTs.
                record.visited = goal.completed;
                records.add(record);
            }
        }
        return records;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getCategory() {
        return category;
    }

    public String getElement() {
        return element;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isVisited() {
        return visited;
    }
}
