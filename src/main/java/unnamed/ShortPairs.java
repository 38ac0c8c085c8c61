/*
 * Holds size x and y shorts in two parallel arrays of that length.
 */
package unnamed;

public final class ShortPairs {
    public int size;
    public short[] xs;
    public short[] ys;
    
    public ShortPairs(int size) {
        this.size = size;
        xs = new short[size];
        ys = new short[size];
    }
}
