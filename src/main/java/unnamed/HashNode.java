/*
 * A chain link holding an int key, an id and a value; its hash XORs the key with the value's hash,
 * or with 0 when the value is null.
 */
package unnamed;

final class HashNode {
    int key, id;
    Object value;
    HashNode next;

    protected HashNode(int key, int id, Object value, HashNode next) {
        this.key = key;
        this.id = id;
        this.value = value;
        this.next = next;
    }

    public final int hashCode() {
        return key ^ (value == null ? 0 : value.hashCode());
    }

    public final String toString() {
        return id + "=" + value.toString();
    }
}
