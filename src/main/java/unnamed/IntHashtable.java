/*
 * Chained hash table from int keys to non-null objects, with every public method synchronized. A
 * key goes to bucket (key & 0x7FFFFFFF) % length, so negative keys still land in range: -5 becomes
 * 2147483643, which is bucket 8 of 11. put adds new nodes at the head of their chain, and before
 * an insert it grows the array to 2n+1 once size reaches threshold, which equals the capacity.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Synchronized hash table with int keys.
 */
public final class IntHashtable {
    private transient HashNode table[];
    private transient int       size;
    private int                 threshold;
    /**
     * Multiplier for threshold; the constructor sets it to 1, and only hashCode makes it negative,
     * while it walks the table.
     */
    private int                 loadMultiplier;
    /**
     * Counts structural changes (insert, remove, clear, rehash), not value replacements.
     */
    private transient int		modCount = 0;
    
    private static EmptyEnumeration emptyEnumeration = new EmptyEnumeration();
    
    static {
    	new EmptyEnumeration();
    }
    
    private IntHashtable(int initialCapacity, int loadMultiplier){
    	if(initialCapacity < 0)
    		throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
    	
    	// Zero becomes 1, so the modulo in every lookup never divides by zero.
    	if(initialCapacity == 0)
    		initialCapacity = 1;
    	
    	this.loadMultiplier = 1;
    	this.table = new HashNode[initialCapacity];
    	threshold = initialCapacity;
    }

	public IntHashtable(int capacity) {
		this(capacity, 1);	
	}

	public IntHashtable(){
		this(11, 1);
	}

	public final synchronized int size() {
		return size;
	}

    public final synchronized boolean containsKey(int paramID)
    {
        HashNode tab[] = table;
        int hash = paramID & 0x7FFFFFFF;
        int id = hash % tab.length;
        for (HashNode e = tab[id]; e != null; e = e.next)
        {
            if (e.key == paramID)
                return true;
        }
        return false;
    }

    public final synchronized Object get(int paramID)
    {
        HashNode tab[] = table;
        int hash = paramID & 0x7FFFFFFF;
        int id = hash % tab.length;
        for (HashNode e = tab[id]; e != null; e = e.next)
        {
            if (e.key == paramID)
                return e.value;
        }
        return null;
    }

	private void rehash() {
  	  int oldCapacity = table.length;
        HashNode oldMap[] = table;
        // Example: 11 buckets grow to 23 and threshold becomes 23; every node is rehashed into the
        // new array.
        int newCapacity = oldCapacity * 2 + 1;
        HashNode newMap[] = new HashNode[newCapacity];
        modCount++;
        threshold = newCapacity * loadMultiplier;
        table = newMap;
        for (int remain = oldCapacity; remain-- > 0;) {
            for (HashNode o = oldMap[remain]; o != null;) {
				HashNode oldNode = o;
				o = o.next;
				int id = (oldNode.key & 0x7fffffff) % newCapacity;
				oldNode.next = newMap[id];
				newMap[id] = oldNode;
			}
		}
  }

  public final synchronized Object put(int paramID, Object value) {
 
  	 if (value == null) {
 		throw new NullPointerException();
 	 }
   
 	  HashNode tab[] = table;
       int hash = paramID & 0x7fffffff;
       int index = hash % tab.length;
       for (HashNode e = tab[index]; e != null; e = e.next) {
 		// An existing key keeps its node and only swaps the value, returning the old one; size and
 		// modCount stay unchanged.
 		if (e.key == paramID) {
 			Object old = e.value;
 			e.value = value;
             return old;
 		}
 	 }
 	 modCount++;
 	 // With 11 buckets, the 12th distinct key finds size 11 and triggers the rehash, so the index
 	 // is recomputed for the new length.
 	 if (size >= threshold) {	
 		rehash(); 
 		tab = table;
 		index = hash % tab.length;
   	   }
     HashNode e = new HashNode(paramID, paramID, value, tab[index]);
       tab[index] = e;
 	 size++;
 	 return null;
  }

	public final synchronized Object remove(int paramID) {
		HashNode tab[] = table;
	  	int h = paramID & 0x7fffffff;
	  	int index = h % tab.length;
	  	HashNode e = tab[index];
	  	for (HashNode prev = null; e != null; prev = e, e = e.next) {
	  		if (e.key == paramID) {
	  			modCount++;
	  			if (prev != null) {
	  				prev.next = e.next;
	  			} else {
	  				tab[index] = e.next;
	  			}
	  			size--;
	  			Object oldValue = e.value;
	  			e.value = null;
	  			return oldValue;
	  		}
	  	}
	  	return null;
  }

  public final synchronized void clear() {
	  HashNode[] tab = table;
	  modCount++;
	  // Empties every bucket but keeps the current capacity.
	  for (int i = tab.length; --i >= 0; ) {
	  	tab[i] = null;
	  }
	  size = 0;
  }
    
  public final synchronized int hashCode() {
    	if (size == 0 || loadMultiplier < 0) {
    		return 0;
    	}
    	
    	// Negating loadMultiplier marks the walk as in progress, so a nested call, such as from a
    	// value that reaches back into this table, returns 0 instead of recursing.
    	loadMultiplier = -loadMultiplier;
    	int result = 0;
    	HashNode tab[] = table;
    	
    	for (int i = 0; i < tab.length; i++) {
    		HashNode e = tab[i];
    		while (e != null) {
    			result += e.id ^ e.value.hashCode();
    			e = e.next;
		  	}
    	}
    	loadMultiplier = -loadMultiplier;
    	return result;
    }
    
   public final synchronized Enumeration elements() {
	   // Empty tables share one static enumeration.
	   return size == 0 ? emptyEnumeration : new HashEnumerator(this, 1, false);
   }
   
   /**
    * Gives package code direct access to the bucket array.
    */
   static HashNode[] tableOf(IntHashtable ht) {
	   return ht.table;
   }

}
