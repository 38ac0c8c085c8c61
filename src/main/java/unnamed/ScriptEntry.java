/*
 * Holds a number, a source Rect and a script file name that gains a .scr suffix when it lacks one.
 */
package unnamed;

public final class ScriptEntry {
    public int number;
    public Rect source;
    public String fileName;

    public ScriptEntry(int n, String text, Rect rect, String string2) {
        this.number = n;
        this.source = rect;
        // Null or empty names give null; "intro" becomes "intro.scr", and "intro.scr" stays as it
        // is.
        if (string2 != null && !string2.equals("")) {
            if (string2.endsWith(".scr")) {
                this.fileName = string2;
            } else {
                this.fileName = new StringBuffer().append(string2).append(".scr").toString();
            }
        } else {
            this.fileName = null;
        }
    }

    public final void clear() {
        this.source = null;
        this.fileName = null;
    }
}
