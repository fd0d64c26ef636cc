/*
 * Tests opening and reading chapters through the phone emulation. A chapter is chosen in the list
 * and loaded, and readAll then pages through it with DOWN. The segment text gathered from each
 * page is compared with the tagged lines that lines reads straight from the chapter's .bin
 * resources. choose drives the list, waitForChapter polls chapterReady until the app canvas is
 * back, and open joins the two. The tests also share DictionaryApp's static state, such as
 * binParts, targetBin and listView.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ReadingTest {
	/** The lines of a chapter's files that start with this tag, tag and spaces left out. */
	static Vector lines(int chapter, String tag) throws Exception {
		Vector lines = new Vector();
		// Part 1 is "/bin/<chapter>.bin" and part n is "/bin/<chapter>-<n-1>.bin", so chapter 2 in
		// two parts reads 2.bin and then 2-1.bin.
		for (int part = 1; part <= DictionaryApp.binParts[chapter - 1]; part++) {
			byte[] data = new byte[Phone.app.bufferSize];
			int length = Phone.app.readData(data, ReadingTest.class.getResourceAsStream(
				"/bin/" + chapter + (part == 1 ? "" : "-" + (part - 1)) + ".bin"));
			// ISO-8859-1 maps each byte to one char, which is how readAll decodes the same bytes,
			// so both sides compare equal.
			String[] all = new String(data, 0, length, "ISO-8859-1").split("\n");
			for (int i = 0; i < all.length; i++)
				if (all[i].startsWith(tag))
					lines.addElement(all[i].substring(all[i].indexOf('>') + 1).replace(" ", "").replace("#", ""));
		}
		return lines;
	}

	/** Pages through the open chapter with DOWN, painting each page, and gives the text of each verse's segments of this type. */
	static String[] readAll(final DictionaryApp app, final int type) throws Exception {
		final String[] verses = new String[app.verseCount + 1];
		for (int page = 1; page <= app.lastPage; page++) {
			assertEquals(page, app.page);
			Phone.paint(app);
			Phone.serially(new Runnable() {
				public void run() {
					// A page's segments run from pageStarts[page] up to, but not including,
					// pageStarts[page + 1].
					for (int s = app.pageStarts[app.page]; s < app.pageStarts[app.page + 1]; s++) {
						if (app.segmentTypes[s] != type || app.segmentRanges[s] < 0)
							continue;
						// chapterBytes holds only the loaded part, so the segment's own part must
						// be loaded before its range is read.
						if (app.segmentParts[s] != app.loadedPart)
							app.loader.loadPart(app.segmentParts[s]);
						int verse = app.segmentVerse[s], range = app.segmentRanges[s];
						// The range packs the offset above bit 10 and the length in the low 10
						// bits, so 5130 = 5*1024 + 10 reads 10 bytes from offset 5. A hibyte of 0
						// decodes them as ISO-8859-1, and a verse split over several segments or
						// pages is joined in order.
						verses[verse] = (verses[verse] == null ? "" : verses[verse])
							+ new String(app.chapterBytes, 0, range >> 10, range & 1023).replace(" ", "").replace("#", ""); // bytes as ISO-8859-1
					}
				}
			});
			// After the last page one more DOWN is sent, and the assertion below checks that it
			// left the page unchanged.
			Phone.action(app, Canvas.DOWN);
		}
		assertEquals("DOWN stops at the last page", app.lastPage, app.page);
		return verses;
	}

	/** Chooses the chapter in the list and opens it. */
	static DictionaryApp choose(int chapter) throws Exception {
		DictionaryApp app = Phone.start();
		Phone.home();
		Phone.pointer(app, app.screenWidth - 1, 0);
		// chapterIndex counts from 1, so chapter 2 stops once the second entry is selected.
		while (app.chapterIndex < chapter)
			Phone.action(app, Canvas.DOWN);
		Phone.action(app, Canvas.FIRE);
		return app;
	}

	static DictionaryApp open(int chapter) throws Exception {
		return waitForChapter(choose(chapter));
	}

	static DictionaryApp waitForChapter(DictionaryApp app) throws Exception {
		// Polls at most 500 times, 10 ms apart, which is about five seconds.
		for (int i = 0; i < 500 && !app.chapterReady; i++)
			Thread.sleep(10);
		assertTrue(app.chapterReady);
		assertSame(app, Phone.waitFor(DictionaryApp.class));
		Phone.settle();
		return app;
	}

	@Test
	public void aChapterOpenedFromTheListShowsEveryVerseOnItsPagesBothPartsIncluded() throws Exception {
		DictionaryApp app = open(2);
		assertEquals("2. Al-Baqara (Die Kuh)", app.chapterTitle);
		Vector german = lines(2, "<a");
		String[] read = readAll(app, 2);
		assertEquals(24, german.size());
		for (int verse = 1; verse <= 24; verse++)
			assertEquals("verse " + verse, german.elementAt(verse - 1), read[verse]);
		// Loading part 1 while the last page is shown forces the next paint to switch back to part
		// 2.
		app.loader.loadPart(1);
		Phone.paint(app);
		assertEquals("the last page is painted from part 2", 2, app.loadedPart);
		Phone.action(app, Canvas.UP);
		assertEquals(app.lastPage - 1, app.page);
		// A tap in the top right corner jumps back to page 1.
		Phone.pointer(app, app.screenWidth - 1, 0);
		assertEquals(1, app.page);
		Phone.press(app, "Chapters");
		assertTrue(DictionaryApp.listView);
		assertEquals(2, app.chapterIndex);
		// This title holds a byte above 127, which checks that title bytes decode as ISO-8859-1.
		assertEquals("a title byte above 127 (test data)", "3. Al-Imran (Die S\u00f6hne)", open(3).chapterTitle);
	}

	@Test
	public void viewLaysTheChapterOutGermanOnlyThenArabicOnlyThenBoth() throws Exception {
		DictionaryApp app = open(1);
		Vector arabic = lines(1, "<r");
		// Each View press cycles chapterMode through 1, 2 and 0. Mode 1 has no type 1 (Arabic)
		// segments, mode 2 has only those, and the third press shows both.
		for (int mode = 1; mode <= 3; mode++) {
			Phone.press(app, "View");
			waitForChapter(app);
			assertEquals(mode % 3, app.chapterMode);
			for (int s = 1; s <= app.segmentCount; s++)
				assertTrue(app.segmentTypes[s] == 1 ? mode != 1 : mode != 2);
		}
		String[] read = readAll(app, 1);
		for (int verse = 1; verse <= 7; verse++)
			assertEquals("verse " + verse, arabic.elementAt(verse - 1), read[verse]);
	}

	@Test
	public void aChapterWithNoFileSaysSoAndReturnsToTheList() throws Exception {
		DictionaryApp app = choose(50);
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		assertEquals("Could not load chapter! Installation seems to be corrupt", alert.getString());
		Phone.press(alert, "OK");
		assertSame(app, Phone.waitFor(DictionaryApp.class));
		assertTrue(DictionaryApp.listView);
		assertFalse(app.chapterReady);
	}

	@Test
	public void cancelStopsTheLoadAndReturnsToTheListWithNothingOpen() throws Exception {
		final DictionaryApp app = Phone.start();
		DictionaryApp.targetBin = 2;
		Phone.serially(new Runnable() {
			public void run() {
				app.loadBin();
				app.display.setCurrent(app.loader);
			}
		});
		Phone.press(Phone.waitFor(ChapterLoader.class), "Cancel");
		// The loader is run on the test thread only after Cancel, so the load must still finish
		// with no chapter ready and chapterBytes null.
		app.loader.run();
		assertFalse(app.chapterReady);
		assertSame(app, Phone.waitFor(DictionaryApp.class));
		assertTrue(DictionaryApp.listView);
		assertNull(app.chapterBytes);
	}
}
