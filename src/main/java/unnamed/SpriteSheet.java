/*
 * Parses a map's object table from a stream into parallel arrays indexed by object number. A short
 * count sizes all arrays before any record is read. Each record then gives a position, kind, mode,
 * layer, rectangle, frame and link values, four optional script names and a list of footprints.
 * Per-object flags start as forward and active, and any exception stops parsing, leaving the
 * remaining entries at their defaults.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Table of map objects read from a data stream: positions, types,
 * rectangles, footprints and attached script names.
 */
public final class SpriteSheet {

	public int count;
	public int timers[];
	public int pathIndex[];

	public TileMap owner;

	/**
	 * Number of objects with mode 0, 1 and 2, filled in after the loop.
	 */
	private int counts[];

	public int[] reserved;
	public int[] xs;
	public int[] ys;
	public byte[] kinds;
	public byte[] modes;
	public byte[] layers;
	public Rect[] rects;

	public Footprint[][] paths;
	public boolean[] forward;
	public boolean[] waiting;
	public boolean[] active;
	public int[] lastFrame;
	public int[] links;
	public int[] linkIds;
	public String[] scriptNormal;
	public String[] scriptPressed;
	public String[] scriptHover;
	public String[] scriptIdle;

	/*
	 * Reads the object table from the stream. The second
	 * argument is not used.
	 */
	public SpriteSheet(DataInputStream stream, int mapId) {
		this.readFrames(stream);
	}
	
	private void readFrames(DataInputStream dis) {
		try {

			int reserved, x, y;
			byte kind, placement, orientation;
			short left, top, wide, tall;

			// All arrays below share this length, so index i refers to the same object in each of
			// them.
			short len = dis.readShort();

			this.count = len;
			this.reserved = new int[len];
			this.xs = new int[len];
			this.ys = new int[len];
			this.kinds = new byte[len];
			this.modes = new byte[len];
			this.layers = new byte[len];
			this.rects = new Rect[len];

			this.counts = new int[3];
			this.timers = new int[len];
			this.pathIndex = new int[len];

			this.forward = new boolean[len];
			this.waiting = new boolean[len];
			this.active = new boolean[len];
			this.paths = new Footprint[len][];
			this.lastFrame = new int[len];
			this.links = new int[len];
			this.linkIds = new int[len];

			this.scriptNormal = new String[len];
			this.scriptPressed = new String[len];
			this.scriptHover = new String[len];
			this.scriptIdle = new String[len];

			String scriptName;
			int c = 0, c_spr = 0, c_par = 0;
			int tempId = -2;

			for (int i = 0; i < len; i++) {
				this.forward[i] = true;
				this.active[i] = true;

				reserved = dis.readShort();
				x = dis.readShort();
				y = dis.readShort();
				kind = dis.readByte();
				// Byte order in the record is kind, then orientation (stored in modes), then
				// placement (stored in layers).
				orientation = dis.readByte();
				placement = dis.readByte();

				this.reserved[i] = reserved;
				this.xs[i] = x;
				this.ys[i] = y;
				this.kinds[i] = kind;
				this.modes[i] = orientation;
				this.layers[i] = placement;

				left = dis.readShort();
				top = dis.readShort();
				wide = dis.readShort();
				tall = dis.readShort();
				Rect r = new Rect(left, top, wide, tall);
				this.rects[i] = r;

				//-- Count objects per mode
				if (this.modes[i] == 0)
					c++;
				if (this.modes[i] == 1)
					c_spr++;
				if (this.modes[i] == 2)
					c_par++;

				this.lastFrame[i] = dis.readShort();
				// The stored value is one less than the stream's: 3 becomes 2.
				this.lastFrame[i]--;
				this.links[i] = dis.readShort();
				this.linkIds[i] = dis.readShort();
				// Each -1 link id is replaced with a distinct negative id counting down from -2:
				// ids -1, -1, 5, -1 become -2, -3, 5, -4.
				if (this.linkIds[i] == -1) {
					this.linkIds[i] = tempId;
					tempId--;
				}

				//-- Scripts
				scriptName = StreamUtil.readString(dis);
				// Script names get .scr appended; an empty or null name leaves no script in that
				// slot.
				if (scriptName != null && !scriptName.equals(""))
					this.scriptNormal[i] = scriptName + ".scr";
				else
					this.scriptNormal[i] = null;

				scriptName = StreamUtil.readString(dis);
				if (scriptName != null && !scriptName.equals(""))
					this.scriptPressed[i] = scriptName + ".scr";
				else
					this.scriptPressed[i] = null;

				scriptName = StreamUtil.readString(dis);
				if (scriptName != null && !scriptName.equals(""))
					this.scriptHover[i] = scriptName + ".scr";
				else
					this.scriptHover[i] = null;

				scriptName = StreamUtil.readString(dis);
				if (scriptName != null && !scriptName.equals(""))
					this.scriptIdle[i] = scriptName + ".scr";
				else
					this.scriptIdle[i] = null;

				//-- Footprint
				short footCount = dis.readShort();
				// Each footprint reads its own fields from the stream, so the count must match the
				// data that follows.
				this.paths[i] = new Footprint[footCount];
				for (int j = 0; j < footCount; j++) {
					this.paths[i][j] = new Footprint(dis);
				}

				// At least one footprint is needed: a count of 0 makes this index throw, and the
				// catch below then ends parsing.
				Footprint foot = this.paths[i][0]; 
				// A positive first duration marks the object as waiting from the start.
				if (foot.duration > 0) {
					this.waiting[i] = true;
				}

				// The x and y read above are overwritten by the first waypoint's x and y.
				this.xs[i] = foot.x;
				this.ys[i] = foot.y;
			}

			this.counts[0] = c;
			this.counts[1] = c_spr;
			this.counts[2] = c_par;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
