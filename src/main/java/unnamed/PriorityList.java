/*
 * A doubly-linked list of nodes carrying position, type and priority, kept sorted ascending by
 * priority as nodes are inserted. The instance a caller creates acts as the head: its next points
 * at the first node, and its own fields mirror the last insert.
 */
package unnamed;

// Linked list kept in ascending priority order; this instance holds the head in next
public final class PriorityList {
    public int position;
    public int type;
    /**
     * Counts insert calls on this head; clear leaves it unchanged.
     */
    public int count = 0;
    private int priority;
    private PriorityList prev = null;
    public PriorityList next = null;

    public PriorityList() {
    }

    private PriorityList(int position, byte type, int priority) {
        this.position = position;
        this.type = type;
        this.priority = priority;
    }

    public final void insert(int position, byte type, int priority) {
        ++this.count;
        this.position = position;
        this.type = type;
        this.priority = priority;
        PriorityList node = new PriorityList(position, type, priority);
        if (this.next == null) {
            this.next = node;
            return;
        }
        for (PriorityList cursor = this.next; cursor != null; cursor = cursor.next) {
            // A new node goes before the first node whose priority is equal or higher, so ties put
            // the newest first: inserting 5, 2, 5 yields 2, new 5, old 5.
            if (node.priority <= cursor.priority) {
                if (cursor.prev != null) {
                    cursor.prev.next = node;
                    node.prev = cursor.prev;
                    cursor.prev = node;
                    node.next = cursor;
                    return;
                }
                // The first node has no prev, so inserting before it makes the new node the head's
                // next.
                cursor.prev = node;
                node.next = cursor;
                this.next = node;
                return;
            }
            // No node had an equal or higher priority, so the new node is appended at the tail.
            if (cursor.next == null) {
                node.prev = cursor;
                cursor.next = node;
                return;
            }
        }
    }

    public final void clear() {
        while (this.next != null) {
            PriorityList priorityList = this.next.next;
            this.next = null;
            this.next = priorityList;
        }
    }
}
