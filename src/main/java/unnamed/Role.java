package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A role placed on the map. Tracks its position, facing,
 * sprite and stats.
 */
public final class Role {
    /**
     * x and y are the role's position on the map; move shifts them by getSpeed and passes them
     * to sprite.getBounds.
     */
    public int x;
    public int y;
    /**
     * Values 0 to 3 select facing play types 1 to 4; any other value leaves the animation as it
     * is.
     */
    public int direction;                 // The direction that this role is facing 
    public int group;                     // The group that this sprite is located in
    public int roleId;                    // The numerical role id of this role
    public long balloonTime;
    private String[] labels;              // The given labels of this role
    public String[] names;                // The given names of this role
    public String bumpPage;               // Queued when this role walks into the player's role
    public String bumpedPage;             // Queued when the player's role walks into this one
    public int balloonAction;
    public TileMap map;                   // The holding map
    public ActionPlayer overlay;
    public ActionPlayer underlay;
    public ActionPlayer sprite;           // The current action tile that is being used to visualize this role
    public int tileId;
    public int tileIndex;
    public int balloonRepeats; // Cycles left of the balloon above the role; negative repeats it forever
    public int balloonFrame;
    public ActionPlayer balloon;
    public int balloonId;
    public Role other; // A collided role
    public ScriptTable stats;               // The role's statistics
    private int pendingMove;             // Sidestep chosen by findFreeSpot, 0 if none
    private int maxSteps = 4; // How far findFreeSpot searches for a way around
    public int frameCount;
    public int frameTime;
    private byte kind;
    private int kindArg;
    private boolean enabled = true;
     
    /** 
     * Creates a new role from the given parameters.
     */
    public Role(int group, int roleId, int x, int y, byte direction, int tileId) {
    	this.direction = direction;
    	this.group = group;
    	this.roleId = roleId;
        this.tileId = tileId;
    	DataInputStream dis = null;
        // The role definition is read by roleId. loadData fills tileIndex, stats, names and
        // labels, and may acquire a camera, which release must later free.
        dis = StreamUtil.open("/Roles/" + roleId);
        loadData(dis);
        StreamUtil.close(dis);
        // This runs after loadData because tileId -2 builds the sprite from the tileIndex loaded
        // there.
        updateSprite();
    	this.x = x;
    	this.y = y;
    }
    
    /** 
     * Creates a new role by loading from the given DataInputStream.
     */
    public Role(DataInputStream dis) throws IOException {
        this.loadStream(dis);
    }
    
    /**
     * Reads a saved role. The field order is fixed: tileId, group, roleId, x, y, direction,
     * tileIndex, frameCount, frameTime, the balloon's repeats with its optional fields, the
     * underlay id, the overlay id, then a stat count and its values.
     */
    private void loadStream(DataInputStream dis) throws IOException {

        this.tileId = dis.readInt();
        this.group = dis.readInt();
        this.roleId = dis.readInt();
        this.x = dis.readInt();
        this.y = dis.readInt();
        this.direction = dis.readInt();
        int savedTileIndex = dis.readInt();
        
        this.frameCount = dis.readInt();
        this.frameTime = dis.readInt();
        // The role definition is loaded between the saved fields, so stats exists before the saved
        // stat values below overwrite it.
        DataInputStream roleStream = StreamUtil.open("/Roles/" + roleId);
        loadData(roleStream);
        StreamUtil.close(roleStream);
        // The saved tile index wins over the definition's.
        tileIndex = savedTileIndex;

        this.balloonRepeats = dis.readInt();

        // Any nonzero count means balloonId, balloonAction, balloonFrame and a long balloonTime
        // follow. With zero they are absent from the stream.
        if (balloonRepeats < 0 || balloonRepeats > 0) {
            balloonId = dis.readInt();
            balloonAction = dis.readInt();
            balloonFrame = dis.readInt();
            balloonTime = dis.readLong();
            this.balloon = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(this.balloonId);
        }
        int underlayId = dis.readInt();

        // -1 marks no tile; any other id is resolved through the world's actions.
        if (underlayId != -1) {
            underlay = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(underlayId);
        }
        int overlayId = dis.readInt();

        if (overlayId != -1) {
            overlay = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(overlayId);
        }
        this.updateSprite();

        // statusCount must not exceed the stats.values length from the role definition, or the
        // loop throws.
        int statusCount = dis.readInt();
        for (int i = 0; i < statusCount; i++) {
            stats.values[i] = dis.readInt();
        }
    }
    
