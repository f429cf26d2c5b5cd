package app.promo;

/**
 * A screen (view) definition from the server's segmentations: id, name, its data and the time it
 * was last modified.
 */
public class ScreenView {
    public String id;
    public String name;
    public String data;
    /**
     * Only id, name and data have both getter and setter. modificationTs has a setter only and is
     * read through this public field.
     */
    public long modificationTs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setModificationTs(long modificationTs) {
        this.modificationTs = modificationTs;
    }
}
