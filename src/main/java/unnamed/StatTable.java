/*
 * Maps int ids to Argb entries whose rgb field holds the stat value; getValue returns 0 for an
 * unknown id. Save and load use a stream of a count followed by two ints per entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class StatTable {
    public IntHashtable table = new IntHashtable();

    public final int getValue(int id) {
        if (table.containsKey(id)) {
            return ((Argb) table.get(id)).rgb;
        }
        return 0;
    }
    
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeInt(table.size());
        Enumeration e = table.elements();
        while (e.hasMoreElements()) {
            Argb o = (Argb) e.nextElement();
            dos.writeInt(o.alpha);
            dos.writeInt(o.rgb);
        }
    }
    
    public final void load(DataInputStream dis) throws IOException {
        int count = dis.readInt();

        for (int i = 0; i < count; i++) {
            int id = dis.readInt();
            int value = dis.readInt();
            Argb argb;
            // A known id only has its value replaced; an unknown one gets a new Argb added under
            // that id.
            if (table.containsKey(id)) {
                argb = (Argb) table.get(id);
                argb.rgb = value;
                continue;
            }
            table.put(id, argb = new Argb(id, 0, 0, 0));
            argb.rgb = value;
        }
    }
}
