package unnamed;

import javax.microedition.rms.RecordStore;

/** Save slots in one record store; slot n is record n + 1, and an empty slot is the byte -1. */
public final class SaveStore
{
  private final String name;
  private RecordStore store;

  public SaveStore(String name)
  {
    this.name = name;
  }

  /** Opens the store with count slots; fresh empties every slot. */
  public final void open(byte count, boolean fresh)
  {
    try
    {
      store = RecordStore.openRecordStore(name, true);
      byte[] empty = { -1 };
      // Records are numbered from 1, so adding records until there are count of them creates slots
      // 0 to count - 1; records already there keep their bytes unless fresh is set.
      while (store.getNumRecords() < count)
        store.addRecord(empty, 0, 1);
      if (fresh)
        for (int i = 0; i < count; i++)
          store.setRecord(i + 1, empty, 0, 1);
    }
    catch (Exception e)
    {
      // Errors are only printed; if opening failed, store stays unset and every later read falls
      // back to the empty byte.
      System.out.println(new StringBuffer().append("openStore:").append(e.toString()).toString());
    }
  }

  /** The slot's first length bytes; the whole record when length is 0 or more than it holds. */
  public final byte[] read(int slot, short length)
  {
    try
    {
      byte[] record = store.getRecord(slot + 1);
      // A length of 0 or less means the whole record.
      if ((length <= 0) || (length >= record.length))
        return record;
      byte[] head = new byte[length];
      System.arraycopy(record, 0, head, 0, length);
      return head;
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("readStore:").append(e.toString()).toString());
    }
    // Any failure reads as an empty slot, the single byte -1.
    return new byte[] { -1 };
  }

  public final void write(byte[] data, int slot)
  {
    try
    {
      store.setRecord(slot + 1, data, 0, data.length);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("writeStore:").append(e.toString()).toString());
    }
  }
}
