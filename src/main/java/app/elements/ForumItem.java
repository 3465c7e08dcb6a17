package app.elements;

/**
 * A service shown in a list of channels and services by what its row needs: its element's id and
 * category (type), name and description.
 */
public class ForumItem {
    private final int elementId;
    private final int typeId;
    private final String name;
    private final String description;

    public ForumItem(int elementId, int typeId, String name, String description) {
        this.elementId = elementId;
        this.typeId = typeId;
        this.name = name;
        this.description = description;
    }

    public int getElementId() {
        return elementId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
