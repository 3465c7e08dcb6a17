package model;

/**
 * A community or an organization as the server lists it (GET /community/list): its id, title and
 * type (1 an organization, 0 a community). Two are the same when their ids are.
 */
public class Community {
    private final int id;
    private final String title;
    private final int type;

    public Community(int id, String title, int type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Community && ((Community) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
