package unnamed;

import java.io.DataInputStream;

/** 
 * Parses the role list document.
 */
public final class RoleIndex {
    private static byte[] ids;
    private static String[] names;
    private static int count;
    
    public RoleIndex() {
        DataInputStream dis = null;
        dis = StreamUtil.open("/Roles/setup");
        readSetup(dis);
        StreamUtil.close(dis);
    }

    /**
     * Gets a stat of the role listed at index 3 of the role ids.
     * @param status The status to check
     * @return The value of the status, or 1 if there is no such role
     */
    public static int getRoleStat(byte status) {
    	int value = 1;
        if (LorveDor.Ast2Game.GameCanvas.current.context.roles == null) {
            return value;
        }
        Role r = LorveDor.Ast2Game.GameCanvas.current.context.roles.get(LorveDor.Ast2Game.GameCanvas.current.context.header[6]);
        if (r == null) {
            return value;
        }
        return r.getStat(status);
    }
    
    public static int indexOf(byte id) {
    	/** Load the file if the data has not been loaded */
    	if (count == 0 || ids == null) { 
    		new RoleIndex();
    	}
        // The position found is also the slot in a role's stats.values.
        for (int i = 0; i < count; i++) {
            if (id == ids[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Layout: 4 skipped bytes, a short count, then a string name and a byte id per entry. A read
     * error keeps whatever was read.
     */
    private static void readSetup(DataInputStream dis) {
        try {
            // Four bytes that are not used
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            count = dis.readShort();
            names = new String[count];
            ids = new byte[count];
            
            for(int i = 0; i < count; i++) {
                names[i] = StreamUtil.readString(dis);
                ids[i] = dis.readByte();
            }
        } 
        catch(Exception e) {
        }
    }
}
