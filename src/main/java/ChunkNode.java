/**
 * Doubly linked entry that holds one column's play, or null for a pass.
 */
public class ChunkNode {

    public byte[][] data;
    public Column owner;
    public ChunkNode next;
    public ChunkNode prev;

    public ChunkNode(Column col, byte[][] d) {
        data = d;
        owner = col;
        next = null;
        prev = next;
    }
}
