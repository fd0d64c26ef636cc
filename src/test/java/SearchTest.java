/*
 * Tests searching through the search form. The verses found are read from app.results, where each
 * entry packs chapter << 16 | verse, and are collected batch after batch through the "Next N
 * results" command. finished waits for both the searching flag to clear and every thread to leave
 * SearchCanvas.run, and only then are the results read. The tests cover any-word, all-words and
 * phrase matching, the current-chapter scope, a refused short query and stepping back a batch.
 * They also cover chapters split over two parts, and opening a result's verse in the reader.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Iterator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SearchTest {
	/** Fills the search form shown from this screen and presses OK. */
	static void fillForm(Canvas from, String query, int script, int match, int chapters) throws Exception {
		Phone.press(from, "Search");
		Form form = (Form) Phone.waitFor(Form.class);
		((TextField) form.get(0)).setString(query);
		((ChoiceGroup) form.get(1)).setSelectedIndex(script, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(match, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(chapters, true);
		Phone.press(form, "OK");
	}

	/** Waits until the search thread has ended. */
	static SearchCanvas finished(SearchCanvas results) throws Exception {
		// Waits at most 1000 times 10 ms for both conditions.
		for (int i = 0; i < 1000 && (results.searching || searchRunning()); i++)
			Thread.sleep(10);
		assertFalse(results.searching);
		return results;
	}

	static boolean searchRunning() {
		// Scans the stacks of all live threads for a frame of SearchCanvas.run.
		Iterator stacks = Thread.getAllStackTraces().values().iterator();
		while (stacks.hasNext()) {
			StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
			for (int i = 0; i < stack.length; i++)
				if (stack[i].getClassName().equals("SearchCanvas") && stack[i].getMethodName().equals("run"))
					return true;
		}
		return false;
	}

	/** Every result of the search shown, batch after batch with "Next", as "chapter:verse ...". */
	static String allResults(DictionaryApp app) throws Exception {
		SearchCanvas results = finished((SearchCanvas) Phone.waitFor(SearchCanvas.class));
		String found = "";
		for (;;) {
			assertTrue(DictionaryApp.resultCount <= DictionaryApp.maxResults);
			for (int i = 0; i < DictionaryApp.resultCount; i++)
				found += " " + (app.results[i] >> 16) + ":" + (app.results[i] & 0xffff);
			String next = "Next " + DictionaryApp.maxResults + " results";
			// With no Next command this is the last batch.
			if (Phone.command(results, next) == null)
				return found.trim();
			Phone.press(results, next);
			finished(results);
		}
	}

	static String search(String query, int match) throws Exception {
		DictionaryApp app = Phone.start();
		Phone.home();
		fillForm(app, query, 0, match, 0);
		return allResults(app);
	}

	@Test
	public void aSearchListsEachMatchingVerseOnceOverItsBatchesAndBothParts() throws Exception {
		assertEquals("1:1 1:2 1:4 1:7 2:2 2:3 2:7 2:8 2:16 2:17 2:23 112:2 112:3 112:4 113:1 113:2 113:4 113:5 114:1 114:2 114:6",
			search("Erde Himmel", SearchCanvas.MODE_ANY_WORD));
		// The 21 results came in batches of 10, 10 and 1. Stepping back shows the second batch,
		// whose first entry is the 11th result, 2:23.
		Phone.press(Phone.app.searchScreen, "Last 10 results");
		finished(Phone.app.searchScreen);
		assertEquals("the batch before again", 2 << 16 | 23, Phone.app.results[0]);
		assertEquals(10, DictionaryApp.resultCount);
		// Restored in finally so that later tests see chapter 1 as a single part again.
		DictionaryApp.binParts[0] = 2; // chapter 1 in two parts, the second missing, right before chapter 2's two
		try {
			assertEquals("1:2 2:1 2:7 2:12 2:14 2:17 112:4", search("Mond", SearchCanvas.MODE_ANY_WORD));
		} finally {
			DictionaryApp.binParts[0] = 1;
		}
	}

	@Test
	public void allWordsAndPhraseFindFewer() throws Exception {
		assertEquals("1:3 1:4 2:3 2:4 2:5 2:18 2:24 114:5", search("den Weg", SearchCanvas.MODE_ALL_WORDS));
		assertEquals("1:4 2:3 2:5 2:18 2:24", search("den Weg", SearchCanvas.MODE_PHRASE));
	}

	@Test
	public void theCurrentChapterIsSearchedInBothPartsAndAShortQueryIsRefused() throws Exception {
		DictionaryApp app = ReadingTest.open(2);
		fillForm(app, "Erde Himmel", 0, SearchCanvas.MODE_ANY_WORD, 1);
		assertEquals("2:2 2:3 2:7 2:8 2:16 2:17 2:23", allResults(app));
		Phone.press(app.searchScreen, "Cancel");
		assertTrue(DictionaryApp.listView);
		// A query of " ab " is refused with an alert, and OK returns to the form.
		fillForm(app, " ab ", 0, SearchCanvas.MODE_ANY_WORD, 0);
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		assertEquals("Invalid search", alert.getTitle());
		Phone.press(alert, "OK");
		Phone.waitFor(Form.class);
	}

	/** The preview text of a verse, as the result list's paint takes it. */
	static String preview(final SearchCanvas results, final int chapter, final int verse) throws Exception {
		// loadVerseText is private, so it is reached by reflection and invoked through
		// Phone.serially, as paint would invoke it.
		final Method method = SearchCanvas.class.getDeclaredMethod("loadVerseText", int.class, int.class);
		method.setAccessible(true);
		final String[] text = new String[1];
		Phone.serially(new Runnable() {
			public void run() {
				try {
					text[0] = (String) method.invoke(results, chapter, verse);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return text[0];
	}

	@Test
	public void viewVerseOpensItsPageMarkedAndResultsPreviewAndCloseSearchWork() throws Exception {
		DictionaryApp app = Phone.start();
		Phone.home();
		fillForm(app, "Erde Himmel", 0, SearchCanvas.MODE_ANY_WORD, 0);
		SearchCanvas results = finished((SearchCanvas) Phone.waitFor(SearchCanvas.class));
		// Nine DOWN presses select the tenth result, 2:17.
		for (int i = 1; i < 10; i++)
			Phone.action(results, Canvas.DOWN);
		Phone.press(results, "Preview ON");
		assertTrue(preview(results, 2, 17).startsWith("Der Mond waechst"));
		// Verse 2:2 lies in part 1, so the preview must reload that part after 2:17 loaded part 2.
		assertTrue("part 1 again after part 2", preview(results, 2, 2).startsWith("Der Regen kommt"));
		Phone.paint(results);
		Phone.key(results, Canvas.KEY_STAR);
		ReadingTest.waitForChapter(app);
		assertEquals(2, app.chapterIndex);
		assertEquals(17, app.selectedVerse);
		// The first segment of verse 17 lies on the page now shown.
		assertEquals(17, app.segmentVerse[app.verseStarts[17] + 1]);
		assertTrue(app.pageStarts[app.page] <= app.verseStarts[17] + 1 && app.verseStarts[17] + 1 < app.pageStarts[app.page + 1]);
		Phone.paint(app);

		Phone.press(app, "Results");
		results = (SearchCanvas) Phone.waitFor(SearchCanvas.class);
		assertTrue("the preview setting is kept", results.previewOn);
		Phone.press(results, "Preview OFF");
		// The results list and its order survive opening a verse and returning.
		assertEquals(2 << 16 | 17, app.results[9]);
		Phone.press(results, "View verse");
		ReadingTest.waitForChapter(app);
		Phone.press(app, "Close search");
		// Close search clears the selected verse and removes the Results command.
		assertEquals(0, app.selectedVerse);
		assertNull(Phone.command(app, "Results"));
	}
}
