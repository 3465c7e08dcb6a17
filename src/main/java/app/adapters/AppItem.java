package app.adapters;

import app.animation.DescriptionBuilder;
import contacts.ContactItem;

/**
 * One row of a list of channels and services: an element the account keeps (forum, also its
 * profile) or one a search found (its id, type, name, parent name and picture address), or the
 * "load more" row (loadMore) that brings the search's next page from offset for word.
 */
public class AppItem {
    public int elementId;
    public int typeId;
    public String name;
    public ContactItem forum;
    public String parentName;
    public String photoUrl;
    public boolean loadMore = false;
    public int offset = 0;
    public String word = "";

    public AppItem(ContactItem forum) {
        this(forum, forum.getId(), forum.getCategoryId(), DescriptionBuilder.getDisplayName(forum), DescriptionBuilder.getFullDescription(forum), "");
    }

    public AppItem(ContactItem forum, int elementId, int typeId, String name, String parentName, String photoUrl) {
        this.forum = forum;
        this.elementId = elementId;
        this.typeId = typeId;
        this.name = name;
        this.parentName = parentName;
        this.photoUrl = photoUrl;
    }

    public int getElementId() {
        return elementId;
    }

    public int getUserId() {
        return elementId;
    }

    public int getElementType() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /** The element kept for the row, whose own picture the row shows; null for a search's row. */
    public ContactItem getProfile() {
        return forum;
    }
}
