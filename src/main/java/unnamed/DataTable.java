package unnamed;

/**
 * The goods table (goods.dat): rows of numbers, tables split by an empty line. A key packs table
 * and row as table * 256 + row.
 */
public final class DataTable
{
  private static short[][][] tables = new short[0][][];

  public static final void load(String path)
  {
    String[] lines = DrawUtil.readLines(path);
    // Enough room even if every line were its own table, so no bounds check is needed while
    // scanning.
    short[][][] found = new short[lines.length + 1][][];
    short[][] rows = new short[lines.length][];
    int tableCount = 0;
    int rowCount = 0;
    // Runs one past the last line so the final table is stored even without a trailing empty line.
    for (int i = 0; i <= lines.length; i++)
    {
      if ((i == lines.length) || (lines[i].length() == 0))
      {
        // Repeated or leading empty lines make no empty tables, so table numbers count only
        // non-empty blocks.
        if (rowCount > 0)
        {
          found[tableCount] = new short[rowCount][];
          System.arraycopy(rows, 0, found[tableCount++], 0, rowCount);
        }
        rowCount = 0;
        continue;
      }
      // A line of length L cannot hold more than L numbers, so this buffer is always large enough.
      short[] row = new short[lines[i].length()];
      int n = 0;
      int start = -1;
      // Runs to the length itself so a number that ends the line is still stored.
      for (int c = 0; c <= lines[i].length(); c++)
      {
        // Any character other than a space belongs to a number; a token that is not a short makes
        // parseShort throw.
        boolean digit = (c < lines[i].length()) && (lines[i].charAt(c) != ' ');
        if (digit && (start < 0))
          start = c;
        else if ((!digit) && (start >= 0))
        {
          row[n++] = Short.parseShort(lines[i].substring(start, c));
          start = -1;
        }
      }
      rows[rowCount] = new short[n];
      System.arraycopy(row, 0, rows[rowCount++], 0, n);
    }
    tables = new short[tableCount][][];
    System.arraycopy(found, 0, tables, 0, tableCount);
  }

  public static final void release()
  {
    tables = new short[0][][];
  }

  /** The key of the first row of table whose column holds value, or -1. */
  public static final short lookup(int table, short value, int column)
  {
    // Example: a match in table 1, row 3 gives key 1 * 256 + 3 = 259.
    for (int row = 0; row < tables[table].length; row++)
      if (tables[table][row][column] == value)
        return (short)(table * 256 + row);
    return -1;
  }

  /** The cell of a key's row, or -1 when no row has that key. */
  public static final short read(int key, int column)
  {
    // Key 259 splits into table 259 / 256 = 1 and row 259 % 256 = 3.
    if ((key < 0) || (key / 256 >= tables.length) || (key % 256 >= tables[key / 256].length))
      return -1;
    return tables[key / 256][key % 256][column];
  }
}
