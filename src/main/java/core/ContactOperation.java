package core;

/**
 * A change to the account's contacts sent to the server (ContactOperations): what it is, e.g.
 * "move group 5 up", and the tag its caller gave. Its answer, a ContactChangeEvent, equals it.
 */
public class ContactOperation {
    public final String description;
    public final Object tag;

    public ContactOperation(String description, Object tag) {
        this.description = description;
        this.tag = tag;
    }

    /**
     * The operation itself, or the answer to it.
     */
    @Override
    public boolean equals(Object other) {
        return other == this || (other instanceof ContactChangeEvent && ((ContactChangeEvent) other).operation == this);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return description;
    }
}
