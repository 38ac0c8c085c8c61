package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Loads the action data of an object from the resource
 * "/Actions/<id>" and plays its frames.
 * 
 */
public final class ActionPlayer {

	private int actionCount;
	private byte actionIds[];
	public ShortPairs frames[];

	private int partCount;
	public ActionPart parts[];

	public int frameIndex, currentAction;
	public long frameStartTime;
	private int frameDuration;
	public boolean looping, finished;

	public int id = -2;
	public int actionId = 0;
	private int elapsed;

	public byte layer = -1;

	private Rect bounds = new Rect();
	private ActionPart currentPart = null;

	/*
	 * Creates the player and loads the action data. Nothing is
	 * played yet. A negative id makes playback loop.
	 * 
	 * @param aID - identifier of the action resource
	 * 
	 * @param id - the player's key in the EntityStore
	 */
	public ActionPlayer(int aID, int id) {
		this.id = id;
		this.actionId = aID;
		this.load();

		// Any negative id, such as -1, makes playback loop.
		if (this.id < 0) {
			looping = true;
		}
	}

	/**
	 * Opens the action resource and reads its data.
	 */
	public final void load() {
		// For actionId 12 the resource is "/Actions/12".
		String filename = "/Actions/" + this.actionId;
		DataInputStream dis = StreamUtil.open(filename);
		this.readActions(dis);
		StreamUtil.close(dis);
	}

	/*
	 * Releases the action data held in memory.
	 * 
	 */
	public final void release() {
		this.frames = null;

		for (int i = 0; i < this.partCount; ++i) {
			ActionPart a = this.parts[i];
			a.bounds = null;
			a.offset = null;

			a.sprite.dispose();
			a.sprite = null;
			this.parts[i] = null;
		}
		this.parts = null;

	}

	/**
	 * Sets the new frame of action for drawing.
	 * 
	 * @param frameId - identifier of frame
	 */
	public final void setFrame(int frameId) {
		// frameId is not range checked. It must be below the frame count of the current action.
		this.frameIndex = frameId;
		this.finished = false;
		this.frameStartTime = System.currentTimeMillis();
		ShortPairs l = this.frames[this.currentAction];
		this.frameDuration = l.ys[this.frameIndex];
		this.elapsed = 0;
	}

	/**
	 * Begin action by index on the action list.
	 * 
	 * @param idx - index of action
	 * @param loop  - whether the action loops
	 * 
	 * @see ActionPlayer#playByType(byte actType)
	 */
	public final void play(int idx, boolean loop) {
		if (idx < 0 || idx >= this.actionCount)
			return;
		// The restart is skipped only when the same action is already looping and looping is
		// requested. A non-looping request always restarts at frame 0.
		if (this.currentAction == idx && loop == true && this.looping == loop)
			return;
		this.currentAction = idx;
		this.frameIndex = 0;
		this.frameStartTime = System.currentTimeMillis();
		this.looping = loop;

		ShortPairs l = this.frames[this.currentAction];
		this.frameDuration = l.ys[this.frameIndex];
		this.elapsed = 0;
		this.finished = false;
	}

	/**
	 * Begin the first action of the specified type. Types 1 to 8 loop.
	 * 
	 * @param actType - type of action
	 * 
	 */
	public final void playByType(byte actType) {
		// Only the first action of the given type is played. If none matches, nothing changes.
		for (int i = 0; i < this.actionCount; i++) {
			byte type = this.actionIds[i];
			if (type == actType) {
				boolean loop;
				switch (this.actionIds[i]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					loop = true;
					break;
				default:
					loop = false;
				}

				this.play(i, loop);
				return;
			}
		}
	}

	/**
	 * Plays action. If the action comes to an end, then 
	 * returned value is true. Otherwise, it is false.
	 * 
	 * @return true, if action is finished.
	 */
	public final boolean advance() {
		if (this.finished) {
			return true;
		}

		boolean res = false;
		// elapsed counts draw calls, not milliseconds. A duration of 3 keeps a frame for three
		// draw() calls, and 0 changes the frame on every draw.
		boolean newFrame = this.elapsed >= this.frameDuration;

		if (newFrame) {
			//update frame
			this.frameStartTime = 0;
			this.frameIndex++;
			ShortPairs l = this.frames[this.currentAction];

			// Returns true on the call that wraps or ends. A non-looping action stays on its last
			// frame, and later calls return true without change.
			if (this.frameIndex >= l.size) {
				if (this.looping) {
					this.frameIndex = 0;
					this.finished = false;
				} else {
					this.frameIndex = this.frameIndex - 1;
					this.finished = true;
				}

				res = true;
			}

			l = this.frames[this.currentAction];
			this.frameDuration = l.ys[this.frameIndex];
			this.elapsed = 0;
		}

		return res;
	}

