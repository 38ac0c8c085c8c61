package unnamed;

/**
 * A link of a text box: the line and column where it sits, its index among the box's links and
 * its colour. The constructor leaves all four at 0.
 */
public final class Bounds
{
  int line;
  int column;
  int index;
  int value;
  
  public Bounds(WrappedText text)
  {
  }
}
