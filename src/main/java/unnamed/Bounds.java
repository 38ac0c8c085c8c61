package unnamed;

/**
 * Edges of a rectangle. The constructor leaves all four at 0.
 */
public final class Bounds
{
  int left;
  int top;
  int right;
  int bottom;
  
  public Bounds(WrappedText vector)
  {
  }
}
