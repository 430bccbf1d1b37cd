/**
 * Keeps the round's plays in order as a doubly linked list from head to tail. Each node is tagged
 * with the column that made it, and null data marks a pass. flush skips the empty columns after
 * current and logs a pass for each one. findLastData and getEnds read back the latest entries.
 */
public class ChunkQueue {

    public ChunkNode head;
    public ChunkNode tail;
    public Column current;

    public ChunkQueue() {
        head = null;
        tail = null;
        current = null;
    }

    public void clear() {
        while (head != null) {
            ChunkNode n = head;
            head = head.next;
            n.owner = null;
            n.next = null;
            n.prev = null;
        }
        tail = null;
        head = null;
    }

    public void add(Column col, byte[][] data) {
        ChunkNode node = new ChunkNode(col, data);
        if (head == null) head = node;
        if (tail != null) tail.next = node;
        node.prev = tail;
        tail = node;
    }

    public ChunkNode findLastData() {
        ChunkNode result = null;
        for (ChunkNode n = head; n != null; n = n.next) {
            if (n.data != null) result = n;
        }
        return result;
    }

    public void flush() {
        // current must be set before calling; the walk follows the columns' next links.
        Column c = current.next;
        ChunkNode last = findLastData();
        while (true) {
            // An empty column that owns the last real play still stops the walk and becomes
            // current, as does any column when no data has been played yet.
            if (c.isEmpty() && last != null && last.owner != c) {
                add(c, null);
                c = c.next;
            } else {
                current = c;
                return;
            }
        }
    }

    public ChunkNode[] getEnds() {
        ChunkNode[] pair = new ChunkNode[2];
        pair[0] = tail;
        if (tail != null) pair[1] = tail.prev;
        return pair;
    }
}
