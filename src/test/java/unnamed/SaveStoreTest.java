/*
 * Checks SaveStore slots: an unwritten slot reads as the single byte -1, a read length of 2
 * returns the first two bytes and 0 the whole record, and open with true empties the slots.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SaveStoreTest
{
  @Test
  public void slotsStartEmptyAndFreshOpenEmptiesThem() throws Exception
  {
    Host.device();
    SaveStore store = new SaveStore("testslots");
    store.open((byte)2, false);
    assertArrayEquals(new byte[] { -1 }, store.read(1, (short)1));
    store.write(new byte[] { 4, 5, 6 }, 1);
    assertArrayEquals(new byte[] { 4, 5 }, store.read(1, (short)2));
    assertArrayEquals(new byte[] { 4, 5, 6 }, store.read(1, (short)0));
    store.open((byte)2, true);
    assertArrayEquals(new byte[] { -1 }, store.read(1, (short)0));
  }
}
