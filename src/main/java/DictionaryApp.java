import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The main screen: the list of the 114 chapters, and the reading screen of the
 * chapter that a ChapterLoader has laid out.
 */
public class DictionaryApp extends Canvas implements CommandListener {
	//shown on the About form
	static String expiryDate = "31.12.2027";

	//how many part files each chapter has: /bin/N.bin, /bin/N-1.bin, ...
	static int[] binParts = new int[114];
	static {
		// Every chapter has one part file except the entry at index 1, which has two.
		for (int i = 0; i < 114; i++)
			binParts[i] = 1;
		binParts[1] = 2;
	}

	//the search: its buffer, and where a batch of results starts and ends
	static byte[] textData = null;
	static byte[] auxData = null;
	static int dataLength = 0;
	static int maxResults = 10;
	static int entryTotal = 0;
	static int resultCount = 0;
	static int firstBin = 1;
	static int searchBin = 1;
	static int searchEntry = 1;
	static int targetBin = 1;
	static int openedBin = 0;
	static boolean listView = true;
	static boolean contentLoaded = false;
	static boolean verseMode = false;

	//the reading screen's commands, which ChapterLoader adds
	static class Commands {
		final Command chaptersCommand = new Command("Chapters", Command.BACK, 1);
		final Command searchCommand = new Command("Search", Command.SCREEN, 2);
		final Command viewCommand = new Command("View", Command.SCREEN, 3);
		final Command setBookmarkCommand = new Command("Set bookmark", Command.SCREEN, 4);
		final Command goToBookmarkCommand = new Command("Go to bookmark", Command.SCREEN, 5);
		final Command deleteBookmarkCommand = new Command("Delete bookmark", Command.SCREEN, 6);
	}

	//the reading screen's commands when it was opened from a search
	static class Menu {
		final Command resultsCommand = new Command("Results", Command.SCREEN, 7);
		final Command closeSearchCommand = new Command("Close search", Command.SCREEN, 8);
	}

	final Commands commands = new Commands();
	final Menu menu = new Menu();