    /** Updates the assigned action player */
    public final void updateSprite() {
    	// -2 builds a fresh player from tileIndex - 1. -1 keeps the current sprite and starts no
    	// animation. Any other value is an action id.
    	switch (this.tileId) {
	    	case -2: {
	    		sprite = new ActionPlayer(tileIndex - 1, -1);
	    		break;
	    	} case -1: {
	    		return;
	    	} default: {
	    		sprite = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(tileId);
	    	}
    	}
        if (sprite == null) return;
        // During playback the sprite is assigned but no animation is started.
        if (LorveDor.Ast2Game.GameCanvas.current.gameScreen.loading) {
            return;
        }
    	// Facing types 1 to 4 follow the direction order up, down, left, right, the same order
    	// move uses for its deltas.
    	switch (direction) {
    		case 0: {
    			sprite.playByType((byte) 1);
    			break;
    		} case 1: {
    			sprite.playByType((byte) 2);
    			break;
    		} case 2: {
    			sprite.playByType((byte) 3);
    			break;
    		} case 3: {
    			sprite.playByType((byte) 4);
    			break;
    		}
    	}
    }
    
    /** Dereferences all important objects */
    public final void release() {
        this.sprite = null;
        if (this.bumpPage != null) {
        	LorveDor.Ast2Game.GameCanvas.current.gameScreen.removePage(bumpPage);
        	this.bumpPage = null;
        }
        if (this.bumpedPage != null) {
        	LorveDor.Ast2Game.GameCanvas.current.gameScreen.removePage(bumpedPage);	
        }
        this.other = null;
        if (stats != null) {
            stats.kinds = null;
            stats.strings = null;
            stats.operands = null;
            stats.values = null;
            stats = null;
        }
        this.names = null;
        this.labels = null;
        this.map = null;
        // Handle release of camera
        switch(kind) {
	        case 2:
	        case 3: {
	            Camera.releaseFrame(this.kindArg);
	            break;
	        }
	    }
    }
    
    /** Resolves the given stat identifier to its actual value. */
    public final int getStat(byte stat) {
    	int statIndex = -1;
    	
    	// The stat id is mapped to its position in the role setup list, which is also its slot in
    	// stats.values. Ids not listed give 0.
    	if ((statIndex = RoleIndex.indexOf(stat)) >= 0) {
    		return stats.values[statIndex];
    	}
    	return 0;
    }
    
    
    /** Determine the correct step size */
    public final int getSpeed() {
        // Stat 10 holds the step size; 0 falls back to 8.
        int step = stats.getValue((byte) 10);
        if (step == 0) {
            step = 8;
        }
        return step;
    }
    
    /**
     * Sets the direction and sprite to the given direction.
     */
    public final void setDirection(byte dir) {
        // -1 keeps the current direction and only replays its facing animation.
        if (dir != -1) {
            direction = dir;
        }
        if (sprite == null) {
            return;
        }
        switch(direction) {
            case 0: {
                sprite.playByType((byte) 1);
                return;
            } case 1: {
            	sprite.playByType((byte) 2);
                return;
            } case 2: {
                sprite.playByType((byte) 3);
                return;
            } case 3: {
                sprite.playByType((byte) 4);
                return;
            }
        }
    }
    
