/*
 * Holds two parallel slot arrays, one of Rect and one of Placeholder, both sized to the capacity
 * given at construction, and offers range-checked reads of the Rect slots. A capacity of zero, or
 * a call to clear, leaves both arrays null, so every read returns null. Capacity keeps its value
 * after clear.
 */
package unnamed;

public final class SpritePool {
    public Rect[] rects;
    public Placeholder[] sprites;
    private int capacity;

    public SpritePool(int capacity) {
        this.capacity = capacity;
        if (capacity == 0) {
            rects = null;
            sprites = null;
        } else {
            this.rects = new Rect[capacity];
            this.sprites = new Placeholder[capacity];
        }
    }

    /**
     * Empties each slot before dropping the array, so anything else holding the array sees null
     * entries.
     */
    public final void clear() {
        int i;
        if (rects != null) {
            for (i = 0; i < rects.length; i++) {
                rects[i] = null;
            }
        }
        rects = null;
        if (sprites != null) {
            for (i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
        sprites = null;
    }

    public final Rect getRect(int index) {
        if (index < 0 || index >= capacity) {
            return null;
        }
        if (rects == null) {
            return null;
        }
        return rects[index];
    }

    /**
     * Copies x, y, width and height from the slot into the caller's dest and returns dest. An
     * index outside 0 to capacity-1, or arrays that are gone, return null and leave dest
     * unchanged. The slot itself is dereferenced, so it must hold a Rect.
     */
    public final Rect copyRect(int index, Rect dest) {
        if (index < 0 || index >= capacity) {
            return null;
        }
        if (rects == null) {
            return null;
        }
        dest.x = rects[index].x;
        dest.y = rects[index].y;
        dest.width = rects[index].width;
        dest.height = rects[index].height;
        return dest;
    }
}
