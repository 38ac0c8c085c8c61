package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource stream helpers, and one item entry of ItemTable read from "/Items/<index>".
 */
public final class StreamUtil {
    public String name;
    public String description;
    public int value;
    /**
     * Frame id of the item's icon, loaded through Camera while the entry lives; -1 for none.
     */
    public int icon;
    private ScriptTable stats;

    /**
     * Layout: string name, string description, int value, short icon frame, then the stat table.
     */
    public StreamUtil(int index) {
        DataInputStream dis = open("/Items/" + index);
        try {
            name = readString(dis);
            description = readString(dis);
            value = dis.readInt();
            icon = dis.readShort();
            stats = new ScriptTable(dis);
        } catch (Exception e) {
        }
        close(dis);
        Camera.loadFrame(icon);
    }

    /**
     * The item's stat under key, 0 when it has none.
     */
    public final int get(byte key) {
        if (stats == null)
            return 0;
        return stats.getValue(key);
    }

    /**
     * A stream over the resource at path, or null when it is missing.
     */
    public static DataInputStream open(String path) {
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null)
            return null;
        return new DataInputStream(is);
    }

    public static void close(DataInputStream dis) {
        try {
            if (dis != null)
                dis.close();
        } catch (Exception e) {
        }
    }

    public static String readString(DataInputStream dis) throws IOException {
        return dis.readUTF();
    }

    public static void skipHeader(DataInputStream dis) throws IOException {
        readString(dis);
    }

    /**
     * The text's hash for opcode 66; the locals and the four operand values are not used.
     */
    public static int hash(String text, int[] locals, int a, int b, int c, int d) {
        return text.hashCode();
    }
}