    /**
     * Tries one step in direction 0 to 3 (up, down, left, right). Returns -1 when the role moved
     * or sidestepped, and also when sprite is null. Returns -2 for direction -1; -3, -6, -4 and -5
     * for the top, bottom, left and right map edges; -7 for a solid tile; -8 for the collision
     * layer; -9, -10 or -11 for a role or an animated tile in the way.
     */
    public final int move(byte direction) {
        if (this.sprite == null) {
            return -1;
        }
        final int step = getSpeed();
        if (direction == -1) {
            setDirection(direction);
            return -2;
        }
        // The returned status
        int status = -1;
        // Without a map nothing is checked and the role always moves.
        check: if (this.map != null) {
            this.pendingMove = 0;
            // Sidestep search range. For example, tileHeight 16 with step 8 gives (16 / 8) << 1 =
            // 4 tries. A step larger than tileHeight gives 0, so no sidestep is found.
            this.maxSteps = (this.map.tileHeight / step) << 1;
 
            Rect collidable;
            // Check the map edges and solid tiles first
            if ((collidable = this.sprite.getBounds(this.x, this.y)) != null) {
                // These are copies; collidable itself keeps the bounds at the current position.
                int y = collidable.y,
                	x = collidable.x,
                	width = collidable.width,
                	height = collidable.height;
                
                switch(direction) {
                    case 0: {
                        y -= step;
                        if (y < 0) {
                            status = -3;
                            break check;
                        }
                        // Tests the two corners on the leading edge at the stepped position.
                        if (this.map.isSolidAt(x, y) || this.map.isSolidAt(x + width - 1, y)) {
                            this.pendingMove = findFreeSpot(direction, x, y, width, height, step);
                            status = -7;
                            break check;
                        }
                        break;
                    } case 1: {
                    	y += step;
                        if (y + height > this.map.mapHeight) {
                            status = -6;
                            break check;
                        }
                        if (this.map.isSolidAt(x, y + height - 1) || this.map.isSolidAt(x + width - 1, y + height - 1)) {
                            this.pendingMove = this.findFreeSpot(direction, x, y, width, height, step);
                            status = -7;
                            break check;
                        }
                        break;
                    } case 2: {
                        x -= step;
                        if (x < 0) {
                            status = -4;
                            break check;
                        }
                        if (this.map.isSolidAt(x, y) || this.map.isSolidAt(x, y + height - 1)) {
                        	this.pendingMove = this.findFreeSpot(direction, x, y, width, height, step);
                            status = -7;
                            break check;
                        }
                        break;
                    } case 3: {
                        x += step;
                        if (x + width > this.map.mapWidth) {
                            status = -5;
                            break check;
                        }
                        if (this.map.isSolidAt(x + width - 1, y) || this.map.isSolidAt(x + width - 1, y + height - 1)) {
                        	this.pendingMove = this.findFreeSpot(direction, x, y, width, height, step);
                            status = -7;
                            break check;
                        }
                        break;
                    }
                }
                
                // Advanced collision test
                if (map.intersectsCollision(x + 1, y + 1, width, height)) {
                	this.pendingMove = this.findFreeSpot(direction, x, y, width, height, step);
                    status = -8;
                    break check;
                }
                // Role collision
                int roleIndex;
                // A result other than -1 is the index of the role in the way. Type 1 always
                // blocks. Types 0 and 2 block only with autoTarget; otherwise the animated tile
                // check still runs.
                if ((roleIndex = this.map.findRole(this, step, (byte) direction, true)) != -1) {
                    Role r = LorveDor.Ast2Game.GameCanvas.current.context.roles.get(roleIndex);
                    this.other = r;
                    switch(r.stats.type) {
                        case 0: {
                            if (LorveDor.Ast2Game.GameCanvas.current.context.autoTarget) {
                                status = -9;
                                break check;
                            }
                            break;
                        } case 1: {
                        	this.other = r;
                            status = -10;
                            break check;
                        } case 2: {
                            if (LorveDor.Ast2Game.GameCanvas.current.context.autoTarget) {
                                status = -11;
                                break check;
                            }
                            break;
                        }
                    }
                }
                //Animated tile collision.
                boolean hit = false;
	                // This test uses the unshifted collidable bounds. Only active tiles with a
	                // negative lastFrame are tested, and the first hit wins.
	                if (collidable != null) {
	                    Rect tileRect;
	                    SpriteSheet tiles;
	                    ActionPlayer action;
	                    for (int i = 0, tilesCount = (tiles = this.map.animatedTiles).count; i < tilesCount; i++) {
	                        if (!tiles.active[i] || tiles.lastFrame[i] >= 0) {
	                            continue;
	                        } else {
	                        	action = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(tiles.linkIds[i]);
		                        if ((tileRect = action.getBounds(tiles.xs[i], tiles.ys[i])) != null) {
		                            if (MathUtil.intersectsRect(collidable, tileRect)) {
		                                // The hit index is stored on the map. Kind 1 gives -9,
		                                // kind 2 gives -10, and any other kind lets the move go
		                                // ahead.
		                                this.map.hitIndex =  i;
		                                hit = true;
		                                break;
		                            }
		                        } 
	                        }
	                    }	
	                    if (hit) {
		                    switch(this.map.animatedTiles.kinds[this.map.hitIndex]) {
		                    	case 1: {
		                    		status = -9;
		                    		break;
		                    	} case 2: {
		                    		status = -10;
		                    		break;
		                    	} default: {
		                    		status = -1;
		                    		break;
		                    	}
		                    }	
	                    }
	                }
            }
        }
        /** Now make the move */
        if (status != -1) {
            if (this.pendingMove != 0) {
                switch(this.pendingMove) {
                    case 5:
                    case 7: {
                        this.y -= step;
                        this.sprite.playByType((byte) 5);
                        break;
                    } case 6:
                    case 8: {
                        this.y += step;
                        this.sprite.playByType((byte) 6);
                        break;
                    } case 1:
                    case 3: {
                        this.x -= step;
                        this.sprite.playByType((byte) 7);
                        break;
                    } case 2:
                    case 4: {
                        this.x += step;
                        this.sprite.playByType((byte) 8);
                        break;
                    }
                }
                // Scroll the map after this role
                switch(this.stats.type) {
                    case 2: {
                        this.map.setTargetScroll(this.x + this.map.tileWidth, this.y, step);
                        break;
                    }
                }
        		return -1;
            }
            setDirection(direction);
            return status;
        }
        // direction is stored only here, once the move is free.
        this.direction = direction;
        // Free to move one step
        switch(this.direction) {
            case 0: {
                this.y -= step;
                sprite.playByType((byte) 5);
                break;
            } case 1: {
                this.y += step;
                sprite.playByType((byte) 6);
                break;
            } case 2: {
                this.x -= step;
                sprite.playByType((byte) 7);
                break;
            } case 3: {
                this.x += step;
                sprite.playByType((byte) 8);
                break;
            }
        }
        // Scroll the map after this role
        switch(this.stats.type) {
            case 2: {
                this.map.setTargetScroll(this.x + this.map.tileWidth, this.y, step);
                break;
            }
        }
        return -1;
    }
    
