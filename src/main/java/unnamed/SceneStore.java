/*
 * Reads a scene's script file name and its entries into an IntHashtable keyed by position, each
 * entry being a script name, a source rectangle and a body name; setRecord later edits or adds
 * entries by key. Static helpers open, read, close and delete MIDP record stores, swallowing their
 * exceptions and returning null where reading fails.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Script entries read from a stream, plus record store helpers.
 */
public class SceneStore {
    /**
     * Stays null with the no-argument constructor, or when reading fails before the entry count is
     * read.
     */
    public IntHashtable records = null;
    public String fileName;

    public SceneStore(DataInputStream dis) {
        this.readRecords(dis);
    }
    
    /**
     * Updates an existing entry's rectangle and name in place, keeping its script name. A new key
     * gets a null script name. Either way the name gains ".scr" once, as ScriptEntry adds it.
     */
    public final void setRecord(int keyIndex, int x, int y, int width, int height, String name) {
        if (this.records.containsKey(keyIndex)) {
            ScriptEntry row = (ScriptEntry) records.get(keyIndex);
            row.source.x = x;
            row.source.y = y;
            row.source.width = width;
            row.source.height = height;

            // Clear previous file name
            row.fileName = null;
            row.fileName = new ScriptEntry(keyIndex, null, null, name).fileName;
            return;
        }
        records.put(keyIndex, new ScriptEntry(keyIndex, null, new Rect(x, y, width, height), name));
    } 
    
    /**
     * Any exception stops reading silently, keeping the entries put so far.
     */
    private void readRecords(DataInputStream dis)  {
        // Read the entries into a hashtable
        try {
            fileName = StreamUtil.readString(dis).trim();
            // A blank name leaves fileName null; any other name has .scr appended.
            if (fileName == null || fileName.equals("")) {
                fileName = null;
            } else {
                fileName += ".scr";
            }
            short len = dis.readShort();
            records = new IntHashtable(len);
            // While the game screen is loading, every entry is still read so the stream stays
            // aligned, but none is stored.
            boolean addIt = !LorveDor.Ast2Game.GameCanvas.current.gameScreen.loading;
            for(int i = 0; i < len; i++) {
                String scriptName = StreamUtil.readString(dis);
                // X, Y, Width, Height for rectangle source data
                short sX = dis.readShort();
                short sY = dis.readShort();
                short sWidth = dis.readShort();
                short sHeight = dis.readShort();
                String bodyName = StreamUtil.readString(dis);
                if (addIt) {
                    // The key is the entry's position in the stream, from 0 to len - 1.
                    records.put(i, new ScriptEntry(i, scriptName, new Rect(sX, sY, sWidth, sHeight), bodyName));
                }
            }
        } catch(Exception e) {
        }
    }

    public SceneStore() {
    }

    public static void deleteStore(String name) {
        // Deletion is tried only when some record store exists; failures such as an unknown name
        // are ignored.
        if (javax.microedition.rms.RecordStore.listRecordStores() != null) {
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
    }

    public static RecordStore openStore(String storeName) {
        RecordStore rs = null;
        try {
            // Passing true creates the store if it is absent; any failure returns null.
            rs = RecordStore.openRecordStore(storeName, true);

        } catch (Exception e) {
        }
        return rs;
    }

    public static void closeStore(RecordStore record) {
        try {
            record.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] readStore(String storeName) {
        RecordStore rs = SceneStore.openStore(storeName);
        if (rs != null) {
            try {
                // Only record 1 is read, and the store is closed on both the success and the
                // failure path.
                byte[] data = rs.getRecord(1);
                SceneStore.closeStore(rs);
                return data;
            } catch (Exception ee) {
                SceneStore.closeStore(rs);
                return null;
            }
        }
        SceneStore.closeStore(rs);
        return null;
    }
}
