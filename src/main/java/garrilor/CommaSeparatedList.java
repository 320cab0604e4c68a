package garrilor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
The entries of a comma separated list, the empty ones included
**/
public class CommaSeparatedList implements Iterable<String>
{
  private final List<String> entries;

  public CommaSeparatedList(String list)
  {
    entries = Arrays.asList(list.split(",", -1));
  }

  public Iterator<String> iterator()
  {
    return entries.iterator();
  }
}