    /** Looks for a sidestep around a blocked move; returns 0 if none is found. */
    private int findFreeSpot(byte direction, int x, int y, int width, int height, int step) {
        int result = 0;
        if (!this.enabled) {
            return result;
        }
        int x_ = x;
        int y_ = y;
        switch(direction) {
            case 0: {
                // Undoes the attempted step so the slide runs along the current row or column.
                y_+= step;
                // Slide west
                for (int i = 0; i < this.maxSteps; i++) {
                    x_ -= step;
                    // A slide stops at the map edge, a solid tile or a blocked spot. A spot whose
                    // way ahead is still solid is passed over, and any clear one sets the code.
                    // The loop keeps going after that, but the code stays set.
                    if (x_ < 0
                            || map.isSolidAt(x_, y_) || map.isSolidAt(x_, y_ + height - 1)
                            || this.isBlocked(x_, y_, width, height)) {
                        break;
                    }
                    // The way ahead is still blocked from here
                    if (this.map.isSolidAt(x_, y) || this.map.isSolidAt(x_ + width - 1, y)) {
                        continue;
                    }
                    result = 1;
                }
                // Else slide east
                if (result == 0) {
                    x_ = x;
                    for (int i = 0; i < this.maxSteps; i++) {
                        x_ += step;
                        if (x_ + width > this.map.mapWidth
                            || this.map.isSolidAt(x_ + width - 1, y_) || this.map.isSolidAt(x_ + width - 1, y_ + height - 1)
                                || this.isBlocked(x_, y_, width, height)) {
                            break;
                        }
                        // The way ahead is still blocked from here
                        if (this.map.isSolidAt(x_, y) || this.map.isSolidAt(x_ + width - 1, y)) {
                            continue;
                        }
                        result = 2;
                    }
                }
                break;
            } case 1: {
                y_-= step;
                // Slide west
                for (int i = 0; i < this.maxSteps; i++) {
                    x_ -= step;
                    if (x_ < 0 || this.map.isSolidAt(x_, y_) || this.map.isSolidAt(x_, y_ + height - 1)
                            || this.isBlocked(x_, y_, width, height)) {
                        break;
                    }
                    // The way ahead is still blocked from here
                    if (this.map.isSolidAt(x_, y + height - 1) || this.map.isSolidAt(x_ + width - 1, y + height - 1)) {
                        continue;
                    }
                    result = 3;
                }
                // Else slide east
                if (result == 0) {
                    x_ = x;
                    for (int i = 0; i < this.maxSteps; i++) {
                        x_ += step;
                        if (x_ + width > this.map.mapWidth
                            || this.map.isSolidAt(x_ + width - 1, y_) || this.map.isSolidAt(x_ + width - 1, y_ + height - 1)
                            || this.isBlocked(x_, y_, width, height)) {
                            break;
                        }
                        // The way ahead is still blocked from here
                        if (this.map.isSolidAt(x_, y + height -1) || this.map.isSolidAt(x_ + width - 1, y + height - 1)) {
                            continue;
                        }
                        result = 4;
                    }
                }
                break;
            } case 2: {
                x_+= step;
                // Slide north
                for (int i = 0; i < this.maxSteps; i++) {
                    y_ -= step;
                    if (y_ < 0 || this.map.isSolidAt(x_, y_) || this.map.isSolidAt(x_ + width - 1, y_)
                            || this.isBlocked(x_, y_, width, height)) {
                        break;
                    }
                    // The way ahead is still blocked from here
                    if (this.map.isSolidAt(x, y_) || this. map.isSolidAt(x, y_ + height - 1)) {
                        continue;
                    }
                    result = 5;
                }
                // Else slide south
                if (result == 0) {
                    y_ = y;
                    for (int i = 0; i < this.maxSteps; i++) {
                        y_ += step;
                        if (y_ + height > this.map.mapHeight || this.map.isSolidAt(x_, y_ + height -1) || map.isSolidAt(x_ + width - 1, y_ + height - 1)
                                || this.isBlocked(x_, y_, width, height)) {
                            break;
                        }
                        // The way ahead is still blocked from here
                        if (this.map.isSolidAt(x, y_) || map.isSolidAt(x, y_ + height - 1)) {
                            continue;
                        }
                        result = 6;
                    }
                }
                break;
            } case 3: {
                x_-= step;
                // Slide north
                for (int i = 0; i < this.maxSteps; i++) {
                    y_ -= step;
                    if (y_ < 0 || this.map.isSolidAt(x_, y_) || this.map.isSolidAt(x_ + width - 1, y_)
                            || this.isBlocked(x_, y_, width, height)) {
                        break;
                    }
                    // The way ahead is still blocked from here
                    if (this.map.isSolidAt(x + width - 1, y_) || map.isSolidAt(x + width - 1, y_ + height - 1)) {
                        continue;
                    }
                    result = 7;
                }
                // Else slide south
                if (result == 0) {
                    y_ = y;
                    for (int i = 0; i < this.maxSteps; i++) {
                        y_ += step;
                        if (y_ + height > this.map.mapHeight || this.map.isSolidAt(x_, y_ + height - 1) || this.map.isSolidAt(x_ + width - 1, y_ + height - 1)
                                || this.isBlocked(x_, y_, width, height)) {
                            break;
                        }
                        // The way ahead is still blocked from here
                        if (map.isSolidAt(x + width - 1, y_) || map.isSolidAt(x + width - 1, y_ + height - 1)) {
                            continue;
                        }
                        result = 8;
                    }
                }
                break;
            } default: {
                break;
            }
        }
        return result;
    }
    
