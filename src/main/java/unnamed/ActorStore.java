package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import LorveDor.Ast2Game.GameCanvas;

/**
 * Roles keyed by id. The slot index must fall below capacity.
 */
public final class ActorStore
{
  private int capacity;
  private IntHashtable actors = null;
  
  public ActorStore(int capacity) {
    this.capacity = capacity;
    this.actors = new IntHashtable();
  }
  
  /**
   * An existing role is moved to x, y and dir. If it has no sprite, it takes the player of actor
   * cursor when one exists. A slot index outside [0, capacity) gives null.
   */
  public final Role getOrCreateRole(int id, int slotIndex, int x, int y, byte dir, int cursor) {
    if ((slotIndex < 0) || (slotIndex >= this.capacity))
      return null;
    if (this.actors.containsKey(id)) {
      Role p;
      (p = (Role)this.actors.get(id)).x = x;
      p.y = y;
      p.direction = dir;
      if (p.sprite == null)
      {
        ActionPlayer player; if ((player = GameCanvas.current.context.actors.get(cursor)) != null) {
          p.tileId = cursor;
          p.sprite = player;
          p.tileIndex = player.actionId;
        }
      }
      return p;
    }
    
    Role p = new Role(id, slotIndex, x, y, dir, cursor);
    this.actors.put(id, p);
    return p;
  }
  
  /**
   * Gives the role the actor tileId as its sprite (Role.updateSprite). Unknown ids are ignored.
   */
  public final void setRoleActor(int playerId, int tileId) {
    Role p;
    if ((p = (Role)this.actors.get(playerId)) != null)
    {
      p.tileId = tileId;
      p.updateSprite();
    }
  }
  
  /**
   * A direction below -1 plays action abs(direction) - 2 in a loop: -2 plays 0 and -5 plays 3.
   * While stat 10 is 0, the role only turns and does not move.
   */
  public final int moveRole(int id, int direction)
  {
    Role p = (Role)this.actors.get(id);

    // Values below -1 encode an action to play
    if (direction < -1)
    {
      int action = MathUtil.abs(direction) - 2;
      if (p != null && p.sprite != null)
        p.sprite.play(action, true);
      return -1;
    }
    
    int result = -1;
    
    if (p != null)
    {
      if (p.stats.getValue((byte)10) == 0)
      {
        p.setDirection((byte)direction);
        return -1;
      }
      
      switch (result = p.move((byte)direction))
      {
      case -11: 
      case -10: 
      case -9: 
        // Turn the other role to face this one
        switch (p.direction)
        {
        case 0: 
          p.other.setDirection((byte)1);
          break;
        
        case 1: 
          p.other.setDirection((byte)0);
          break;
        
        case 2: 
          p.other.setDirection((byte)3);
          break;
        
        case 3: 
          p.other.setDirection((byte)2);
        }

        // A selection is queued for p's bumpPage when only the other role has type 2. It is queued
        // for the other's bumpedPage when p has type 2.
        if ((p.stats.type != 2) && (p.bumpPage != null) && (p.other.stats.type == 2)) {
          GameCanvas.current.gameScreen.pendingLoad = true;
          GameCanvas.current.gameScreen.pendingPage = p.bumpPage;
        }
        else if ((p.stats.type == 2) && (p.other.bumpedPage != null)) {
          GameCanvas.current.gameScreen.pendingLoad = true;
          GameCanvas.current.gameScreen.pendingPage = p.other.bumpedPage;
        }
        return result;

      case -8: 
      case -7: 
      case -6: 
      case -5: 
      case -4: 
      case -3: 
      case -2: 
      case -1: 
      default: 
        // The first script entry with a fileName that overlaps the sprite queues one selection.
        // matchFound blocks a repeat until a pass finds no overlap, and that pass clears both
        // flags.
        if ((direction != -1) && (p.stats.type == 2))
        {
          Rect rect = p.sprite.getBounds(p.x, p.y);
          
          Enumeration enumeration = p.map.entities.records.elements();

          while (enumeration.hasMoreElements())
          {
            ScriptEntry p2;

            if (((p2 = (ScriptEntry)enumeration.nextElement()).fileName != null) && 
              (MathUtil.intersectsRect(rect, p2.source)))
            {
              if (GameCanvas.current.gameScreen.matchFound) return result;

              if (!GameCanvas.current.gameScreen.matchActive)
              {
                GameCanvas.current.gameScreen.matchFound = true;
                GameCanvas.current.gameScreen.matchActive = true;
                GameCanvas.current.gameScreen.pendingLoad = true;
                GameCanvas.current.gameScreen.pendingPage = p2.fileName;
              }
              return result;
            }
          }
          GameCanvas.current.gameScreen.matchFound = false;
          GameCanvas.current.gameScreen.matchActive = false;
        }
        break;
      }
    }
    return result;
  }
  
