/*
 * Tests the chapter list's key, pointer and scroll-bar navigation using painted pixels, and the
 * About screens and their Back path.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ChapterListTest {
	private static final int GREEN = 0x009910;

	@Test
	public void theListMovesAcrossPagesAndThePointerAndBarChoose() throws Exception {
		DictionaryApp app = Phone.start();
		// barX is 2 pixels from the right edge, inside the 6-pixel bar.
		int barX = app.screenWidth - 2, width = app.screenWidth;
		assertEquals(GREEN, Phone.paint(app)[2 * width + barX] & 0xffffff);
		for (int i = 1; i <= app.rowsPerPage; i++)
			Phone.action(app, Canvas.DOWN);
		assertEquals(app.rowsPerPage + 1, app.chapterIndex);
		int[] page2 = Phone.paint(app);
		// For page 2, thumbTop is height / pageCount, so height * 1.5 / pageCount lies in the
		// middle of that thumb.
		int thumb = app.screenHeight * 3 / 2 / ((113 + app.rowsPerPage) / app.rowsPerPage);
		assertEquals("the bar's thumb shows page 2", GREEN, page2[thumb * width + barX] & 0xffffff);
		assertNotEquals(GREEN, page2[2 * width + barX] & 0xffffff);

		Phone.pointer(app, 20, app.listTop + 2 * app.lineHeight + 3);
		assertEquals(app.rowsPerPage + 3, app.chapterIndex);
		Phone.pointer(app, barX, app.screenHeight - 1);
		// A press at the bottom of the bar picks the last page. Its first chapter is (113 / r) * r
		// + 1 = 114 - 113 % r, where r is rowsPerPage. With 10 rows that is 111.
		assertEquals("a press low on the bar turns to the last page", 114 - 113 % app.rowsPerPage, app.chapterIndex);
		Phone.pointer(app, 20, app.screenHeight - 2);
		// With 10 rows, the last page shows 111 to 114. A low row computes a chapter past 114,
		// which pointerPressed ignores.
		assertEquals("no row under the last name", 114 - 113 % app.rowsPerPage, app.chapterIndex);
		for (int i = 0; i < 20; i++)
			Phone.action(app, Canvas.DOWN);
		assertEquals(114, app.chapterIndex);
		Phone.pointer(app, barX, 0);
		// The bar's top picks page 1, which is chapter 1, and UP stops there.
		Phone.action(app, Canvas.UP);
		assertEquals(1, app.chapterIndex);
	}

	@Test
	public void aboutShowsItsFormWithTheVersionAndExpiryAndBackReturns() throws Exception {
		DictionaryApp app = Phone.start();
		Phone.press(app, "About");
		Canvas about = (Canvas) Phone.waitFor(AboutCanvas.class);
		Phone.paint(about);
		Phone.key(about, Canvas.KEY_POUND);
		Form form = (Form) Phone.waitFor(Form.class);
		String text = ((StringItem) form.get(1)).getText();
		assertTrue(text, text.startsWith("Quran Reader Pro v4.3.4"));
		assertTrue(text, text.endsWith("This copy expires on: " + DictionaryApp.expiryDate));
		Phone.press(form, "Back");
		Phone.press(Phone.waitFor(AboutCanvas.class), "Back");
		assertSame(app, Phone.waitFor(DictionaryApp.class));
	}
}
