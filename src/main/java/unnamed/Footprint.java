package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A position and size read from a stream.
 */
public final class Footprint {
    public int left;
    public int top;
    public byte width;
    public byte height;
    
    /**
     * Reads a short left, a short top, one skipped byte, then byte width and height. These are
     * signed, so stored values above 127 come back negative.
     */
    public Footprint(DataInputStream dis) throws IOException{
    	this.left = dis.readShort();
    	this.top = dis.readShort();
    	dis.readByte();
    	this.width = dis.readByte();
    	this.height = dis.readByte();
    }

}