	/**
	 * Returns the rectangle of the current frame's part moved
	 * by the given position, or null if the part has an empty
	 * rectangle.
	 * 
	 * @param x - X coordinate of action
	 * @param y - Y coordinate of action
	 * @return bounds
	 */
	public final Rect getBounds(int x, int y) {
		ActionPart[] p = this.parts;
		ShortPairs l = this.frames[this.currentAction];
		this.currentPart = p[l.xs[this.frameIndex]];

		// An all-zero rectangle means no bounds, so null is returned. The returned Rect is one
		// shared object, overwritten on the next call, so callers must copy it to keep it.
		boolean bb = this.currentPart.bounds.x != 0
				|| this.currentPart.bounds.y != 0
				|| this.currentPart.bounds.width != 0
				|| this.currentPart.bounds.height != 0;

		if (bb) {
			this.bounds.x = this.currentPart.bounds.x;
			this.bounds.y = this.currentPart.bounds.y;
			this.bounds.width = this.currentPart.bounds.width;
			this.bounds.height = this.currentPart.bounds.height;

			this.bounds.x += x;
			this.bounds.y += y;

			return this.bounds;
		}

		return null;
	}

	/**
	 * Draws this action to the Graphics object and proceeds
	 * to the next frame when its time is over.
	 * 
	 * @param g - Graphics, where action is drawn
	 * @param x - X coordinate of action
	 * @param y - Y coordinate of action
	 */
	public final void draw(Graphics g, int x, int y) {
		ShortPairs l = this.frames[this.currentAction];
		int part = l.xs[this.frameIndex];
		ActionPart p = this.parts[part];
		SpriteSet sprite = p.sprite;
		sprite.paint(g, x, y);

		//next frame
		this.elapsed++;
		// The frame change shows on the next draw.
		this.advance();
	}

	/**
	 * Draws the action without proceeding to the next frame
	 * of animation.
	 * @param g - Graphics, where action is drawn
	 * @param x - X coordinate of action
	 * @param y - Y coordinate of action
	 */
	public final void drawNoAdvance(Graphics g, int x, int y) {
		ShortPairs l = this.frames[this.currentAction];
		int part = l.xs[this.frameIndex];
		ActionPart p = this.parts[part];
		SpriteSet sprite = p.sprite;
		sprite.paint(g, x, y);

		// elapsed still grows, so the next advance() may change frames at once.
		this.elapsed++;
	}

	/**
	 * True on the draw that moved to the last frame of the current action, so once a cycle
	 * whatever the frame durations.
	 */
	public final boolean isLastFrame() {
		return this.frameIndex == this.frames[this.currentAction].size - 1 && this.elapsed == 0;
	}

	public final Rect partBounds(int idx) {
		SpriteSet sprite = this.parts[idx].sprite;
		return sprite.bounds;
	}

	/*
	 * Loads action data from the action data stream dis
	 */
	private void readActions(DataInputStream dis) {
		// Layout: four skipped bytes and an action count. Each action has a type byte, a frame
		// count and then part and duration shorts per frame. Four more skipped bytes follow, then
		// a part count and the parts. A null stream or a read error leaves the data partly filled.
		if (dis == null) {
			return;
		}
		try {
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			//-- actions
			this.actionCount = dis.readShort();
			this.actionIds = new byte[this.actionCount];
			this.frames = new ShortPairs[this.actionCount];

			for (int i = 0; i < this.actionCount; ++i) {
				this.actionIds[i] = dis.readByte();

				short len = dis.readShort();
				this.frames[i] = new ShortPairs(len);

				for (int j = 0; j < len; ++j) {
					short part = dis.readShort();
					short duration = dis.readShort();

					this.frames[i].xs[j] = part;
					this.frames[i].ys[j] = duration;
				}
			}

			//-- parts
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			this.partCount = dis.readShort();
			this.parts = new ActionPart[this.partCount];
			for (int i = 0; i < this.partCount; i++) {
				this.parts[i] = new ActionPart(dis);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Swaps frame index for frameId in the sprite of every part (SpriteSet.swapFrame).
	 */
	public final void swapFrame(int index, int frameId) {
		for (int i = 0; i < this.partCount; ++i) {
			ActionPart a = this.parts[i];
			a.sprite.swapFrame(index, frameId);
		}
	}

}