    /**
     * Tests the collision layer at the candidate spot. Roles are checked as well only when the
     * session rules enable autoMove, with this role's whole bounds standing at the candidate spot.
     */
    private boolean isBlocked(int x, int y, int width, int height) {
        boolean collision = this.map.intersectsCollision(x + 1, y + 1, width, height);
        
        if (!collision) {
            if (!LorveDor.Ast2Game.GameCanvas.current.context.autoMove) {
            } else {
                int oldX = this.x, oldY = this.y;
                Rect offset = this.sprite.getBounds(0, 0);
                this.x = x - offset.x;
                this.y = y - offset.y;
                collision = this.map.findRole(this, 0, (byte) -1, false) != -1;
                this.x = oldX;
                this.y = oldY;
            }
        }
        return collision;
    }

    /**
     * Role file layout: a skipped string, a short tileIndex, the stat table, 4 skipped bytes, a
     * short count and that many names, 4 skipped bytes, a short count and that many labels, a byte
     * kind, a short kindArg, then a skipped short and byte. Errors are printed and swallowed,
     * leaving later fields as they were.
     */
    private void loadData(DataInputStream dis) {
        try {
            StreamUtil.readString(dis);
            tileIndex = dis.readShort();
            stats = new ScriptTable(dis);
            // Four bytes that are not used
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            names = new String[dis.readShort()];

            for (int i = 0; i < names.length; i++) {
                names[i] = StreamUtil.readString(dis);
            }
            // Four bytes that are not used
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            labels = new String[dis.readShort()];

            for (int i = 0; i < labels.length; i++) {
                labels[i] = StreamUtil.readString(dis);
            }
            // The first two labels name the pages queued when this role walks into the player's
            // role and when the player's role walks into it.
            bumpPage = labels.length > 0 ? new ScriptEntry(0, null, null, labels[0]).fileName : null;
            bumpedPage = labels.length > 1 ? new ScriptEntry(1, null, null, labels[1]).fileName : null;
            // Kind 2 or 3 holds a camera for kindArg until release.
            kind = dis.readByte();
            kindArg = dis.readShort();
            dis.readShort();
            dis.readByte();
            switch(kind) { 
               case 2:
               case 3: 
                    Camera.loadFrame(kindArg);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
