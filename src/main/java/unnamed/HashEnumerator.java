/*
 * Enumerates the values of an IntHashtable by walking its bucket array from the highest index down
 * to 0, following each bucket's chain of HashNode links. hasMoreElements and nextElement share the
 * same scan, so either one may advance to the next nonempty bucket.
 */
package unnamed;

import java.util.Enumeration;

final class HashEnumerator
  implements Enumeration
{
  private HashNode[] nodes;
  private int index;
  private HashNode current;
  
  HashEnumerator(IntHashtable table, int valueIndex, boolean isKey)
  {
    this.nodes = IntHashtable.tableOf(table);
    this.index = this.nodes.length;
    this.current = null;
  }
  
  public final boolean hasMoreElements()
  {
    HashNode member = this.current;
    int i = this.index;
    HashNode[] buckets = this.nodes;
    
    while ((member == null) && (i > 0)) {
      member = buckets[(--i)];
    }
    this.current = member;
    this.index = i;
    
    if (member != null) {
      return true;
    }
    return false;
  }
  
  public final Object nextElement()
  {
    HashNode member = this.current;
    int i = this.index;
    HashNode[] buckets = this.nodes;
    
    while ((member == null) && (i > 0)) {
      member = buckets[(--i)];
    }
    this.current = member;
    this.index = i;
    
    if (member != null) {
      HashNode e = this.current;
      this.current = e.next;
      return e.value;
    }
    // Reached only when every bucket below the saved index is empty, the same case in which
    // hasMoreElements returns false.
    throw new NullPointerException();
  }
}
