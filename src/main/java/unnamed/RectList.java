package unnamed;

import java.io.DataInputStream;

/**
 * Writes list of Rect items
 */
public final class RectList {

	public Rect[] rects;

	public int count;

	/*
	 * Reads the list from the given stream.
	 */
	public RectList(DataInputStream dis) {
		this.readRects(dis);
	}
	
	/*
	 * Performs the reading
	 */
	private void readRects(DataInputStream dis) {
		try {

			short x, y, w, h;
			short s = dis.readShort();

			this.rects = new Rect[s];

			for (int i = 0; i < s; i++) {
				x = dis.readShort();
				y = dis.readShort();
				w = dis.readShort();
				h = dis.readShort();

				this.rects[i] = new Rect(x, y, w, h);
				// Only whole rects are counted, so a stream that ends early leaves no null entry.
				this.count = i + 1;
			}

		} catch (Exception ex) {
			
		}
							
	}
}
