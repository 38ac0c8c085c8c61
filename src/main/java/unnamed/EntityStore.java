package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Action players keyed by action id. The slot index must fall below capacity.
 */
public final class EntityStore
{
  public IntHashtable items;
  public boolean hasOffset;
  private int capacity;
  
  public EntityStore(int capacity)
  {
    this.hasOffset = false;
    this.capacity = capacity;
    this.items = new IntHashtable();
  }
  
  /**
   * A slot index outside [0, capacity) gives null. For an existing entry with no parts, a new
   * ActionPlayer takes its place.
   */
  public final ActionPlayer getOrCreate(int actionId, int slotIndex) { if ((slotIndex < 0) || (slotIndex >= this.capacity)) {
      return null;
    }
    if (this.items.containsKey(actionId))
    {
      ActionPlayer player;
      if (((player = (ActionPlayer)this.items.get(actionId)) == null) || (player.parts == null)) {
        player = new ActionPlayer(slotIndex, actionId);
        this.items.put(actionId, player);
      }
      return player;
    }
    
    ActionPlayer actionPlayer = new ActionPlayer(slotIndex, actionId);
    this.items.put(actionId, actionPlayer);
    return actionPlayer; }
  
  public final boolean remove(int key)
  {
    if (this.items.containsKey(key))
    {
      ActionPlayer player;
      (player = (ActionPlayer)this.items.get(key)).release();
      this.items.remove(key);
      return true;
    }
    return false;
  }
  
  public final ActionPlayer get(int key) {
    if (this.items.containsKey(key))
      return (ActionPlayer)this.items.get(key);
    return null;
  }
  
  /**
   * Writes the count, then for each entry its actionId, id, currentAction, looping and layer.
   */
  public final void save(DataOutputStream w) throws IOException {
    w.writeInt(this.items.size());
    Enumeration enumeration = this.items.elements();
    while (enumeration.hasMoreElements())
    {
      ActionPlayer k = (ActionPlayer)enumeration.nextElement();
      w.writeInt(k.actionId);
      w.writeInt(k.id);
      w.writeInt(k.currentAction);
      w.writeBoolean(k.looping);
      w.writeByte(k.layer);
    }
  }
  
  /**
   * Reads the count, then one record per entry. Each entry is played with its saved action and
   * looping flag before its layer is set.
   */
  public final void load(DataInputStream r) throws IOException
  {
    int count = r.readInt();
    
    for (int i = 0; i < count; i++)
    {
      int slotIndex = r.readInt();
      int actionId = r.readInt();
      int action = r.readInt();
      boolean looping = r.readBoolean();
      byte layer = r.readByte();
      
      ActionPlayer actionPlayer = getOrCreate(actionId, slotIndex);
      actionPlayer.play(action, looping);
      actionPlayer.layer = layer;
    }
  }
}
