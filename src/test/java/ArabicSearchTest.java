/*
 * Tests the Arabic search on the running program. Each keyboard helper sends the search form with
 * script choice 1, which startSearch answers with a SearchCanvas2. Letters are then typed with
 * game keys, key codes and pointer taps, and the typed bytes, the glyph forms, the result list and
 * the opened verse are all checked. mapChar and drawGlyphs are also checked directly against
 * worked byte sequences.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArabicSearchTest {
	static SearchCanvas2 keyboard(int match) throws Exception {
		DictionaryApp app = Phone.start();
		Phone.home();
		SearchTest.fillForm(app, "", 1, match, 0);
		SearchCanvas2 keyboard = (SearchCanvas2) Phone.waitFor(SearchCanvas2.class);
		Phone.settle();
		return keyboard;
	}

	static void keys(SearchCanvas2 canvas, int action, int times) throws Exception {
		for (int i = 0; i < times; i++)
			Phone.action(canvas, action);
	}

	/** A pointer press on key k: rows of 12, then the bottom row's three keys under columns 4 to 6. */
	static void tap(SearchCanvas2 keyboard, int k) throws Exception {
		// Keys are 12 pixels wide and 18 high, and the +7 aims inside a key. Tap 28 is column 4,
		// row 2: originX + 55 and y 68 + 7 + 36 = 111. Taps 36 to 38 land on columns 4 to 6 of row
		// 3.
		int originX = (Phone.app.screenWidth - 144 >> 1) - 2, originY = 68;
		Phone.pointer(keyboard, originX + 7 + (k < 36 ? k % 12 : k - 32) * 12, originY + 7 + k / 12 * 18);
	}

	static String typed() {
		String text = "";
		// Reads at most 17 bytes and stops at the first 0, printing each byte unsigned so the
		// letter codes 160 + letter read as numbers.
		for (int i = 0; i < 17 && Phone.app.searchText[i] != 0; i++)
			text += " " + (Phone.app.searchText[i] & 0xff);
		return text.trim();
	}

	@Test
	public void aWordTypedByKeysAndPointerIsFoundOnTheArabicLines() throws Exception {
		DictionaryApp app = Phone.start();
		SearchCanvas2 keyboard = keyboard(SearchCanvas.MODE_ANY_WORD);
		// The cursor moves to row 2, column 8. That is layout index 32, letter 32, byte 192. FIRE,
		// # and * each type the key under the cursor.
		keys(keyboard, Canvas.DOWN, 2);
		keys(keyboard, Canvas.RIGHT, 8);
		keys(keyboard, Canvas.FIRE, 1);
		keys(keyboard, Canvas.RIGHT, 2);
		Phone.key(keyboard, Canvas.KEY_POUND);
		keys(keyboard, Canvas.UP, 1);
		keys(keyboard, Canvas.LEFT, 5);
		Phone.key(keyboard, Canvas.KEY_STAR);
		Phone.key(keyboard, 32);
		// Taps 28, 30 and 7 give letters 28, 30 and 8, which are bytes 188, 190 and 168.
		tap(keyboard, 28);
		tap(keyboard, 30);
		tap(keyboard, 7);
		assertEquals("noon waw reh, space, qaf lam beh", "192 194 177 32 188 190 168", typed());
		Phone.paint(keyboard);
		assertEquals(7, app.queryLength);
		// These are mapChar's forms. Noon joins the waw after it, giving initial 32 + 80 = 112.
		// Waw joins nothing after it, giving final 34 + 40 = 74. Reh follows a waw, so it is
		// isolated at 17. The neighbour of qaf across the space is 0, giving initial 28 + 80 =
		// 108. Lam is medial at 30 + 120 = 150 because no alef follows it. Beh is final at 8 + 40
		// = 48.
		byte[] forms = {(byte) 112, 74, 17, (byte) DictionaryApp.SPACE_GLYPH, 108, (byte) 150, 48};
		for (int i = 0; i < 7; i++)
			assertEquals("glyph " + i, forms[i], app.queryGlyphs[i]);

		Phone.press(keyboard, "Ok");
		assertEquals("2:10 2:12 2:17 112:3 114:5", SearchTest.allResults(app));
		SearchCanvas results = app.searchScreen;
		Phone.paint(results);
		// Two DOWN presses select the third result, 2:17, so the opened chapter marks verse 17.
		Phone.action(results, Canvas.DOWN);
		Phone.action(results, Canvas.DOWN);
		Phone.press(results, "View verse");
		ReadingTest.waitForChapter(app);
		assertEquals(17, app.selectedVerse);
		assertEquals(2, app.chapterIndex);
	}

	@Test
	public void allWordsAndPhraseNeedTheWholeQuery() throws Exception {
		SearchCanvas2 keyboard = keyboard(SearchCanvas.MODE_ALL_WORDS);
		// Indices 35 are the space key. The phrase run below types only the first word.
		int[] keys = {32, 34, 17, 35, 28, 30, 7, 35}; // a space at the end
		for (int i = 0; i < keys.length; i++)
			tap(keyboard, keys[i]);
		Phone.press(keyboard, "Ok");
		assertEquals("2:17", SearchTest.allResults(Phone.app));
		keyboard = keyboard(SearchCanvas.MODE_PHRASE);
		for (int i = 0; i < 3; i++)
			tap(keyboard, keys[i]);
		Phone.press(keyboard, "Ok");
		assertEquals("2:12 2:17 114:5", SearchTest.allResults(Phone.app));
	}

	@Test
	public void deleteSpaceTheSixteenLetterLimitAndTheShortWord() throws Exception {
		SearchCanvas2 keyboard = keyboard(SearchCanvas.MODE_ANY_WORD);
		// A space typed while the text is empty is dropped.
		Phone.key(keyboard, 32);
		assertEquals("no space first", "", typed());
		Phone.key(keyboard, 10);
		tap(keyboard, 11);
		assertEquals("the delete key", "", typed());
		tap(keyboard, 0);
		// The tap and 19 FIREs ask for 20 hamzas, but only 16 letters are kept.
		keys(keyboard, Canvas.FIRE, 19);
		assertEquals(16, typed().split(" ").length);
		Phone.key(keyboard, 8);
		Phone.key(keyboard, 32);
		Phone.key(keyboard, 32);
		// Key 8 removes one letter. The first space brings the count back to 16, and the second
		// space adds nothing.
		assertTrue(typed(), typed().endsWith(" 161 32"));
		assertEquals(16, typed().split(" ").length);

		keyboard = keyboard(SearchCanvas.MODE_ANY_WORD);
		tap(keyboard, 36);
		tap(keyboard, 35);
		tap(keyboard, 38);
		assertEquals("the bottom row and the space key", "195 32 197", typed());
		Phone.key(keyboard, 8);
		Phone.press(keyboard, "Ok");
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		assertEquals("A search word cannot contain less than 3 characters", alert.getString());
		Phone.press(alert, "OK");
		// showMessage remembered the keyboard as the screen to return to, so OK on the alert
		// brings it back.
		assertSame(keyboard, Phone.waitFor(SearchCanvas2.class));
	}

	@Test
	public void mapCharPicksEachLettersFormAndDrawGlyphsLaysThemRightToLeft() throws Exception {
		DictionaryApp app = Phone.start();
		assertForms(app, new int[] {168, 168, 168}, new int[] {88, 128, 48});
		assertForms(app, new int[] {168, 177, 168}, new int[] {88, 57, 8});
		assertForms(app, new int[] {168, 240, 168, 32, 168, 161}, new int[] {88, 240, 48, DictionaryApp.SPACE_GLYPH, 8, 1});
		assertForms(app, new int[] {190, 167, 168}, new int[] {160, 0, 8});
		// Lam before alef (letter 3) gives 161, and the shared flag then blanks that alef. Byte 35
		// is not drawn and is skipped as a neighbour. Byte 38 becomes the narrow mark.
		assertForms(app, new int[] {168, 190, 163, 35, 38}, new int[] {88, 161, 0, 0, DictionaryApp.MARK_GLYPH});
		byte[] glyphs = {88, (byte) 240, 48, (byte) DictionaryApp.MARK_GLYPH, 0, (byte) DictionaryApp.SPACE_GLYPH};
		// Mark 240 takes no width, the mark takes 6, and 0 takes none. The space takes 8 but is
		// not drawn, so 100 - 30 = 70.
		assertEquals(100 - 8 - 8 - 6 - 8, app.drawGlyphs(Image.createImage(10, 10).getGraphics(), glyphs, 5, 0, true, 100));
	}

	static void assertForms(DictionaryApp app, int[] text, int[] forms) {
		byte[] bytes = new byte[text.length];
		for (int i = 0; i < text.length; i++)
			bytes[i] = (byte) text[i];
		// One flag serves the whole text, as in drawPage, so a lam-alef can blank the next letter.
		boolean[] flag = new boolean[1];
		for (int i = 0; i < text.length; i++)
			assertEquals("letter " + i + " of " + java.util.Arrays.toString(text), forms[i], app.mapChar(i, bytes, flag, text.length - 1));
	}
}