  public final boolean remove(int key) { if (this.actors.containsKey(key))
    {
      Role p;
      (p = (Role)this.actors.get(key)).release();
      this.actors.remove(key);
      return true;
    }
    return false; }
  
  public final Role get(int key) { if (this.actors.containsKey(key))
      return (Role)this.actors.get(key);
    return null;
  }
  
  /**
   * Releases every role and drops the table, so the store cannot be used afterwards.
   */
  public final void clear() {
    Enumeration enumeration = this.actors.elements();
    
    while (enumeration.hasMoreElements())
    {
      Role p = (Role)enumeration.nextElement();
      p.release();
    }
    this.actors.clear();
    this.actors = null;
  }
  
  /**
   * The field order must match Role's stream constructor. The balloon block is written only when
   * balloonRepeats is nonzero, a missing tile is written as -1, an overlay as the key it has in the
   * EntityStore (its id), and the stat values are prefixed with their length.
   */
  public final void save(DataOutputStream w) throws IOException {
    w.writeInt(this.actors.size());
    Enumeration enumeration = this.actors.elements();
    while (enumeration.hasMoreElements())
    {
      Role k = (Role)enumeration.nextElement();
      w.writeInt(k.tileId);
      w.writeInt(k.group);
      w.writeInt(k.roleId);
      w.writeInt(k.x);
      w.writeInt(k.y);
      w.writeInt(k.direction);
      w.writeInt(k.tileIndex);
      w.writeInt(k.frameCount);
      w.writeInt(k.frameTime);
      w.writeInt(k.balloonRepeats);
      if ((k.balloonRepeats < 0) || (k.balloonRepeats > 0))
      {
        w.writeInt(k.balloonId);
        w.writeInt(k.balloonAction);
        w.writeInt(k.balloonFrame);
        w.writeLong(k.balloonTime);
      }
      if (k.underlay != null)
        w.writeInt(k.underlay.id);
      else
        w.writeInt(-1);
      if (k.overlay != null)
        w.writeInt(k.overlay.id);
      else
        w.writeInt(-1);
      int len = k.stats.values.length;
      w.writeInt(len);
      for (int i = 0; i < len; i++)
        w.writeInt(k.stats.values[i]);
    }
  }
  
  /**
   * Roles are keyed by group, and a negative group drops the role.
   */
  public final void load(DataInputStream r) throws IOException {
    int count = r.readInt();
    
    for (int i = 0; i < count; i++)
    {
      Role p;
      if ((p = new Role(r)).group >= 0)
        this.actors.put(p.group, p);
    }
  }
  
  /**
   * Modes -6 to -1 are pseudo-properties and every other mode reads a stat. Modes -4 and -5 are
   * map-relative: an x of 120 with offsetX 40 gives 80.
   */
  public final int getProperty(int idx, byte mode) {
    Role p = get(idx);
    switch (mode)
    {
    case -6: 
      return p.direction;
    case -5: 
      return p.y - EffectBank.tileMap.offsetY;
    case -4: 
      return p.x - EffectBank.tileMap.offsetX;
    case -3: 
      return p.y;
    case -2: 
      return p.x;
    case -1: 
      return 0;
    }
    return p.stats.getValue(mode);
  }
  
  /**
   * Modes -5, -4 and -1 are ignored here. A stat mode that RoleIndex does not know is also ignored.
   */
  public final void setProperty(int id, byte mode, int value)
  {
    Role p = get(id);
    switch (mode)
    {
    case -6: 
      p.setDirection((byte)value);
      break;
    case -5: 
      break;
    case -4: 
      break;
    case -3: 
      p.y = value;
      break;
    case -2: 
      p.x = value;
      break;
    case -1: 
      break;
    default: 
      int index;
      if ((index = RoleIndex.indexOf(mode)) >= 0)
        p.stats.values[index] = value;
    }
  }
}
