/*
 * Tests RecordStoreHelper's key-value storage in a MIDP record store, and the DelimitedList
 * parser. Each storage test starts the phone and deletes the store first, so record counts start
 * from zero. records() opens the store, counts its records and closes it again.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreTest {
	static int records() throws Exception {
		RecordStore store = RecordStoreHelper.openStore();
		int count = store.getNumRecords();
		RecordStoreHelper.closeStore(store);
		return count;
	}

	@Test
	public void aSecondSaveOfAKeyReplacesItsValueAndDeleteRemovesIt() throws Exception {
		Phone.start();
		RecordStoreHelper.deleteStore();
		RecordStoreHelper.saveString("bookmark", "2;3");
		RecordStoreHelper.saveString("bookmark", "1;5");
		assertEquals("1;5", RecordStoreHelper.loadString("bookmark", ""));
		// The second save replaced the value rather than adding a record.
		assertEquals(1, records());
		RecordStoreHelper.deleteString("bookmark", "");
		assertNull(RecordStoreHelper.loadString("bookmark", ""));
		assertEquals(0, records());
	}

	@Test
	public void valuesBehindThePreviewRecordAreFoundAndBooleansKeepTheirValue() throws Exception {
		Phone.start();
		RecordStoreHelper.deleteStore();
		RecordStoreHelper.saveString("bookmark", "2;3");
		RecordStore store = RecordStoreHelper.openStore();
		// A raw two-byte record that is not a key-value entry. The bookmark must still be found
		// past it.
		store.addRecord(new byte[] {3, 1}, 0, 2);
		RecordStoreHelper.closeStore(store);
		assertEquals("2;3", RecordStoreHelper.loadString("bookmark", ""));

		RecordStoreHelper.saveBoolean("arabic", true);
		RecordStoreHelper.saveBoolean("arabic", false);
		assertFalse(RecordStoreHelper.loadBoolean("arabic", true));
		// Three records: bookmark, the raw record and arabic. Saving false keeps a record rather
		// than deleting it.
		assertEquals(3, records());
		RecordStoreHelper.saveBoolean("arabic", true);
		assertTrue(RecordStoreHelper.loadBoolean("arabic", false));
		RecordStoreHelper.deleteBoolean("arabic", true);
		assertFalse(RecordStoreHelper.loadBoolean("arabic", true));
		// After the delete, arabic reads as false even with a default of true, and the count drops
		// back to 2.
		assertEquals(2, records());
	}

	@Test
	public void delimitedListSplitsAtTheDelimiterAndABadNumberIsZero() {
		// Items are trimmed, so " x " gives "x", and a non-numeric item reads as 0.
		DelimitedList list = new DelimitedList("2; x ;15", ';');
		assertEquals(3, list.size());
		assertEquals("x", list.getString(1));
		assertEquals(2, list.getInt(0));
		assertEquals(15L, list.getLong(2));
		assertEquals(0, list.getInt(1));
		assertEquals(0L, list.getLong(1));
		// An empty string still yields one item.
		assertEquals(1, new DelimitedList("", ';').size());
	}
}
