/*
 * An enumeration that is always empty: hasMoreElements reports false and nextElement always throws
 * NoSuchElementException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class EmptyEnumeration implements Enumeration {
	public final boolean hasMoreElements() {
		return false;
	}

	public final Object nextElement() {
		throw new NoSuchElementException("Hashtable Enumerator");
	}
}
