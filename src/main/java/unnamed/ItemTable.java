package unnamed;

/**
 * Creates entries lazily, one per index, and keeps a use count for each.
 */
public final class ItemTable
{
  private StreamUtil[] entries;
  private int[] refCounts;
  private int capacity;
  
  public ItemTable(int capacity)
  {
    this.capacity = capacity;
    this.entries = new StreamUtil[capacity];
    this.refCounts = new int[capacity];
  }
  
  /**
   * The first request for an index creates StreamUtil(index). Every later request returns that
   * same entry. An index outside the table gives null.
   */
  public final StreamUtil getEntry(int index) { if ((index < 0) || (index >= this.capacity)) {
      return null;
    }
    if (this.refCounts[index] > 0)
      return this.entries[index];
    if (this.refCounts[index] == 0)
      this.entries[index] = new StreamUtil(index);
    this.refCounts[index]++;
    return this.entries[index]; }
  
  /**
   * Frees every entry and drops both arrays, so the table cannot be used afterwards.
   */
  public final void release()
  {
    for (int i = 0; i < this.capacity; i++)
      if (this.entries[i] != null)
      {
        StreamUtil entry = this.entries[i];
        Camera.releaseFrame(entry.icon);
        this.refCounts[i] = 0;
        this.entries[i] = null;
      }
    this.entries = null;
    this.refCounts = null;
  }
  
  /**
   * Scans start to end inclusive and stores 1-based ids followed by a 0. Matches at 3 and 5 give
   * {4, 6, 0}. resultIds needs count + 1 free slots from startIndex. Scanning creates an entry for
   * every index it visits; an index past the table matches nothing.
   */
  public final int collectMatches(int type, int start, int end, int startIndex, int[] resultIds)
  {
    int count = 0;
    
    for (int i = start; i <= end; i++)
    {
      StreamUtil entry;
      if ((entry = getEntry(i)) != null && entry.get((byte)13) == type)
      {
        resultIds[(startIndex++)] = (i + 1);
        count++;
      }
    }
    
    // Zero-terminated result list
    resultIds[startIndex] = 0;
    return count;
  }
}