	//the chapter list's commands
	private final Command openCommand = new Command("Open", Command.OK, 1);
	private final Command searchCommand = new Command("Search", Command.SCREEN, 2);
	private final Command aboutCommand = new Command("About", Command.SCREEN, 3);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 4);

	//the search form
	private Form searchForm = null;
	private TextField queryField;
	private ChoiceGroup scriptChoice, matchChoice, chaptersChoice;
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private final Command cancelCommand = new Command("Cancel", Command.BACK, 2);

	private MIDlet midlet;
	Display display;
	Font font;
	int lineHeight;
	int screenWidth, screenHeight;
	int scrollBarWidth = 6;
	ScrollBar scrollBar;
	Image pointerImage;
	Image[] charImages = new Image[256];

	//the letter numbers of SearchCanvas2's keys: 3 rows of 12 (-1 delete, -2 space), then 3;
	//a key types byte 160 + letter (1 hamza, 2..7 alef, hamza forms, 8 beh .. 26 ghain, 27 feh .. 36 yeh, 37 alef wasla)
	int[] keyboardLayout = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1,
		12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
		24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, -2,
		35, 36, 37
	};

	String[] chapterNames = {
		"Al-Fatiha", "Al-Baqara", "Al-Imran", "An-Nisa", "Al-Maida", "Al-Anam", "Al-Araf", "Al-Anfal",
		"At-Tawba", "Yunus", "Hud", "Yusuf", "Ar-Rad", "Ibrahim", "Al-Hijr", "An-Nahl", "Al-Isra",
		"Al-Kahf", "Maryam", "Ta-Ha", "Al-Anbiya", "Al-Hajj", "Al-Muminun", "An-Nur", "Al-Furqan",
		"Ash-Shuara", "An-Naml", "Al-Qasas", "Al-Ankabut", "Ar-Rum", "Luqman", "As-Sajda", "Al-Ahzab",
		"Saba", "Fatir", "Ya-Sin", "As-Saffat", "Sad", "Az-Zumar", "Ghafir", "Fussilat", "Ash-Shura",
		"Az-Zukhruf", "Ad-Dukhan", "Al-Jathiya", "Al-Ahqaf", "Muhammad", "Al-Fath", "Al-Hujurat", "Qaf",
		"Adh-Dhariyat", "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman", "Al-Waqia", "Al-Hadid",
		"Al-Mujadila", "Al-Hashr", "Al-Mumtahana", "As-Saff", "Al-Jumua", "Al-Munafiqun", "At-Taghabun",
		"At-Talaq", "At-Tahrim", "Al-Mulk", "Al-Qalam", "Al-Haqqa", "Al-Maarij", "Nuh", "Al-Jinn",
		"Al-Muzzammil", "Al-Muddaththir", "Al-Qiyama", "Al-Insan", "Al-Mursalat", "An-Naba", "An-Naziat",
		"Abasa", "At-Takwir", "Al-Infitar", "Al-Mutaffifin", "Al-Inshiqaq", "Al-Buruj", "At-Tariq",
		"Al-Ala", "Al-Ghashiya", "Al-Fajr", "Al-Balad", "Ash-Shams", "Al-Lail", "Ad-Duha", "Ash-Sharh",
		"At-Tin", "Al-Alaq", "Al-Qadr", "Al-Bayyina", "Az-Zalzala", "Al-Adiyat", "Al-Qaria",
		"At-Takathur", "Al-Asr", "Al-Humaza", "Al-Fil", "Quraish", "Al-Maun", "Al-Kauthar", "Al-Kafirun",
		"An-Nasr", "Al-Masad", "Al-Ikhlas", "Al-Falaq", "An-Nas"
	};

	//the chapter chosen in the list, or open, and the page read
	int chapterIndex = 1;
	int listTop, rowsPerPage;
	int page = 1;
	ChapterLoader loader = null;

	//the chapter laid out by the ChapterLoader
	int bufferSize = 16384;
	byte[] chapterBytes = null;
	int bytesRead = 0;
	short loadedPart = 0;
	int[] segmentRanges;
	char[] segmentTypes;
	short[] segmentParts;
	short[] segmentVerse;
	int segmentCount = 0;
	short[] verseStarts;
	short[] pageStarts;
	int lastPage = 0;
	int titleStart, titleEnd, verseCount;
	String chapterTitle = null;
	//0: Arabic and German, 1: German, 2: Arabic
	int chapterMode = 0;
	int[] charWidths = new int[256];
	int leftMargin = 2, rightMargin, bottomMargin = 26, padding = 0;
	int lineY, startY = 0;
	boolean chapterReady = false, chapterActive = false, stopped = false, busy = false, ready = false;
	int pendingChapter = -1;
	boolean showBookmarks = false;

	//the search
	SearchCanvas searchScreen = null;
	boolean searchShown = false;
	byte[] searchText = null;
	byte[] queryGlyphs = null;
	int queryLength = 0;
	int searchMode = 0;
	boolean customScript = false;
	boolean allChapters = true;
	int searchChapter = -1;
	int[] results = null, savedResults = null;
	int resultTotal = 0, currentPage = 1, pageCount = 1;
	int savedPageCount, savedResultCount, savedResultBase, savedFirstBin, savedSearchBin, savedSearchEntry;
	int searchPosition = 0, searchPageIndex = 0;
	boolean fromSearch = false, searchRunning = false, menuOpen = false, reloadNeeded = false;
	boolean jumpToVerse = false;
	int targetVerse = 0, selectedVerse = 0;

	//a message waiting for this screen, and the screen it returns to
	private Alert message = null;
	private Displayable afterMessage = null;

	public DictionaryApp(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		font = Font.getDefaultFont();
		// Rows are one pixel taller than the font so lines do not touch; the list rows, the page
		// lines and lineY all follow from this.
		lineHeight = font.getHeight() + 1;
		screenWidth = getWidth();
		screenHeight = getHeight();
		rightMargin = scrollBarWidth + 2;
		lineY = lineHeight + 4;
		listTop = lineHeight + 1;
		// List rows that fit below the title row; e.g. height 300 and lineHeight 20 give (300 -
		// 21) / 20 = 13 rows.
		rowsPerPage = (screenHeight - listTop) / lineHeight;
		scrollBar = new ScrollBar(screenWidth - scrollBarWidth, scrollBarWidth, screenHeight);
		for (int i = 0; i < 256; i++)
			charWidths[i] = font.charWidth((char) i);
		try {
			pointerImage = Image.createImage("/images/pointer.png");
			Image glyph = Image.createImage("/images/glyph.png");
			// Glyph slots 1 to 255 all share one image; slot 0 stays null, and drawGlyphs never
			// draws glyph 0.
			for (int i = 1; i < 256; i++)
				charImages[i] = glyph;
		} catch (IOException ioe) {
		}
		// A null from loadString means no bookmark record, so the bookmark commands follow the
		// store across restarts.
		showBookmarks = RecordStoreHelper.loadString("bookmark", "") != null;
		// Puts the list's commands on, so the screen starts as the chapter list.
		resetView();
		setCommandListener(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		// Until the loader marks the chapter ready, the list is painted even while listView is
		// false.
		if (listView || !chapterReady)
			drawList(g);
		else
			drawPage(g);
	}

	/** Page p holds segments pageStarts[p] .. pageStarts[p + 1] - 1, laid out by the loader. */
	private void drawPage(Graphics g) {
		int y = 2;
		// Only the first page carries the chapter title; its text starts lower, at lineY.
		if (page == 1) {
			g.setColor(0x009910);
			g.drawString(chapterTitle, leftMargin, y, 0);
			y = lineY;
		}
		for (int s = pageStarts[page]; s < pageStarts[page + 1]; s++) {
			// A type 0 segment takes no room, because continue skips the y step at the end.
			if (segmentTypes[s] == 0)
				continue;
			// A negative range draws nothing but still takes its line's height.
			if (segmentRanges[s] >= 0) {
				// Only one part is loaded at a time, so the segment's part is loaded before its
				// bytes are read.
				if (segmentParts[s] != loadedPart)
					loader.loadPart(segmentParts[s]);
				// Packed as start << 10 | length, so a segment holds at most 1023 bytes; e.g.
				// 2097192 is start 2048, length 40.
				int start = segmentRanges[s] >> 10, length = segmentRanges[s] & 1023;
				// Lines of the verse chosen from a search are green; setting selectedVerse to 0 is
				// how the highlight is cleared.
				g.setColor(segmentVerse[s] == selectedVerse ? 0x009910 : 0);
				// Type 2 lines are plain text in the platform's default encoding; other types hold
				// letter bytes turned into glyphs.
				if (segmentTypes[s] == 2)
					g.drawString(new String(chapterBytes, start, length), leftMargin, y, 0);
				else {
					byte[] letters = new byte[length], glyphs = new byte[length];
					// A new flag for each line, so a lam-alef never reaches across segments.
					boolean[] flag = new boolean[1];
					System.arraycopy(chapterBytes, start, letters, 0, length);
					for (int i = 0; i < length; i++)
						glyphs[i] = (byte) mapChar(i, letters, flag, length - 1);
					drawGlyphs(g, glyphs, length - 1, y, true, screenWidth - rightMargin);
				}
			}
			y += segmentTypes[s] == 1 ? 26 : lineHeight;
		}
		// The list uses the same bar, so its page count is set on every paint.
		scrollBar.setPageCount(lastPage);
		scrollBar.setPage(page);
		scrollBar.draw(g);
	}

	private void drawList(Graphics g) {
		// A local, zero-based list page holding chapterIndex; e.g. with 10 rows chapter 25 is on
		// page 2, rows 21 to 30.
		int page = (chapterIndex - 1) / rowsPerPage;
		g.setColor(0x009910);
		g.drawString("Quran Reader Pro", (screenWidth - font.stringWidth("Quran Reader Pro")) >> 1, 0, 0);
		// The last list page stops at chapter 114 and leaves its lower rows empty.
		for (int row = 0; row < rowsPerPage && page * rowsPerPage + row < 114; row++) {
			int chapter = page * rowsPerPage + row + 1, y = listTop + row * lineHeight;
			g.setColor(chapter == chapterIndex ? 0x009910 : 0);
			g.drawString(chapter + ". " + chapterNames[chapter - 1], 10, y, 0);
			if (chapter == chapterIndex)
				g.drawImage(pointerImage, 0, y + (lineHeight >> 1) - 4, Graphics.TOP | Graphics.LEFT);
		}
		// 114 / rows rounded up; e.g. 10 rows give 123 / 10 = 12 pages.
		scrollBar.setPageCount((113 + rowsPerPage) / rowsPerPage);
		scrollBar.setPage(page + 1);
		scrollBar.draw(g);
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// On a chapter, up and down turn pages within 1 to lastPage. In the list, key codes 10 and
		// 13, the 5 key or fire open the chapter at verse 1, and up and down move within 1 to 114.
		if (!listView) {
			if (action == UP && page > 1)
				page--;
			else if (action == DOWN && page < lastPage)
				page++;
		} else if (keyCode == 10 || keyCode == 13 || keyCode == KEY_NUM5 || action == FIRE)
			openChapter(chapterIndex, 1);
		else if (action == UP && chapterIndex > 1)
			chapterIndex--;
		else if (action == DOWN && chapterIndex < 114)
			chapterIndex++;
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		// Only up and down repeat, so a held fire key does not reopen the chapter.
		if (action == UP || action == DOWN)
			keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		if (!listView) {
			// On a chapter, a bar press jumps to that page; in the list it picks the first chapter
			// of that list page.
			if (scrollBar.contains(x, y))
				page = scrollBar.pageAt(y);
		} else if (scrollBar.contains(x, y))
			chapterIndex = (scrollBar.pageAt(y) - 1) * rowsPerPage + 1;
		else if (y >= listTop && (y - listTop) / lineHeight < rowsPerPage) {
			// A row of the list page shown; e.g. 10 rows, chapterIndex 25, third row (2) gives 20
			// + 2 + 1 = 23. A row past 114 on the last page changes nothing.
			int chapter = (chapterIndex - 1) / rowsPerPage * rowsPerPage + (y - listTop) / lineHeight + 1;
			if (chapter <= 114)
				chapterIndex = chapter;
		}
		repaint();
	}

	protected void showNotify() {
		// A waiting message is shown again first, so any screen that replaced the alert gives way
		// to it.
		if (message != null)
			display.setCurrent(message);
		else if (stopped) {
			// When stopped is set, showing this screen goes back to the chapter list.
			stopped = false;
			resetView();
		} else if (chapterReady && jumpToVerse) {
			// The flag is cleared so later shows keep the page the user turned to.
			jumpToVerse = false;
			// verseStarts[v] + 1 is verse v's first segment; this stops on the last page starting
			// at or before it, never past lastPage.
			for (page = 1; page < lastPage && pageStarts[page + 1] <= verseStarts[targetVerse] + 1; page++);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The message is cleared before going back, so showNotify does not show it again.
		if (d == message) {
			message = null;
			display.setCurrent(afterMessage);
		} else if (c == openCommand) {
			openChapter(chapterIndex, 1);
		} else if (c == searchCommand || c == commands.searchCommand) {
			showSearchForm();
		} else if (c == okCommand) {
			startSearch();
		} else if (c == cancelCommand) {
			display.setCurrent(this);
		} else if (c == menu.resultsCommand) {
			// The results screen is built anew from the last query and chapter.
			searchScreen = new SearchCanvas(this, searchText, searchChapter, maxResults, true);
			display.setCurrent(searchScreen);
		} else if (c == menu.closeSearchCommand) {
			// The chapter stays open; only the highlight and the two search commands go.
			fromSearch = false;
			selectedVerse = 0;
			removeCommand(menu.resultsCommand);
			removeCommand(menu.closeSearchCommand);
			repaint();
		} else if (c == commands.chaptersCommand) {
			resetView();
		} else if (c == commands.viewCommand) {
			// Modes cycle 0, 1, 2; the chapter is laid out again from the first verse of the page,
			// and the highlight is kept.
			chapterMode = (chapterMode + 1) % 3;
			openVerse(chapterIndex, firstVerse());
		} else if (c == commands.setBookmarkCommand) {
			// Saved as "chapter;verse", e.g. "2;17"; the commands are swapped so only those that
			// apply are offered.
			RecordStoreHelper.saveString("bookmark", chapterIndex + ";" + firstVerse());
			showBookmarks = true;
			removeCommand(commands.setBookmarkCommand);
			addCommand(commands.goToBookmarkCommand);
			addCommand(commands.deleteBookmarkCommand);
		} else if (c == commands.goToBookmarkCommand) {
			// The two numbers are read in the order they were saved.
			DelimitedList bookmark = new DelimitedList(RecordStoreHelper.loadString("bookmark", ""), ';');
			openChapter(bookmark.getInt(0), bookmark.getInt(1));
		} else if (c == commands.deleteBookmarkCommand) {
			RecordStoreHelper.deleteString("bookmark", "");
			showBookmarks = false;
			removeCommand(commands.deleteBookmarkCommand);
			removeCommand(commands.goToBookmarkCommand);
			addCommand(commands.setBookmarkCommand);
		} else if (c == aboutCommand)
			display.setCurrent(new AboutCanvas(this));
		else if (c == exitCommand)
			midlet.notifyDestroyed();
	}

	private void showSearchForm() {
		// The form is built once and keeps the last entries between searches.
		if (searchForm == null) {
			queryField = new TextField("Search for", "", 40, TextField.ANY);
			scriptChoice = new ChoiceGroup("Search in", Choice.EXCLUSIVE, new String[] {"German translation", "Arabic text"}, null);
			matchChoice = new ChoiceGroup("Match", Choice.EXCLUSIVE, new String[] {"any word", "all words", "phrase"}, null);
			chaptersChoice = new ChoiceGroup("Chapters", Choice.EXCLUSIVE, new String[] {"all", "current"}, null);
			searchForm = new Form("Search");
			searchForm.append(queryField);
			searchForm.append(scriptChoice);
			searchForm.append(matchChoice);
			searchForm.append(chaptersChoice);
			searchForm.addCommand(okCommand);
			searchForm.addCommand(cancelCommand);
			searchForm.setCommandListener(this);
		}
		display.setCurrent(searchForm);
	}

	/** OK on the search form: a German search starts here, an Arabic one on SearchCanvas2's keyboard. */
	private void startSearch() {
		customScript = scriptChoice.getSelectedIndex() == 1;
		searchMode = matchChoice.getSelectedIndex();
		allChapters = chaptersChoice.getSelectedIndex() == 0;
		// The open chapter's verse count, or 0 from the list.
		entryTotal = chapterReady ? verseCount : 0;
		String query = queryField.getString().trim();
		// An Arabic query is typed on the keyboard screen, so the text field is not checked.
		if (customScript)
			display.setCurrent(new SearchCanvas2(this));
		else if (query.length() < 3)
			showMessage("A search word cannot contain less than 3 characters", "Invalid search", 1);
		else {
			searchText = query.getBytes();
			// -1 asks for all chapters.
			searchChapter = allChapters ? -1 : chapterIndex;
			searchScreen = new SearchCanvas(this, searchText, searchChapter, maxResults, false);
			display.setCurrent(searchScreen);
			// The search runs on its own thread so its screen can paint and take commands
			// meanwhile.
			new Thread(searchScreen).start();
		}
	}

	private void openChapter(int chapter, int verse) {
		// A chapter opened this way shows no highlight; openVerse alone keeps it, as the view
		// command needs.
		selectedVerse = 0;
		openVerse(chapter, verse);
	}

	/** Opens a chapter on the page of a verse. */
	private void openVerse(int chapter, int verse) {
		targetBin = chapter;
		targetVerse = verse;
		jumpToVerse = true;
		loadBin();
		showBin();
	}

	/** The first verse that begins on the page shown, or the one it continues. */
	int firstVerse() {
		// A page that begins inside a verse gives the next verse unless it is the last; e.g. a
		// page opening mid-verse 4 gives 5.
		int first = pageStarts[page], verse = segmentVerse[first];
		return verseStarts[verse] + 1 != first && verse < verseCount ? verse + 1 : verse;
	}

	/** Readies the arrays and a ChapterLoader for chapter targetBin. */
	public void loadBin() {
		chapterIndex = targetBin;
		listView = false;
		chapterReady = stopped = false;
		// Fresh arrays for each chapter, with room for 4000 segments, 300 verses and 1000 pages.
		segmentRanges = new int[4000];
		segmentTypes = new char[4000];
		segmentParts = new short[4000];
		segmentVerse = new short[4000];
		verseStarts = new short[300];
		pageStarts = new short[1000];
		// Page 1 starts at segment 1; segment 0 belongs to no page.
		pageStarts[1] = 1;
		page = 1;
		//the commands change here, before the loader's thread adds its own
		removeCommand(openCommand);
		removeCommand(searchCommand);
		removeCommand(aboutCommand);
		removeCommand(exitCommand);
		// A chapter opened from a search keeps the way back to the results.
		if (fromSearch) {
			addCommand(menu.resultsCommand);
			addCommand(menu.closeSearchCommand);
		}
		loader = new ChapterLoader(this, display, screenWidth, screenHeight, 1);
	}

	/** Shows the loader and starts it; it comes back to this screen. */
	public void showBin() {
		display.setCurrent(loader);
		new Thread(loader).start();
	}

	/** Back to the chapter list. */
	public void resetView() {
		listView = true;
		chapterReady = false;
		// The chapter's bytes are dropped so their memory can be reclaimed while the list is
		// shown.
		chapterBytes = null;
		fromSearch = false;
		// Every reading command is removed, whichever were added; removing an absent command does
		// nothing.
		removeCommand(menu.resultsCommand);
		removeCommand(menu.closeSearchCommand);
		removeCommand(commands.chaptersCommand);
		removeCommand(commands.searchCommand);
		removeCommand(commands.viewCommand);
		removeCommand(commands.setBookmarkCommand);
		removeCommand(commands.goToBookmarkCommand);
		removeCommand(commands.deleteBookmarkCommand);
		addCommand(openCommand);
		addCommand(searchCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);
		repaint();
	}

	/** Shows a message until the user dismisses it; a screen that replaces it brings it back. */
	public void showMessage(String text, String title, int type) {
		// The screen to return to is taken before the alert replaces it.
		afterMessage = display.getCurrent();
		message = new Alert(title, text, null, type == 1 ? AlertType.ERROR : AlertType.WARNING);
		// With no timeout the alert stays until its command is chosen, which commandAction
		// handles. Type 1 gives an error alert, any other type a warning.
		message.setTimeout(Alert.FOREVER);
		message.setCommandListener(this);
		display.setCurrent(message);
	}

	/** Reads a whole resource stream into the buffer; 0 for a missing stream. */
	public int readData(byte[] buffer, InputStream stream) throws IOException {
		int total = 0, count;
		// A missing resource reads as 0 bytes.
		if (stream == null)
			return 0;
		// Reads until the buffer is full or the stream ends; a longer stream is cut at the
		// buffer's length.
		while (total < buffer.length && (count = stream.read(buffer, total, buffer.length - total)) > 0)
			total += count;
		return total;
	}

	/**
	 * These follow the lam-alef glyphs 160 and 161, past every letter form (1 to 159).
	 */
	static final int SPACE_GLYPH = 162, MARK_GLYPH = 163;

	/**
	 * The glyph of letter text[i] (byte 160 + letter) in its place: isolated (the letter's
	 * number), final (+ 40), initial (+ 80) or medial (+ 120), by whether the letters beside it
	 * join. A lam before an alef becomes the lam-alef glyph (160, final 161) and flag[0] tells
	 * the alef after it that it is drawn already (0). Other bytes: space, the narrow mark, vowel
	 * marks (their own number, drawn over the letter before them), 0 for what is not drawn.
	 */
	public int mapChar(int i, byte[] text, boolean[] flag, int last) {
		// E.g. three behs (168 168 168) give initial 88, medial 128, final 48.
		int b = text[i] & 0xff, letter = b - 160;
		// Only bytes 161 to 199 are letters. Bytes from 240 up pass through as vowel marks, 32 is
		// a space, 38 the mark, and any other byte is not drawn.
		if (letter < 1 || letter > 39)
			return b >= 240 ? b : b == 32 ? SPACE_GLYPH : b == 38 ? MARK_GLYPH : 0;
		// A lam just before set this, so this alef is already inside the lam-alef glyph.
		if (flag[0]) {
			flag[0] = false;
			return 0;
		}
		// Before and after follow byte order, the order typed, not the screen's order.
		int before = neighbour(text, i, -1, last), after = neighbour(text, i, 1, last);
		// Hamza never joins the letter before it.
		boolean joinsBefore = joinsNext(before) && letter != 1;
		// A lam before an alef form (2, 3, 5, 7 or 37) becomes one glyph, final when the lam joins
		// the letter before; e.g. 190 167 gives 160, then 0.
		if (letter == 30 && (after == 2 || after == 3 || after == 5 || after == 7 || after == 37)) {
			flag[0] = true;
			return joinsBefore ? 161 : 160;
		}
		// A hamza or no letter after ends the join; e.g. a waw (34) after a noon gives 74, final,
		// since waw joins nothing after it.
		boolean joinsAfter = joinsNext(letter) && after != 0 && after != 1;
		return letter + (joinsBefore ? (joinsAfter ? 120 : 40) : (joinsAfter ? 80 : 0));
	}

	//the letters that join no letter after them: hamza, the alefs and waw with hamza,
	//teh marbuta, dal, thal, reh, zain, waw, alef maksura, alef wasla
	private static final long NOT_JOINING = 1L << 1 | 1L << 2 | 1L << 3 | 1L << 4 | 1L << 5 | 1L << 7
		| 1L << 9 | 1L << 15 | 1L << 16 | 1L << 17 | 1L << 18 | 1L << 34 | 1L << 35 | 1L << 37;

	/**
	 * Bit n of the mask stands for letter n; 0 means no letter and joins nothing.
	 */
	private static boolean joinsNext(int letter) {
		return letter > 0 && (NOT_JOINING >> letter & 1) == 0;
	}

	/** The letter beside text[i] in this direction, vowel marks passed over; 0 for none. */
	private static int neighbour(byte[] text, int i, int step, int last) {
		// Vowel marks (240 up) and byte 35 are passed over. Any other byte ends the search and
		// gives 0 unless it is a letter.
		for (i += step; i >= 0 && i <= last; i += step) {
			int b = text[i] & 0xff;
			if (b < 240 && b != 35)
				return b > 160 && b < 200 ? b - 160 : 0;
		}
		return 0;
	}

	/** Draws glyphs[0..last] right to left so that they end at rightX; gives the x where they begin. */
	public int drawGlyphs(Graphics g, byte[] glyphs, int last, int y, boolean draw, int rightX) {
		int x = rightX;
		for (int i = 0; i <= last; i++) {
			int glyph = glyphs[i] & 0xff;
			// Glyphs below 240 take 8 pixels and the mark 6. Marks from 240 up take none and are
			// drawn at the x of the letter before, over it.
			if (glyph != 0 && glyph < 240)
				x -= glyph == MARK_GLYPH ? 6 : 8;
			// A space takes room but has no image. With draw false this only measures; e.g. 88,
			// 240, 48, mark, 0, space from x 100 begin at 70.
			if (draw && glyph != 0 && glyph != SPACE_GLYPH)
				g.drawImage(charImages[glyph], x, y, Graphics.TOP | Graphics.LEFT);
		}
		return x;
	}
}
