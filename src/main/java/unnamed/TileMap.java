/*
 * Loads one map from the resource stream "/maps/<id>" and serves it for drawing, scrolling and
 * collision queries. The map holds a grid of packed tile ints, three sprite layers, collision
 * boxes, script entries and a sheet of animated tiles. Tiles go into an off-screen ring buffer one
 * tile larger than the screen. setTargetScroll picks a target tile and pixel offset, and each
 * render call moves the view a step toward it, redrawing only the tile row or column that enters
 * the buffer. The constructor reads the map; setView must run before render, because it fills the
 * buffer and builds the three draw lists that render walks. dispose releases the banks, pages and
 * actors it registered.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

  /**
   * Only cleared by dispose.
   */
  private Role[] objects;
  private String mapPath;
  /**
   * Map size in pixels. It is compared with the screen size and divided by the tile size to get
   * the grid.
   */
  public int mapWidth;
  public int mapHeight;
  public int mapId;
  // each tile: bank in the top byte, frame in the next byte, solidity in the low byte
  private int[] tiles;
  /**
   * render paints layerBack, then draw list 0, then layerFront, then list 2, then layerMid, then
   * list 1. That makes layerMid and list 1 the topmost.
   */
  public SpriteSet layerBack;
  public SpriteSet layerMid;
  public SpriteSet layerFront;
  /**
   * Boxes in map pixels, tested one by one in intersectsCollision.
   */
  private RectList collisionBoxes;
  public SceneStore entities;
  /**
   * Whole tiles only: columns is mapWidth / tileWidth, so a partial tile at the right edge is
   * dropped. rows works the same way.
   */
  private int columns;
  private int rows;
  /**
   * Map pixel shown at the screen's top-left corner, before the letterbox shift.
   */
  public int offsetX;
  public int offsetY;
  /**
   * Map tile column and row that belong at the buffer's ring origin (scrollX, scrollY).
   */
  public int tileStartX;
  public int tileStartY;
  /**
   * Screen size rounded up to whole tiles. Only set in the constructor.
   */
  private int bufferOriginX;
  private int bufferOriginY;
  /**
   * One tile wider and taller than the rounded screen, so a view part way between tiles is still
   * covered.
   */
  public int bufferWidth;
  public int bufferHeight;
  public int tileWidth;
  public int tileHeight;
  private int bufferCols;
  private int bufferRows;
  public Image bufferImage;
  public Graphics bufferGraphics;
  /**
   * Ring origin inside bufferImage, in buffer pixels, moved one tile at a time by render.
   */
  private int scrollX;
  private int scrollY;
  /**
   * Pixels moved per render call while a scroll is running. It is copied from stepSize whenever a
   * scroll starts.
   */
  public int scrollStep;
  private boolean locked;
  private int spare;
  public IntHashtable spriteList;
  public IntHashtable actorList;
  /**
   * Three draw lists, indexed by layer 0, 1 and 2. drawLayers fills them and drawLayer walks them
   * from the node after the head.
   */
  private PriorityList[] animators;
  public SpriteSheet animatedTiles;
  private boolean animating;
  public int focusIndex;
  /**
   * Index of the animated tile that Role.move last hit.
   */
  public int hitIndex;
  /**
   * Horizontal scroll state: 0 idle, 1 one tile left, 2 one tile right, 3 slide left back to a
   * tile boundary, 4 slide right to the map's right edge.
   */
  public int state;
  /**
   * stepCount is tileWidth / scrollStep, the render calls in a one-tile step, and stepIndex counts
   * them. vStepCount and vStepIndex do the same vertically.
   */
  private int stepCount;
  private int stepIndex;
  /**
   * Vertical counterpart of state, with 1 up, 2 down, 3 slide up to a tile boundary and 4 slide
   * down to the bottom edge.
   */
  public int scrollState;
  private int vStepCount;
  private int vStepIndex;
  /**
   * Target tile column and row for tileStartX/Y, set by setTargetScroll.
   */
  public int targetX;
  public int targetY;
  /**
   * Target pixel offset. It differs from the target tile times the tile size only when the view
   * must sit flush with the right or bottom edge.
   */
  public int targetPixelX;
  public int targetPixelY;
  public int stepSize;
  /**
   * Half the spare screen space when the map is narrower or shorter than the screen, so the map is
   * centred. It is 0 otherwise.
   */
  private int letterboxX;
  private int letterboxY;
  public int phase;
  /**
   * While true, setTargetScroll ignores calls and render starts no new scroll.
   */
  public boolean frozen;
  /**
   * Reused rectangles, allocated on the first drawLayers call.
   */
  private Rect viewRect;
  private Rect scratchRect;
  private Rect hitRect;

    public TileMap(int mapId)
    {
        scrollStep = 8;
        locked = false;
        spare = 0;
        animating = true;
        focusIndex = -1;
        state = 0;
        stepCount = 0;
        stepIndex = 0;
        scrollState = 0;
        vStepCount = 0;
        vStepIndex = 0;
        targetX = 0;
        targetY = 0;
        targetPixelX = 0;
        targetPixelY = 0;
        stepSize = 8;
        letterboxX = 0;
        letterboxY = 0;
        phase = 0;
        frozen = false;
        viewRect = null;
        scratchRect = null;
        hitRect = null;
        // The map id is appended to the path in decimal, so map 5 reads "/maps/5".
        mapPath = new StringBuffer("/maps/").append(mapId).toString();
        this.mapId = mapId;
        // Clears the targets and ring origin before readMap, because readMap can return early on a
        // read error.
        resetScrollState();
        DataInputStream stream = StreamUtil.open(mapPath);
        readMap(stream);
        StreamUtil.close(stream);
        initLists();
        // Screen size is rounded up to whole tiles. With a 176x208 screen and 16x16 tiles that is
        // 11 columns and 13 rows. A 170-pixel width also gives 11, because the remainder adds one.
        int rowCount = PhoneConfig.screenHeight / tileHeight;
        if(PhoneConfig.screenHeight % tileHeight != 0)
            rowCount++;
        int colCount = PhoneConfig.screenWidth / tileWidth;
        if(PhoneConfig.screenWidth % tileWidth != 0)
            colCount++;
        bufferOriginX = colCount * tileWidth;
        bufferOriginY = rowCount * tileHeight;
        // Continuing that example, the buffer is 192x224 pixels, that is 12 columns by 14 rows.
        bufferWidth = bufferOriginX + tileWidth;
        bufferHeight = bufferOriginY + tileHeight;
        bufferCols = bufferWidth / tileWidth;
        bufferRows = bufferHeight / tileHeight;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Releases one bank reference per tile entry, taken from the top byte. This matches the
     * per-entry acquire loop in setView.
     */
    public final void unloadTileBanks() {
        for(int i = 0; i < tiles.length; i++)
            EffectBank.release((tiles[i] & 0xff000000) >>> 24);

    }

    /**
     * Takes the column first, then the row, as its callers pass them. Rebuilds the whole buffer
     * with the ring origin reset to 0.
     */
    public final void setView(int startX, int startY)
    {
        // Clears to black, so cells whose tiles are not drawn stay black.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // Acquires the bank of every tile entry, one call per cell, before any tile of the new
        // view is drawn.
        int i = 0;
        do
        {
            if(i >= tiles.length)
                break;
            int j = tiles[i];
            EffectBank.acquire((j & 0xff000000) >>> 24);
            i++;
        } while(true);
        tileStartX = startX;
        tileStartY = startY;
        offsetX = tileStartX * tileWidth;
        offsetY = tileStartY * tileHeight;
        // A map no wider or taller than the screen never scrolls on that axis. It stays at offset
        // 0 and the letterbox centres it.
        if(mapWidth <= PhoneConfig.screenWidth)
        {
            offsetX = 0;
            scrollX = 0;
            tileStartX = 0;
        }
        if(mapHeight <= PhoneConfig.screenHeight)
        {
            offsetY = 0;
            scrollY = 0;
            tileStartY = 0;
        }
        // When the pending target is the bottom-edge offset, the view jumps straight there instead
        // of sliding, and scrollStep is set to the current stepSize.
        if(targetPixelY != offsetY && targetPixelY == mapHeight - PhoneConfig.screenHeight)
        {
            offsetY = mapHeight - PhoneConfig.screenHeight;
            scrollStep = stepSize;
        }
        // Buffer row j gets map row tileStartY + j, starting at buffer pixel 0.
        scrollX = 0;
        scrollY = 0;
        for(int j = 0; j < bufferRows; j++)
            drawTileRow(scrollX, scrollY + j * tileHeight, tileStartY + j, tileStartX, bufferCols);

        // Builds the draw lists now, so the first render has something to draw.
        drawLayers(animators);
    }

    /**
     * Every step is null-guarded except the animated-tile block, so calling dispose a second time
     * does little.
     */
    public final void dispose()
    {
        if(tiles != null)
            unloadTileBanks();
        if(animators != null)
        {
            for(int i = 0; i < animators.length; i++)
                animators[i].clear();

            animators = null;
        }
        tiles = null;
        if(layerBack != null)
            layerBack.dispose();
        layerBack = null;
        if(layerMid != null)
            layerMid.dispose();
        layerMid = null;
        if(layerFront != null)
            layerFront.dispose();
        layerFront = null;
        if(collisionBoxes != null)
        {
            collisionBoxes.rects = null;
        }
        collisionBoxes = null;
        if(entities != null)
        {
            // Each script entry has its page removed from the current game screen before the entry
            // is cleared.
            Enumeration keys = entities.records.elements();
            while(keys.hasMoreElements())
            {
                ScriptEntry entry = (ScriptEntry)keys.nextElement();
                LorveDor.Ast2Game.GameCanvas.current.gameScreen.removePage(entry.fileName);
                entry.clear();
            }

            entities.records.clear();
            entities.records = null;
        }
        entities = null;
        bufferImage = null;
        bufferGraphics = null;
        if(spriteList != null)
            spriteList.clear();
        spriteList = null;
        objects = null;
        // Unlinks every animated tile from the interpreter context. Tiles with a negative
        // lastFrame own only an actor. Others also own a role, and their active flag then records
        // whether actorList still holds their link id. This needs actorList, which dispose leaves
        // in place.
        if(animatedTiles != null)
        {
            LorveDor.Ast2Game.ScriptInterpreter interpreter = LorveDor.Ast2Game.GameCanvas.current.gameScreen;
            int count = animatedTiles.count;
            for(int i = 0; i < count; i++)
                if(animatedTiles.lastFrame[i] < 0)
                {
                    animatedTiles.active[i] = interpreter.context.actors.remove(animatedTiles.linkIds[i]);
                } else
                {
                    interpreter.context.roles.remove(animatedTiles.links[i]);
                    interpreter.context.actors.remove(animatedTiles.linkIds[i]);
                    animatedTiles.active[i] = actorList.containsKey(animatedTiles.linkIds[i]);
                }
        }
        // A separate pass, run after the unlinking above because that loop still reads links and
        // linkIds. Only then are the sheet's arrays dropped.
        if(animatedTiles != null)
        {
            SpriteSheet sheet = animatedTiles;
            for(int i = 0; i < sheet.count; i++)
                if(sheet.scriptPressed[i] != null)
                    LorveDor.Ast2Game.GameCanvas.current.gameScreen.removePage(sheet.scriptPressed[i]);

            sheet.reserved = null;
            sheet.xs = null;
            sheet.ys = null;
            sheet.modes = null;
            sheet.layers = null;
            sheet.rects = null;
            sheet.paths = null;
            sheet.lastFrame = null;
            sheet.links = null;
            sheet.linkIds = null;
            sheet.scriptNormal = null;
            sheet.scriptPressed = null;
            sheet.scriptHover = null;
            sheet.scriptIdle = null;
        }
        animatedTiles = null;
    }

    /**
     * Draws countX tiles of map row tileY, starting at column tileX, into the buffer row at drawY.
     */
    private void drawTileRow(int drawX, int drawY, int tileY, int tileX, int countX)
    {
        // Rows past the map are skipped whole, and columns past the right edge are cut off. From
        // column 18 of a 20-column map, only 2 tiles are drawn.
        if(tileY >= rows)
            return;
        if(countX + tileX > columns)
            countX = columns - tileX;
        int idx = tileY * columns + tileX;
        for(int i = 0; i < countX; i++)
        {
            // The x position wraps to 0 at the buffer's right edge. A row drawn from the ring
            // origin therefore fills the slots after the origin and then the ones before it.
            if(drawX >= bufferWidth)
                drawX = 0;
            // The bank comes from the top byte and the frame from the next byte. The low byte
            // plays no part in drawing.
            if(idx >= 0 && idx < tiles.length)
            {
                int j = tiles[idx];
                int k = (j & 0xff000000) >>> 24;
                if(k >= 0)
                {
                    int k1 = (j & 0xff0000) >>> 16;
                    EffectBank.drawTile(bufferGraphics, k, k1, drawX, drawY, tileWidth, tileHeight, 0);
                }
            }
            idx++;
            drawX += tileWidth;
        }

    }

    /**
     * The vertical twin of drawTileRow. It walks one map column downwards, jumping columns entries
     * per tile and wrapping drawY to 0 at the buffer's bottom.
     */
    private void drawTileColumn(int drawX, int drawY, int tileX, int tileY, int countY)
    {
        if(tileX >= columns)
            return;
        if(countY + tileY > rows)
            countY = rows - tileY;
        int idx = tileY * columns + tileX;
        for(int i = 0; i < countY; i++)
        {
            if(drawY >= bufferHeight)
                drawY = 0;
            if(idx >= 0 && idx < tiles.length)
            {
                int j = tiles[idx];
                int k = (j & 0xff000000) >>> 24;
                if(k >= 0)
                {
                    int k1 = (j & 0xff0000) >>> 16;
                    EffectBank.drawTile(bufferGraphics, k, k1, drawX, drawY, tileWidth, tileHeight, 0);
                }
            }
            idx += columns;
            drawY += tileHeight;
        }

    }

    /**
     * Converts a map pixel to a row-major tile index. With 16x16 tiles and 20 columns, pixel (40,
     * 35) is row 2, column 2, index 42.
     */
    public final boolean isSolidAt(int x, int y)
    {
        int row = y / tileHeight;
        int col = x / tileWidth;
        int idx = row * columns + col;
        // An index past the grid's end counts as solid, so points below the last row block
        // movement.
        if(idx >= tiles.length)
            return true;
        int tile = tiles[idx];
        // Any non-zero low byte marks the tile solid.
        if((tile & 0xff) > 0)
            return true;
        return false;
    }

    /**
     * Linear scan over all boxes. It returns at the first overlap.
     */
    public final boolean intersectsCollision(int examX, int examY, int examW, int examH)
    {
        int count = collisionBoxes.count;
        for(int i = 0; i < count; i++)
            if(MathUtil.intersects(examX, examY, examW, examH, collisionBoxes.rects[i].x, collisionBoxes.rects[i].y, collisionBoxes.rects[i].width, collisionBoxes.rects[i].height))
                return true;

        return false;
    }

    /**
     * Returns the group of the first role whose bounds meet a probe next to the mover, or -1 if
     * none does. Sprite-list roles are checked before actors, and only an actor hit can change
     * focusIndex.
     */
    public final int findRole(Role mover, int gap, byte dir, boolean affectMapTarget)
    {
        int count = spriteList.size();
        Rect myRect = mover.sprite.getBounds(mover.x, mover.y);
        // Directions 0 to 3 turn the bounds into a 1-pixel strip gap pixels above, below, left of
        // or right of the mover. For y 40, height 16 and gap 2, the up strip is at y 38 and the
        // down strip at y 58. Any other dir tests the full bounds.
        switch(dir)
        {
            case 0:
                myRect.y -= gap;
                myRect.height = 1;
                break;

            case 1:
                myRect.y += gap + myRect.height;
                myRect.height = 1;
                break;

            case 2:
                myRect.x -= gap;
                myRect.width = 1;
                break;

            case 3:
                myRect.x += gap + myRect.width;
                myRect.width = 1;
                break;

            default:
                break;
        }
        // Indexes spriteList with the keys 0 through size - 1.
        for(int i = 0; i < count; i++)
        {
            Role other;
            Rect otherRect;
            if((other = (Role)spriteList.get(i)) != mover && other.sprite != null && (otherRect = other.sprite.getBounds(other.x, other.y)) != null && MathUtil.intersectsRect(myRect, otherRect))
            {
                return other.group;
            }
        }

        // The loop condition skips the mover, actors without a sprite or bounds, and actors that
        // miss the probe. It leaves the loop on the first hit.
        Enumeration actors = actorList.elements();
        Role other;
        Rect collideRect;
        do
        {
            if(!actors.hasMoreElements())
                return -1;
        } while((other = (Role)actors.nextElement()) == mover || other.sprite == null || (collideRect = other.sprite.getBounds(other.x, other.y)) == null || !MathUtil.intersectsRect(myRect, collideRect));
        int group = other.group;
        // For an actor hit the focus follows the actor. For type 2 it stays on the mover
        // instead.
        if(affectMapTarget)
        {
            switch(other.stats.type)
            {
                case 2:
                    focusIndex = mover.group;
                    break;

                default:
                    focusIndex = other.group;
                    break;
            }
        }
        return group;
    }

    /**
     * Gives the role a back-reference to this map before storing it under key in actorList. A null
     * role is ignored.
     */
    public final void addObject(int key, Role object)
    {
        if(object == null)
        {
            return;
        } else
        {
            object.map = this;
            actorList.put(key, object);
            return;
        }
    }

    // sorts the visible layer sprites, animated tiles and actors into the three draw lists
    private void drawLayers(PriorityList drawLists[])
    {
        // All three lists are emptied first, so each call rebuilds them from scratch.
        drawLists[0].count = 0;
        drawLists[0].clear();
        drawLists[2].count = 0;
        drawLists[2].clear();
        drawLists[1].count = 0;
        drawLists[1].clear();
        // The view rectangle is the screen-sized window at the current offset, without the
        // letterbox shift.
        if(viewRect == null)
            viewRect = new Rect(offsetX, offsetY, PhoneConfig.screenWidth, PhoneConfig.screenHeight);
        else
        {
            viewRect.x = offsetX;
            viewRect.y = offsetY;
            viewRect.width = PhoneConfig.screenWidth;
            viewRect.height = PhoneConfig.screenHeight;
        }
        if(scratchRect == null)
            scratchRect = new Rect();
        if(hitRect == null)
            hitRect = new Rect();
        // Visible layerFront sprites always go into list 2, keyed by their bottom edge.
        for(int i = 0; i < layerFront.count; i++)
        {
            layerFront.fillBounds(i, scratchRect);
            if(MathUtil.intersectsRect(viewRect, scratchRect))
            {
                layerFront.fillBounds(i, hitRect);
                drawLists[2].insert(i, (byte)0, hitRect.y + hitRect.height);
            }
        }

        // Only animated tiles with a negative lastFrame are listed. They are tested against a
        // buffer-sized area rather than the screen, go into the list their mode names, and are
        // keyed by their bottom edge.
        int base = animatedTiles.count;
        for(int i = 0; i < base; i++)
            if(animatedTiles.lastFrame[i] < 0 && MathUtil.intersects(offsetX, offsetY, bufferWidth, bufferHeight, animatedTiles.xs[i] + animatedTiles.rects[i].x, animatedTiles.ys[i] + animatedTiles.rects[i].y, animatedTiles.rects[i].width, animatedTiles.rects[i].height))
                drawLists[animatedTiles.modes[i]].insert(i, (byte)2, animatedTiles.ys[i] + animatedTiles.rects[i].y + animatedTiles.rects[i].height);

        // Actors are keyed by role.y and stored by role.group. drawLayer later looks that value up
        // in actorList.
        for(Enumeration roles = actorList.elements(); roles.hasMoreElements();)
        {
            Role role;
            if((role = (Role)roles.nextElement()).sprite == null)
                continue;
            // Loads an actor's frames lazily, the first time it is drawn.
            if(role.sprite.frames == null)
            {
                role.sprite.load();
                role.updateSprite();
            }
            ActionPlayer sprite = role.sprite;
            short partIndex = sprite.frames[sprite.currentAction].xs[sprite.frameIndex];
            SpriteSet part = sprite.parts[partIndex].sprite;
            scratchRect.x = part.bounds.x;
            scratchRect.y = part.bounds.y;
            scratchRect.width = part.bounds.width;
            scratchRect.height = part.bounds.height;
            // The test uses the bounds of the part that the current action and frame show. A
            // negative x lists the actor whatever its bounds.
            if(role.x < 0 || MathUtil.intersects(viewRect.x, viewRect.y, viewRect.width, viewRect.height, role.x + scratchRect.x, role.y + scratchRect.y, scratchRect.width, scratchRect.height))
            {
                // Layer -1 is drawn in list 2.
                byte where = role.sprite.layer;
                if(where == -1)
                    where = 2;
                drawLists[where].insert(role.group, (byte)3, role.y);
            }
        }

    }

    /**
     * Draws one draw list in order. scrollX and scrollY are the map pixel that lands on screen
     * pixel 0, so each item is drawn at its map position minus them.
     */
    private void drawLayer(byte layer, Graphics g, int scrollX, int scrollY)
    {
        Role role = null;
        // Node types are 0 for a layerFront frame, 1 for a spriteList role, 2 for an animated tile
        // and 3 for an actorList role.
        for(PriorityList node = animators[layer].next; node != null; node = node.next)
            switch(node.type)
            {
                case 0:
                    layerFront.paintFrame(node.position, g, scrollX, scrollY);
                    break;

                case 1:
                case 3:
                    switch(node.type)
                    {
                        case 1:
                            role = (Role)spriteList.get(node.position);
                            break;

                        case 3:
                            role = (Role)actorList.get(node.position);
                            break;

                        default:
                            break;
                    }
                    if(role != null)
                    {
                        // This continue still advances node, because the outer for loop holds the
                        // update.
                        if(role.sprite == null)
                            continue;
                        // underlay is drawn under the role's sprite and overlay over it.
                        if(role.underlay != null)
                            role.underlay.draw(g, role.x - scrollX, role.y - scrollY);
                        role.sprite.draw(g, role.x - scrollX, role.y - scrollY);
                        if(role.overlay != null)
                            role.overlay.draw(g, role.x - scrollX, role.y - scrollY);
                        // A negative balloonRepeats repeats the balloon forever. A positive one
                        // counts down once per completed cycle and stops at 0.
                        if(role.balloonRepeats < 0 || role.balloonRepeats > 0)
                        {
                            Rect anchor = role.sprite.partBounds(0);
                            // The balloon player's action, frame and timing are loaded from the
                            // role and saved back afterwards, so each role keeps its own progress.
                            role.balloon.currentAction = role.balloonAction;
                            role.balloon.setFrame(role.balloonFrame);
                            role.balloon.frameStartTime = role.balloonTime;
                            // The balloon is centred over part 0 and raised by its height.
                            role.balloon.drawNoAdvance(g, role.x - scrollX + (anchor.x + (anchor.width >> 1)), role.y - scrollY - anchor.height);
                            if(role.balloon.advance())
                            {
                                if(role.balloonRepeats > 0)
                                    role.balloonRepeats--;
                                role.balloon.setFrame(0);
                            }
                            role.balloonFrame = role.balloon.frameIndex;
                            role.balloonTime = role.balloon.frameStartTime;
                        }
                    }
                    break;

                // An animated tile is drawn through the actor its link id names, and only while it
                // is active with a negative lastFrame.
                case 2:
                    SpriteSheet set = animatedTiles;
                    int index = node.position;
                    ActionPlayer par1;
                    if(set.active[index] && set.lastFrame[index] < 0 && (par1 = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(set.linkIds[index])) != null)
                        par1.draw(g, set.xs[index] - scrollX, set.ys[index] - scrollY);
                    break;

                default:
                    break;
            }

    }

    /**
     * Each call advances any running scroll by one step, may start a new one, and composes the
     * frame. Then it moves animated tiles and rebuilds the draw lists. Those lists are drawn by
     * the next call, so drawing lags one render behind movement.
     */
    public final void render(Graphics g)
    {
        TileMap mapA = this;
        boolean skipFocus = false;
        switch(mapA.state)
        {
            // Slides left until offsetX reaches mapWidth minus the rounded screen width, a tile
            // boundary when mapWidth is whole tiles. With a 320-pixel map, 16-pixel tiles and a
            // 170-pixel screen, case 4 stops at 150 and this case returns to 144.
            case 3:
                mapA.offsetX -= mapA.scrollStep;
                if(mapA.offsetX <= mapA.mapWidth - mapA.bufferCols * mapA.tileWidth + mapA.tileWidth)
                {
                    mapA.offsetX = mapA.mapWidth - mapA.bufferCols * mapA.tileWidth + mapA.tileWidth;
                    mapA.state = 0;
                }
                break;

            case 4:
                mapA.offsetX += mapA.scrollStep;
                if(mapA.offsetX >= mapA.mapWidth - PhoneConfig.screenWidth)
                {
                    mapA.offsetX = mapA.mapWidth - PhoneConfig.screenWidth;
                    mapA.state = 0;
                }
                break;

            // A rightward step ends without moving once the right screen edge, less one tile,
            // reaches the map's edge.
            case 2:
                if(mapA.offsetX + PhoneConfig.screenWidth - mapA.tileWidth >= mapA.mapWidth)
                {
                    mapA.state = 0;
                    break;
                }
                // On the step's first call, the column tileStartX + bufferCols - 1 is drawn into
                // the buffer slot just before scrollX, wrapping to the last slot when scrollX is
                // 0.
                if(mapA.stepIndex == 0)
                {
                    if(mapA.scrollX - mapA.tileWidth < 0)
                        mapA.drawTileColumn(mapA.bufferWidth - mapA.tileWidth, mapA.scrollY, mapA.tileStartX + mapA.bufferCols - 1, mapA.tileStartY, mapA.bufferRows);
                    else
                        mapA.drawTileColumn(mapA.scrollX - mapA.tileWidth, mapA.scrollY, mapA.tileStartX + mapA.bufferCols - 1, mapA.tileStartY, mapA.bufferRows);
                }
                mapA.offsetX += mapA.scrollStep;
                mapA.stepIndex++;
                // After stepCount calls the offset has moved exactly one tile. For example, with
                // 16-pixel tiles and a step of 4 that takes four calls. The ring origin and
                // tileStartX then advance together.
                if(mapA.stepIndex == mapA.stepCount)
                {
                    mapA.scrollX += mapA.tileWidth;
                    if(mapA.scrollX > mapA.bufferWidth)
                        mapA.scrollX = mapA.tileWidth;
                    mapA.state = 0;
                    mapA.tileStartX++;
                } else
                {
                    skipFocus = true;
                }
                break;

            // A leftward step first moves the ring origin back one slot and decrements tileStartX.
            // It then draws the entering column there, before the offset starts to move.
            case 1:
                if(mapA.offsetX == 0)
                {
                    mapA.state = 0;
                    break;
                }
                if(mapA.stepIndex == 0)
                {
                    mapA.scrollX -= mapA.tileWidth;
                    if(mapA.scrollX < 0)
                        mapA.scrollX = mapA.bufferWidth - mapA.tileWidth;
                    mapA.tileStartX--;
                    mapA.drawTileColumn(mapA.scrollX, mapA.scrollY, mapA.tileStartX, mapA.tileStartY, mapA.bufferRows);
                }
                mapA.offsetX -= mapA.scrollStep;
                mapA.stepIndex++;
                // The step ends on its tile, also when it began at an edge-pinned offset between
                // tiles.
                if(mapA.offsetX <= mapA.tileStartX * mapA.tileWidth)
                {
                    mapA.offsetX = mapA.tileStartX * mapA.tileWidth;
                    mapA.state = 0;
                } else
                    skipFocus = true;
                break;

            default:
                break;
        }
        // The vertical switch repeats the horizontal one with rows, heights and vStep counters. A
        // diagonal move runs both in the same call.
        switch(mapA.scrollState)
        {
            case 3:
                mapA.offsetY -= mapA.scrollStep;
                if(mapA.offsetY <= mapA.mapHeight - mapA.bufferRows * mapA.tileHeight + mapA.tileHeight)
                {
                    mapA.offsetY = mapA.mapHeight - mapA.bufferRows * mapA.tileHeight + mapA.tileHeight;
                    mapA.scrollState = 0;
                }
                break;

            case 4:
                mapA.offsetY += mapA.scrollStep;
                if(mapA.offsetY >= mapA.mapHeight - PhoneConfig.screenHeight)
                {
                    mapA.offsetY = mapA.mapHeight - PhoneConfig.screenHeight;
                    mapA.scrollState = 0;
                }
                break;

            // Unlike case 2 horizontally, the stop test here uses the full screen height.
            case 2:
                if(mapA.offsetY + PhoneConfig.screenHeight >= mapA.mapHeight)
                {
                    mapA.scrollState = 0;
                    break;
                }
                if(mapA.vStepIndex == 0)
                {
                    if(mapA.scrollY - mapA.tileHeight < 0)
                        mapA.drawTileRow(mapA.scrollX, mapA.bufferHeight - mapA.tileHeight, mapA.tileStartY + mapA.bufferRows - 1, mapA.tileStartX, mapA.bufferCols);
                    else
                        mapA.drawTileRow(mapA.scrollX, mapA.scrollY - mapA.tileHeight, mapA.tileStartY + mapA.bufferRows - 1, mapA.tileStartX, mapA.bufferCols);
                }
                mapA.offsetY += mapA.scrollStep;
                mapA.vStepIndex++;
                if(mapA.vStepIndex == mapA.vStepCount)
                {
                    mapA.scrollY += mapA.tileHeight;
                    if(mapA.scrollY > mapA.bufferHeight)
                        mapA.scrollY = mapA.tileHeight;
                    mapA.scrollState = 0;
                    mapA.tileStartY++;
                } else
                {
                    skipFocus = true;
                }
                break;

            case 1:
                if(mapA.offsetY == 0)
                {
                    mapA.scrollState = 0;
                    break;
                }
                if(mapA.vStepIndex == 0)
                {
                    mapA.scrollY -= mapA.tileHeight;
                    if(mapA.scrollY < 0)
                        mapA.scrollY = mapA.bufferHeight - mapA.tileHeight;
                    mapA.tileStartY--;
                    mapA.drawTileRow(mapA.scrollX, mapA.scrollY, mapA.tileStartY, mapA.tileStartX, mapA.bufferCols);
                }
                mapA.offsetY -= mapA.scrollStep;
                mapA.vStepIndex++;
                if(mapA.offsetY <= mapA.tileStartY * mapA.tileHeight)
                {
                    mapA.offsetY = mapA.tileStartY * mapA.tileHeight;
                    mapA.scrollState = 0;
                } else
                    skipFocus = true;
                break;

            default:
                break;
        }
        // once idle, start scrolling toward the focus target
        if(!skipFocus && !mapA.frozen && mapA.state == 0 && mapA.scrollState == 0)
            if(mapA.tileStartX == mapA.targetX && mapA.tileStartY == mapA.targetY)
            {
                if(mapA.targetPixelY != mapA.offsetY && mapA.targetPixelY == mapA.mapHeight - PhoneConfig.screenHeight)
                {
                    mapA.scrollState = 4;
                    mapA.scrollStep = mapA.stepSize;
                } else
                if(mapA.targetPixelY != mapA.offsetY && mapA.offsetY == mapA.mapHeight - PhoneConfig.screenHeight && mapA.mapHeight - PhoneConfig.screenHeight >= 0)
                {
                    mapA.scrollState = 3;
                    mapA.scrollStep = mapA.stepSize;
                }
                if(mapA.targetPixelX != mapA.offsetX && mapA.targetPixelX == mapA.mapWidth - PhoneConfig.screenWidth)
                {
                    mapA.state = 4;
                    mapA.scrollStep = mapA.stepSize;
                } else
                if(mapA.targetPixelX != mapA.offsetX && mapA.offsetX == mapA.mapWidth - PhoneConfig.screenWidth && mapA.mapWidth - PhoneConfig.screenWidth >= 0)
                {
                    mapA.state = 3;
                    mapA.scrollStep = mapA.stepSize;
                }
            } else
            {
                // Both step counts come from the same scrollStep. setTargetScroll guarantees it
                // divides tileWidth, but nothing here checks tileHeight.
                mapA.scrollStep = mapA.stepSize;
                mapA.stepCount = mapA.tileWidth / mapA.scrollStep;
                mapA.vStepCount = mapA.tileHeight / mapA.scrollStep;
                mapA.stepIndex = 0;
                mapA.vStepIndex = 0;
                // Each axis moves one tile per scroll. Later renders keep stepping until the start
                // tile equals the target.
                if(mapA.tileStartX > mapA.targetX)
                {
                    mapA.state = 1;
                    skipFocus = true;
                } else
                if(mapA.tileStartX < mapA.targetX)
                {
                    mapA.state = 2;
                    skipFocus = true;
                }
                if(mapA.tileStartY > mapA.targetY)
                {
                    mapA.scrollState = 1;
                    skipFocus = true;
                } else
                if(mapA.tileStartY < mapA.targetY)
                {
                    mapA.scrollState = 2;
                    skipFocus = true;
                }
            }
        int firstTileX = mapA.offsetX;
        int firstTileY = mapA.offsetY;
        // Screen position of the ring origin's tile. It is zero or negative while the view sits
        // between tiles.
        int imageX = mapA.tileStartX * mapA.tileWidth - firstTileX;
        int imageY = mapA.tileStartY * mapA.tileHeight - firstTileY;
        TileMap mapB = mapA;
        // A letterboxed axis has offset 0, so the buffer starts at the letterbox margin.
        if(mapB.letterboxX > 0)
            imageX = mapB.letterboxX - firstTileX;
        if(mapB.letterboxY > 0)
            imageY = mapB.letterboxY - firstTileY;
        EffectBank.fillRect(g, 0, 0, PhoneConfig.screenWidth, PhoneConfig.screenHeight, 0, true);
        g.setClip(0, 0, PhoneConfig.screenWidth, PhoneConfig.screenHeight);
        // the buffer wraps around, so it is drawn in four pieces
        g.drawImage(mapB.bufferImage, imageX - mapB.scrollX, imageY - mapB.scrollY, 0);
        // Width of the buffer to the right of the ring origin. The second copy is drawn exactly
        // one buffer width after the first, so the slots before the origin appear after the slots
        // from it onward.
        int wrapX = mapB.bufferWidth - mapB.scrollX;
        int wrapY = mapB.bufferHeight - mapB.scrollY;
        g.drawImage(mapB.bufferImage, imageX + wrapX, imageY - mapB.scrollY, 0);
        g.drawImage(mapB.bufferImage, imageX - mapB.scrollX, imageY + wrapY, 0);
        g.drawImage(mapB.bufferImage, imageX + wrapX, imageY + wrapY, 0);
        // Layer sprites receive the camera position less the letterbox, so map point x shows at
        // screen x - offsetX + letterboxX.
        mapB.layerBack.paintClipped(g, firstTileX - mapB.letterboxX, firstTileY - mapB.letterboxY, mapB.bufferWidth, mapB.bufferHeight);
        mapB.drawLayer((byte)0, g, firstTileX - mapB.letterboxX, firstTileY - mapB.letterboxY);
        mapB.layerFront.paintClipped(g, firstTileX - mapB.letterboxX, firstTileY - mapB.letterboxY, mapB.bufferWidth, mapB.bufferHeight);
        mapB.drawLayer((byte)2, g, firstTileX - mapB.letterboxX, firstTileY - mapB.letterboxY);
        mapB.layerMid.paintClipped(g, firstTileX - mapB.letterboxX, firstTileY - mapB.letterboxY, mapB.bufferWidth, mapB.bufferHeight);
        mapB.drawLayer((byte)1, g, firstTileX - mapB.letterboxX, firstTileY - mapB.letterboxY);
        // Black bars cover both margins after all layers, so sprites outside a small map are
        // hidden.
        if(mapB.letterboxX > 0)
        {
            EffectBank.fillRect(g, 0, 0, mapB.letterboxX, mapB.bufferImage.getHeight(), 0, true);
            EffectBank.fillRect(g, PhoneConfig.screenWidth - mapB.letterboxX, 0, mapB.letterboxX, mapB.bufferImage.getHeight(), 0, true);
        }
        if(mapB.letterboxY > 0)
        {
            EffectBank.fillRect(g, 0, 0, mapB.bufferImage.getWidth(), mapB.letterboxY, 0, true);
            EffectBank.fillRect(g, 0, PhoneConfig.screenHeight - mapB.letterboxY, mapB.bufferImage.getWidth(), mapB.letterboxY, 0, true);
        }
        // Only tiles with a negative lastFrame that are active and have a path longer than one
        // point move. Each is either waiting at its current waypoint or moving toward the next.
        if(mapB.animating && mapA.animatedTiles.count != 0)
        {
            SpriteSheet sheet = mapB.animatedTiles;
            for(int tileIdx = 0; tileIdx < sheet.count; tileIdx++)
            {
                // Each moving tile follows its path. x and y give a waypoint, direction the
                // direction of travel from it and duration the wait there.
                if(sheet.lastFrame[tileIdx] < 0 && sheet.active[tileIdx] && sheet.paths[tileIdx].length != 1)
                {
                    Footprint seq[] = sheet.paths[tileIdx];
                    // pathIndex holds the current waypoint index. forward holds the direction of
                    // travel along the list, true for forward.
                    Footprint cur = seq[sheet.pathIndex[tileIdx]];
                    if(sheet.waiting[tileIdx])
                    {
                        sheet.timers[tileIdx]++;
                        // Waiting at a waypoint: duration 2 means 16 render calls, since the counter
                        // is shifted right by 3.
                        if(sheet.timers[tileIdx] >> 3 >= cur.duration)
                        {
                            sheet.timers[tileIdx] = 0;
                            if(sheet.forward[tileIdx])
                            {
                                // At the last waypoint, a path whose first point lies inside the
                                // 16x16 box at the last point is treated as a loop and restarts at
                                // index 0. Any other path reverses.
                                if(sheet.pathIndex[tileIdx] >= seq.length - 1)
                                    if(MathUtil.intersects(seq[0].x, seq[0].y, 1, 1, seq[seq.length - 1].x, seq[seq.length - 1].y, 16, 16))
                                    {
                                        sheet.pathIndex[tileIdx] = 0;
                                        sheet.forward[tileIdx] = true;
                                    } else
                                    {
                                        sheet.forward[tileIdx] = false;
                                    }
                            } else
                            if(sheet.pathIndex[tileIdx] == 0)
                                sheet.forward[tileIdx] = true;
                            // Clearing waiting starts the move to the next waypoint on the next
                            // render. Going backward, reaching index 0 turns travel forward again.
                            sheet.waiting[tileIdx] = false;
                        }
                    } else
                    {
                        // xs and ys hold the tile's position, as drawLayer draws it. Each move is
                        // 4 pixels per render.
                        int nextIndex = sheet.forward[tileIdx] ? sheet.pathIndex[tileIdx] + 1 : sheet.pathIndex[tileIdx] - 1;
                        // Going forward, the tile moves in the current waypoint's direction. Going
                        // backward, it moves opposite to the next waypoint's direction, retracing
                        // that leg. On arrival both coordinates snap to the waypoint and waiting
                        // starts.
                        Footprint nxt = seq[nextIndex];
                        if(sheet.forward[tileIdx])
                        {
                            switch(cur.direction)
                            {
                                case 0:
                                    sheet.ys[tileIdx] -= 4;
                                    if(sheet.ys[tileIdx] <= nxt.y)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                case 1:
                                    sheet.ys[tileIdx] += 4;
                                    if(sheet.ys[tileIdx] >= nxt.y)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                case 2:
                                    sheet.xs[tileIdx] -= 4;
                                    if(sheet.xs[tileIdx] <= nxt.x)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                case 3:
                                    sheet.xs[tileIdx] += 4;
                                    if(sheet.xs[tileIdx] >= nxt.x)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } else
                        {
                            switch(nxt.direction)
                            {
                                case 0:
                                    sheet.ys[tileIdx] += 4;
                                    if(sheet.ys[tileIdx] >= nxt.y)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                case 1:
                                    sheet.ys[tileIdx] -= 4;
                                    if(sheet.ys[tileIdx] <= nxt.y)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                case 2:
                                    sheet.xs[tileIdx] += 4;
                                    if(sheet.xs[tileIdx] >= nxt.x)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                case 3:
                                    sheet.xs[tileIdx] -= 4;
                                    if(sheet.xs[tileIdx] <= nxt.x)
                                    {
                                        sheet.ys[tileIdx] = nxt.y;
                                        sheet.xs[tileIdx] = nxt.x;
                                        sheet.pathIndex[tileIdx] = nextIndex;
                                        sheet.waiting[tileIdx] = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    // The linked actor supplies the tile's bounds for the contact test below.
                    ActionPlayer actor = LorveDor.Ast2Game.GameCanvas.current.context.actors.get(sheet.linkIds[tileIdx]);
                    // A kind-1 tile is deactivated when its bounds touch any sprite-list role of
                    // its map. It then stops moving and is no longer drawn.
                    if(sheet.kinds[tileIdx] == 1 && sheet.owner != null)
                    {
                        TileMap host = sheet.owner;
                        Rect myBounds = actor.getBounds(sheet.xs[tileIdx], sheet.ys[tileIdx]);
                        int numSprites = host.spriteList.size();
                        boolean hit = false;
                        for(int si = 0; si < numSprites; si++)
                        {
                            Role r;
                            if(!MathUtil.intersectsRect(myBounds, (r = (Role)host.spriteList.get(si)).sprite.getBounds(r.x, r.y)))
                                continue;
                            hit = true;
                            break;
                        }

                        if(hit)
                            sheet.active[tileIdx] = false;
                    }
                }
            }

        }
        // The lists are rebuilt from positions after this call's movement.
        drawLayers(mapB.animators);
    }

    /**
     * Reads the sections in a fixed order. Any exception ends reading silently, so fields after
     * the failing section keep their previous values.
     */
    private void readMap(DataInputStream stream)
    {
        try {
          // Four leading bytes are discarded unread.
          stream.readByte();
          stream.readByte();
          stream.readByte();
          stream.readByte();
          StreamUtil.skipHeader(stream);
          mapWidth = stream.readShort();
          mapHeight = stream.readShort();
          // For example, a 128-pixel-wide map on a 176-pixel screen gets (176 - 128) >> 1 = 24
          // pixels of margin on each side.
          if(mapWidth <= PhoneConfig.screenWidth) {
            letterboxX = PhoneConfig.screenWidth - mapWidth >> 1;
          } else {
            letterboxX = 0;
          }
          if(mapHeight <= PhoneConfig.screenHeight) {
            letterboxY = PhoneConfig.screenHeight - mapHeight >> 1;
          } else {
            letterboxY = 0;
          }
          tileWidth = stream.readShort();
          tileHeight = stream.readShort();
          // The tile array has exactly rows × columns ints, stored row by row.
          rows = mapHeight / tileHeight;
          columns = mapWidth / tileWidth;
          int tileCount = rows * columns;
          tiles = new int[tileCount];
          for(int i1 = 0; i1 < tileCount; i1++) {
            tiles[i1] = stream.readInt();
          }
          // After the tile grid come the three sprite layers, collision boxes, script entries and
          // animated tiles, in that order. The animated sheet gets this map as its owner for the
          // contact test in render.
          layerBack = new SpriteSet(stream);
          layerMid = new SpriteSet(stream);
          layerFront = new SpriteSet(stream);
          collisionBoxes = new RectList(stream);
          entities = new SceneStore(stream);
          animatedTiles = new SpriteSheet(stream, mapId);
          animatedTiles.owner = this;
        } catch(Exception exception) {
          return;
        }
    }

    private void initLists()
    {
        spriteList = new IntHashtable();
        actorList = new IntHashtable();
        // One list per draw layer, 0 to 2, matching the layer values drawLayers inserts into.
        animators = new PriorityList[3];
        for(int i = 0; i < animators.length; i++)
            animators[i] = new PriorityList();

    }

    /**
     * Stops any scroll in progress and zeroes the targets and ring origin. Buffer contents and
     * offsets are left untouched.
     */
    public final void resetScrollState()
    {
        state = 0;
        stepCount = 0;
        stepIndex = 0;
        scrollState = 0;
        vStepCount = 0;
        vStepIndex = 0;
        targetX = 0;
        targetY = 0;
        targetPixelX = 0;
        targetPixelY = 0;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Centres the view on map pixel (x, y), speed being the pixels per render call. A negative
     * speed keeps the current stepSize. Axes where the map fits on screen keep their old targets.
     */
    public final void setTargetScroll(int x, int y, int speed)
    {
        if(frozen)
            return;
        if(speed < 0)
        {
            speed = stepSize;
        } else
        {
            // Speed is capped at one tile, then lowered to the nearest divisor of tileWidth. With
            // 16-pixel tiles, 6 becomes 4 and 20 becomes 16.
            if(speed > tileWidth)
                speed = tileWidth;
            // step must divide the tile width evenly
            if(tileWidth % speed != 0)
            {
                do
                {
                    if(tileWidth % --speed == 0)
                        break;
                } while(true);
            }
            stepSize = speed;
            speed = stepSize;
        }
        if(mapWidth > PhoneConfig.screenWidth)
        {
            // The target column puts x near the buffer's middle. With a 192-pixel buffer, 16-pixel
            // tiles and x = 200: (200 - 88) / 16 = 7, so targetPixelX is 112.
            targetX = (x - (bufferWidth - tileWidth >> 1)) / tileWidth;
            targetPixelX = x;
            targetPixelX -= PhoneConfig.screenWidth >> 1;
            // If centring would show past the right edge, the pixel target is the edge offset
            // instead. For x = 300 on a 320-pixel map with a 176-pixel screen, that is 144, and
            // targetX is capped at 20 - 12 + 1 = 9, which also gives 144.
            if(targetPixelX + PhoneConfig.screenWidth > mapWidth)
                targetPixelX = mapWidth - PhoneConfig.screenWidth;
            else
                targetPixelX = targetX * tileWidth;
            if(targetPixelX < 0)
                targetPixelX = 0;
            // Negative positions clamp to tile 0 and pixel 0.
            if(targetX < 0)
                targetX = 0;
            if(targetX + bufferCols > columns)
                targetX = columns - bufferCols + 1;
        }
        // The vertical target is computed the same way from y, the heights and the row counts.
        if(mapHeight > PhoneConfig.screenHeight)
        {
            targetY = (y - (bufferHeight - tileHeight >> 1)) / tileHeight;
            targetPixelY = y;
            targetPixelY -= PhoneConfig.screenHeight >> 1;
            if(targetPixelY + PhoneConfig.screenHeight > mapHeight)
                targetPixelY = mapHeight - PhoneConfig.screenHeight;
            else
                targetPixelY = targetY * tileHeight;
            if(targetPixelY < 0)
                targetPixelY = 0;
            if(targetY < 0)
                targetY = 0;
            if(targetY + bufferRows > rows)
                targetY = rows - bufferRows + 1;
        }
    }
}
