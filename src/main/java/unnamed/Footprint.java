package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A waypoint of a mover's path read from a stream: its position, the wait there and the
 * direction of travel from it.
 */
public final class Footprint {
    public int x;
    public int y;
    public byte duration;
    public byte direction;
    
    /**
     * Reads a short x, a short y, one skipped byte, then byte duration and direction. These are
     * signed, so stored values above 127 come back negative.
     */
    public Footprint(DataInputStream dis) throws IOException{
    	this.x = dis.readShort();
    	this.y = dis.readShort();
    	dis.readByte();
    	this.duration = dis.readByte();
    	this.direction = dis.readByte();
    }

}
