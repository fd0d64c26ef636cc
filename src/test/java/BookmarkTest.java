/*
 * Tests setting, using and deleting the bookmark, and checks that it survives a fresh
 * DictionaryApp and that deleting it leaves the search preview setting in place.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BookmarkTest {
	/** What a new start of the program reads: whether a bookmark is saved, and the preview setting. */
	static boolean[] afterRestart() throws Exception {
		final boolean[] read = new boolean[2];
		Phone.serially(new Runnable() {
			public void run() {
				// A second DictionaryApp is built on the event thread, so its constructor reads
				// showBookmarks from the stored record as a real start would.
				DictionaryApp restarted = new DictionaryApp(MIDletBridge.getCurrentMIDlet());
				read[0] = restarted.showBookmarks;
				read[1] = new SearchCanvas(restarted, "abc".getBytes(), -1, 10, true).previewOn;
			}
		});
		return read;
	}

	static DictionaryApp setOnPage(int chapter, int page) throws Exception {
		DictionaryApp app = ReadingTest.open(chapter);
		while (app.page < page)
			Phone.action(app, Canvas.DOWN);
		Phone.press(app, "Set bookmark");
		// The record holds the chapter and the first verse of the page shown, separated by ';'.
		assertEquals(chapter + ";" + app.firstVerse(), RecordStoreHelper.loadString("bookmark", ""));
		assertNull(Phone.command(app, "Set bookmark"));
		return app;
	}

	static void goTo(int chapter, int page) throws Exception {
		// Another chapter is opened first, so going to the bookmark must load the chapter again.
		// showNotify then turns to the page that holds the saved verse.
		DictionaryApp app = ReadingTest.open(chapter == 1 ? 2 : 1);
		Phone.press(app, "Go to bookmark");
		ReadingTest.waitForChapter(app);
		assertEquals(chapter, app.chapterIndex);
		assertEquals(page, app.page);
	}

	@Test
	public void aBookmarkIsSetGoneToAndDeletedBesideThePreviewSetting() throws Exception {
		DictionaryApp app = setOnPage(2, 3);
		SearchTest.fillForm(app, "Erde", 0, SearchCanvas.MODE_ANY_WORD, 0);
		SearchTest.finished((SearchCanvas) Phone.waitFor(SearchCanvas.class));
		Phone.press(app.searchScreen, "Preview ON");
		assertTrue("the bookmark is kept beside the preview record", afterRestart()[0]);
		goTo(2, 3);

		Phone.press(app, "Delete bookmark");
		assertNull(RecordStoreHelper.loadString("bookmark", ""));
		assertNotNull(Phone.command(app, "Set bookmark"));
		assertFalse("no bookmark after a restart", afterRestart()[0]);
		assertTrue("the preview setting is kept", afterRestart()[1]);

		setOnPage(1, 2);
		goTo(1, 2);
	}
}
