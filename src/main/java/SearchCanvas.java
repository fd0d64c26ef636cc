/*
 * Scans numbered resource blocks ("/bin/N.bin", plus split parts "/bin/N-P.bin") for a query on a
 * background thread and then shows the hits as a paged, selectable list. Each hit is packed into
 * one int in app.results, with the block number in the high 16 bits and the entry number in the
 * low 16. The constructor lays out the screen and either resets the shared DictionaryApp search
 * state or keeps it to show existing results. run chooses between showing those results, restoring
 * a saved page or calling performSearch, which ends by setting searching false and showingResults
 * true. paint, commandAction and the key and pointer handlers share these flags and the selection
 * fields, and the next, last and search-again commands start a fresh thread on the same instance.
 * The preview line for the selected hit comes from loadVerseText, and its on/off setting is kept
 * in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the search in a background thread.
 * Shows a progress bar, allows cancellation and lists the results.
 */
public class SearchCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Set by requestReturn; the next paint then drops textData and hands the display back to app.
	 */
	public boolean returning = false;
	/**
	 * Polled throughout the scan loop to stop early. paint also sets it whenever results are
	 * shown, so the next, last and search-again commands clear it before starting a new thread.
	 */
	public boolean cancelled = false;
	int spareCount = 0;
	private DictionaryApp app;
	private int animFrame = 0;
	/**
	 * Entry number of the verse being scanned. With the standard script it is parsed from the
	 * verse marker; with a custom script it is counted. It becomes the low 16 bits of each result,
	 * and plus one it is stored as searchEntry when a scan ends.
	 */
	private int entryNumber = 0;
	/**
	 * Value 1 means the block's main file; a value p above 1 means the file "N-(p-1).bin".
	 * savedPartIndex keeps the value before the last advance so the previous-page command can
	 * restore it.
	 */
	private int partIndex = 1;
	private int savedPartIndex = 1;
	private boolean dragging = false;
	/**
	 * Block currently being scanned. It drives the progress text and bar and is written back to
	 * DictionaryApp.searchBin when a scan stops.
	 */
	private int currentBin = 0;
	/**
	 * Static, like showingNext and showingPrevious, so these flags belong to the class rather than
	 * to one canvas; run reads them to decide what to do.
	 */
	static boolean searchAgain = false;
	/**
	 * Lets paint rebuild the status string only when currentBin changes.
	 */
	private int lastShownBin = -1;
	static boolean showingNext = false;
	static boolean showingPrevious = false;
	/**
	 * The constructor's single flag: the canvas was opened to show results already held in
	 * DictionaryApp, not to search.
	 */
	boolean resultsMode = false;
	byte[] queryBytes = null;
	/**
	 * Index of the space before each query word, or -1 for a word at index 0, so wordStarts[k] + 1
	 * is the word's first byte. Room for 16 words.
	 */
	short[] wordStarts = new short[16];
	int wordCount = 0;
	int maxResults = 0;
	/**
	 * -1 pages through blocks 1 to 114; any other value scans only that block, with no paging
	 * commands.
	 */
	int singleBin = -1;
	/**
	 * Entry number of the verse last examined. In single-block mode the progress bar measures it
	 * against DictionaryApp.entryTotal.
	 */
	int matchRecord = 0;
	/**
	 * Y of the pointer image. Row 1 of a page sits at listTop + lineHeight/2 - 6 and each later
	 * row one lineHeight lower.
	 */
	int cursorY = 0;
	/**
	 * Set by drawResults to the y just below the last drawn row; pointerPressed only selects rows
	 * between listTop and this value.
	 */
	int listBottom = 0;
	boolean searching = true;
	boolean showingResults = false;
	boolean previewOn = false;
	/**
	 * Shared static buffer that loadVerseText fills and turns into the preview string.
	 */
	static char[] textBuffer = new char[150];
	private InputStream binStream = null;
	/**
	 * Block whose main file loadVerseText last loaded into textData; 0 forces the next preview to
	 * reload.
	 */
	int loadedBin = 0;
	int screenWidth = 0;
	int screenHeight = 0;
	int loadCount = 0;
	int spareOffset = 0;
	int totalCount = 0;
	int scanCount = 0;
	int lineHeight = 0;
	int listTop = 0;
	int bottomMargin = 0;
	int marginX;
	int marginY;
	int barWidth;
	int barHeight;
	int itemsPerPage;
	/**
	 * 1-based index into app.results across all pages, not a row within the current page.
	 */
	int selectedIndex = 1;
	int queryX;
	String queryText = null;
	int queryWidth = 0;
	final String searchLabel = "Search: ";
	int searchLabelWidth = 0;
	final String foundLabel = "Found: ";
	String statusText = "Searching ";
	String pendingText = null;
	private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	private final Command stopCommand = new Command("Stop", Command.STOP, 2);
	private final Command viewCommand = new Command("View verse", Command.SCREEN, 2);
	private final Command searchAgainCommand = new Command("Search again...", Command.SCREEN, 5);
	private final Command gotoStartCommand = new Command("Goto Start", Command.SCREEN, 6);
	private final Command gotoEndCommand = new Command("Goto End", Command.SCREEN, 7);
	private final Command previewOffCommand = new Command("Preview OFF", Command.SCREEN, 8);
	private final Command previewOnCommand = new Command("Preview ON", Command.SCREEN, 9);
	private Command nextCommand = null;
	private Command lastCommand = null;
	/**
	 * Used to open the block resources via getResourceAsStream.
	 */
	Class appClass = null;
	/**
	 * Values compared with app.searchMode to choose the any-word, all-words or phrase matcher.
	 */
	public static int MODE_ANY_WORD = 0;
	public static int MODE_ALL_WORDS = 1;
	public static int MODE_PHRASE = 2;

	/**
	 * Sets up layout and commands and prepares shared search state. When single is false it
	 * allocates a fresh textData of bufferSize and a results array of maxRes, dropping earlier
	 * results. When single is true it only shows what DictionaryApp already holds. An
	 * OutOfMemoryError shows a message instead of throwing, leaving the canvas partly set up.
	 */
	public SearchCanvas(DictionaryApp dict, byte[] query, int bin, int maxRes, boolean single) {
		try {
			wordCount = 0;
			this.app = dict;
			this.resultsMode = single;
			this.queryBytes = query;
			// Results already exist, so the canvas starts in the list state rather than the
			// progress state.
			if (single) {
				this.searching = false;
				this.showingResults = true;
			}

			StringBuffer buffer = new StringBuffer(searchLabel);
			// With a custom script the query is drawn by app.drawGlyphs in paint, so queryText
			// stays null and the label holds only the prefix.
			if (!dict.customScript) {
				queryText = new String(query);
				buffer.append(queryText);
			}
			this.appClass = this.getClass();
			this.singleBin = bin;
			this.maxResults = maxRes;
			this.screenHeight = dict.screenHeight;
			this.screenWidth = dict.screenWidth;
			this.lineHeight = dict.lineHeight;
			this.listTop = this.lineHeight + 1;
			this.bottomMargin = this.lineHeight + 3;
			// Row-1 cursor position; every place that resets the selection recomputes this same
			// expression.
			this.cursorY = this.listTop + (this.lineHeight >> 1) - 6;
			// Progress bar geometry: for a 176-pixel-wide screen, marginX is 22 and barWidth is
			// 176 - 44 = 132. The bar sits at half the screen height.
			this.marginX = screenWidth >> 3;
			this.marginY = screenHeight >> 1;
			this.barWidth = screenWidth - (marginX << 1);
			this.barHeight = 10;
			this.lastCommand = new Command("Last " + maxResults + " results", Command.SCREEN, 3);
			this.nextCommand = new Command("Next " + maxResults + " results", Command.SCREEN, 4);
			DictionaryApp.auxData = null;
			// A new search discards the saved previous page as well as the current results.
			if (!single) {
				dict.savedResults = null;
				dict.results = null;
				DictionaryApp.textData = null;
				DictionaryApp.auxData = null;
				DictionaryApp.textData = new byte[dict.bufferSize];
				dict.results = new int[maxRes];
				dict.resultTotal = 0;
			}
			else
				dict.currentPage = 1;

			if (!dict.customScript)
				queryWidth = dict.font.stringWidth(queryText);
			else
				queryWidth = (dict.queryLength * 8);
			searchLabelWidth = dict.font.stringWidth(searchLabel);
			// The shift binds more loosely than the subtraction, so this is (screenWidth - label
			// width - query width) / 2, centring the heading.
			queryX = screenWidth - searchLabelWidth - queryWidth >> 1;

			// calculate maximum items per page based on font height
			itemsPerPage = ((screenHeight - bottomMargin - listTop) / lineHeight);
			// Adds a row when the leftover space is nearly a full line. With 100 pixels of list
			// space and a lineHeight of 15 there are 6 rows and a remainder of 10, which is less
			// than 14, so no extra row is added.
			if ((screenHeight - bottomMargin - listTop) % lineHeight >= lineHeight - 1)
				itemsPerPage++;

			// Only the paged multi-block mode sets the paging commands and search cursor here.
			if (bin == -1) {
				if (single) {
					// Next is offered when the last scan stopped before block 114 or filled the
					// page; Last is offered when the shown page began after block 1.
					if (DictionaryApp.searchBin < 114 || DictionaryApp.resultCount >= maxRes)
						if (DictionaryApp.resultCount != 0)
							addCommand(nextCommand);
					if (DictionaryApp.firstBin > 1)
						if (DictionaryApp.resultCount != 0)
							addCommand(lastCommand);
				}
				else {
					// Fresh search: the scan cursor and first block go back to block 1, entry 1.
					DictionaryApp.searchBin = 1;
					DictionaryApp.searchEntry = 1;
					DictionaryApp.firstBin = 1;
					dict.resultTotal = 0;
					DictionaryApp.resultCount = 0;
				}
			}

			// Read before the commands are added so the right Preview ON or OFF command is shown.
			previewOn = readPreviewSetting();
			if (single && DictionaryApp.resultCount > 0) {
				addCommand(viewCommand);
				addCommand(gotoStartCommand);
				addCommand(gotoEndCommand);

				if (previewOn)
					addCommand(previewOffCommand);
				else
					addCommand(previewOnCommand);
			}

			addCommand(cancelCommand);
			setCommandListener(this);
		}
		catch (OutOfMemoryError ex) {
			// Frees the text buffer only in multi-block mode, where this constructor allocated it.
			ex.printStackTrace();
			if (this.singleBin == -1)
				DictionaryApp.textData = null;
			dict.showMessage("Not enough memory to perform action", "Not enough memory", 2);
		}
		return;
	}

	/**
	 * Draws either the progress view (searching) or the result list (showingResults) and adjusts
	 * the command set to match that state.
	 */
	protected synchronized void paint(Graphics g) { // paint and the search thread both change the commands
		try {
			g.setColor(16777215);

			g.fillRect(0, 0, screenWidth, screenHeight);
			if (searching) {
				if (singleBin == -1)
					removeCommand(searchAgainCommand);
				removeCommand(viewCommand);
				removeCommand(gotoStartCommand);
				removeCommand(gotoEndCommand);
				g.setColor(0);
				g.drawRect(marginX, marginY, barWidth, barHeight);
				g.setFont(app.font);
				try {
					if (currentBin != lastShownBin) {
						lastShownBin = currentBin;
						// chapterNames is indexed by block number minus one. An exception here,
						// for example before the first block is set, is swallowed and the previous
						// status text is drawn.
						statusText = ((new StringBuffer()).append("Searching ")).append(app.chapterNames[currentBin - 1]).append("...").toString();
					}
				}
				catch (Exception ex) {
				}
				g.drawString(statusText, marginX, marginY - lineHeight, 0);
				g.setColor(204);
				int fillWidth = 0;
				if (singleBin == -1) {
					// The bar shows whichever is further along: the share of the results page
					// filled or the share of the 114 blocks reached. On a 176-pixel screen the
					// inner width is 129, so 25 of 50 results gives 64 and block 57 gives 64.
					int matchWidth = app.resultCount * (screenWidth - (marginX << 1) - 3) / maxResults;
					int binWidth = currentBin * (screenWidth - (marginX << 1) - 3) / 114;
					if (binWidth > matchWidth)
						fillWidth = binWidth;
					else
						fillWidth = matchWidth;
				}
				else
					try {
						// In single-block mode progress is entries passed over entryTotal; any
						// exception, such as a zero total, falls back to a fixed width.
						fillWidth = matchRecord * (screenWidth - (marginX << 1) - 3) / DictionaryApp.entryTotal;
					}
					catch (Exception ex) {
						fillWidth = (marginX + 2);
					}
				g.fillRect(marginX + 2, marginY + 2, fillWidth, 7);
				g.setColor(39184);
				g.drawString(foundLabel + app.resultCount, marginX + 1, marginY + lineHeight, 0);
			}
			else if (showingResults) {
				// Marks the scan as over. Threads started later depend on commandAction clearing
				// this flag again.
				cancelled = true;
				removeCommand(stopCommand);
				if (app.resultCount != 0) {
					if (singleBin == -1)
						addCommand(searchAgainCommand);
					addCommand(viewCommand);
					addCommand(gotoStartCommand);
					addCommand(gotoEndCommand);
					if (previewOn)
						addCommand(previewOffCommand);
					else
						addCommand(previewOnCommand);
					g.setFont(app.font);
					g.setColor(0);
					g.drawString(searchLabel, queryX, 0, 0);
					g.setColor(39184);
					if (!app.customScript)
						g.drawString(queryText, queryX + searchLabelWidth, 0, 0);
					else
						app.drawGlyphs(g, app.queryGlyphs, app.queryLength - 1, 0, true, queryX + searchLabelWidth + queryWidth);
					// Pointer image marks the selected row at cursorY.
					g.drawImage(app.pointerImage, 0, cursorY, Graphics.TOP | Graphics.LEFT);
					g.setColor(0);
					drawResults(g);
					// Separator between the list and the preview line at the bottom.
					g.drawRect(0, screenHeight - bottomMargin, screenWidth - app.scrollBarWidth - 1, 0);
					g.setColor(39184);
					if (previewOn) {
						// Unpacks the selected result into block and entry; a null return, when
						// the text cannot be found or loaded, just leaves the line empty.
						String text = loadVerseText(app.results[selectedIndex - 1] >> 16, app.results[selectedIndex - 1] & 0xFFFF);
						if (text != null)
							g.drawString(text, 4, screenHeight - 6 - (lineHeight >> 1), 0);
					}
					// The scroll bar is refreshed from the page fields on every paint, so handlers
					// only need to update app.currentPage.
					app.scrollBar.setPageCount(app.pageCount); // total page
					app.scrollBar.setPage(app.currentPage); // current page
					app.scrollBar.draw(g);
				}
				else {
					// With no results, the list commands go and the paging flags are cleared so a
					// later run does not treat this as a page move.
					removeCommand(viewCommand);
					removeCommand(gotoStartCommand);
					removeCommand(gotoEndCommand);
					removeCommand(previewOffCommand);
					removeCommand(previewOnCommand);
					SearchCanvas.showingNext = false;
					SearchCanvas.showingPrevious = false;
					g.setColor(0);
					g.drawString("No results found", screenWidth >> 3, screenHeight >> 1, 0);
				}
			}
			if (returning) {
				// Frees the shared text buffer before the main view takes over.
				DictionaryApp.textData = null;
				app.display.setCurrent(app);
			}
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			DictionaryApp.textData = null;
			app.showMessage("Not enough memory to perform action", "Not enough memory", 2);
		}
		return;
	}

	// Sequential search — runs in background thread
	public void run() {
		// Opened only to show existing results and no page move requested, so there is nothing to
		// scan.
		if (resultsMode && !showingNext && !showingPrevious) {
			searching = false;
			showingResults = true;
			this.repaint();
			return;
		}

		// Snapshot of the current page before the next one is scanned. savedResultBase is the
		// number of results before this page: with resultTotal 100 and resultCount 50 it is 50.
		if (showingNext) {
			app.savedPageCount = app.pageCount;
			app.savedResultCount = app.resultCount;
			app.savedResultBase = (app.resultTotal - app.resultCount);
			app.savedFirstBin = app.firstBin;
			app.savedSearchBin = DictionaryApp.searchBin;
			app.savedSearchEntry = app.searchEntry;
			app.savedResults = app.results;
			app.results = new int[maxResults];
		}

		// Restores the one page saved by the last Next; saved state holds a single level. The
		// total becomes base plus count, so 50 + 50 gives 100 again. searchAgain also sets
		// showingPrevious, and this test sends that case on to a fresh scan instead.
		if (showingPrevious && !searchAgain) synchronized (this) {
			app.pageCount = app.savedPageCount;
			app.resultCount = app.savedResultCount;
			app.resultTotal = (app.savedResultBase + app.savedResultCount);
			app.firstBin = app.savedFirstBin;
			DictionaryApp.searchBin = app.savedSearchBin;
			app.searchEntry = app.savedSearchEntry;
			if (app.resultTotal < 0)
				app.resultTotal = 0;
			app.results = app.savedResults;
			searching = false;
			showingResults = true;
			// Same Next rule as in the constructor, applied to the restored page.
			if ((DictionaryApp.searchBin < 114 || app.resultCount >= maxResults) && app.resultCount != 0)
				addCommand(nextCommand);
			removeCommand(lastCommand);
			this.repaint();
			return;
		}

		// Restart from the beginning with a new results array, leaving the old one untouched.
		if (searchAgain) {
			app.searchPosition = 0;
			entryNumber = 0;
			searchAgain = false;
			app.savedResults = null;
			app.results = new int[maxResults];
		}

		performSearch();
	}

	/**
	 * Scans the chosen block range and fills app.results with packed hits until the page of
	 * maxResults is full, the range ends or the scan is cancelled. It then records where it
	 * stopped, fixes the paging commands and page count, and switches the canvas to the list. Any
	 * error is caught here.
	 */
	private void performSearch() {
		try {
			// Synchronized because paint also adds and removes commands.
			synchronized (this) { addCommand(stopCommand); }

			// The page is rebuilt from index 0 of app.results.
			app.resultCount = 0;
			int matchRecord2 = 0;
			scanCount = 0;
			int startBin = 0;
			int i = 0;
			boolean verseOpen = false;
			boolean matchFound = false;
			boolean newPartLoaded = false;
			byte c = 1;
			byte c2 = 1;

			int s = 0;
			int endBin = 0;
			// Paged mode: Next continues from the block where the last page stopped, while a fresh
			// search and a previous-page scan start at block 1. firstBin records where this page
			// began so the Last command can be offered.
			if (this.singleBin == -1) {
				if (showingNext) {
					DictionaryApp.textData = null;
					DictionaryApp.textData = new byte[app.bufferSize];
					startBin = i = DictionaryApp.searchBin;
					currentBin = i;
				}
				else if (showingPrevious) {
					DictionaryApp.textData = null;
					DictionaryApp.textData = new byte[app.bufferSize];
					startBin = i = 1;
				}
				else
					startBin = i = 1;
				DictionaryApp.firstBin = startBin;
				endBin = 114;
			}
			else
				startBin = endBin = i = singleBin;

			wordCount = 0;
			short j = 0;
			// Splits the query into words and lower-cases it when no custom script is used. For
			// "love one", index 0 records -1 and the space at index 4 records 4, so the words
			// start at bytes 0 and 5. A run of spaces records only its last space, and trailing
			// spaces record nothing.
			for (; j < queryBytes.length; j++) {
				if (!app.customScript && queryBytes[j] >= 65 && queryBytes[j] <= 90) {
					queryBytes[j] += 32;
				}
				if (queryBytes[j] == 32) {
					while (j < queryBytes.length - 1 && queryBytes[j + 1] == 32)
						j++;
					if (j < queryBytes.length - 1 && queryBytes[j + 1] != 0) // a space that ends the query starts no word
						wordStarts[wordCount++] = j;
				}
				// Runs after the space handling, so a leading space is covered by that branch
				// instead.
				if (j == 0 && queryBytes[j] != 32)
					wordStarts[wordCount++] = -1;
			}
			// Per-word found flags, used only by the all-words mode.
			int[] allFound = new int[wordCount];
			int c_t = 0;
			searching = true;
			// One pass per block or block part, until cancelled or past endBin.
			while (!cancelled && i <= endBin) {

				try {
					// load the block
					if (DictionaryApp.binParts[i - 1] > 1 && partIndex < DictionaryApp.binParts[i - 1]) {
						savedPartIndex = partIndex;
						if ((c_t >= DictionaryApp.dataLength) && (i == DictionaryApp.searchBin))
							partIndex++;
						if (partIndex == 1) {
							entryNumber = 0;
							binStream = appClass.getResourceAsStream((new StringBuffer()).append("/bin/").append(i)
									.append(".bin").toString());
							DictionaryApp.dataLength = app.readData(DictionaryApp.textData, binStream);
							loadCount++;
							DictionaryApp.searchBin = i;
						}
						else {

							binStream = appClass.getResourceAsStream((new StringBuffer()).append("/bin/").append(i)
									.append("-").append(partIndex - 1).append(".bin")
									.toString());
							DictionaryApp.dataLength = app.readData(DictionaryApp.textData, binStream);
						}
						// The block number does not advance after this pass unless the last part
						// was reached.
						newPartLoaded = false;

					}
					else if (DictionaryApp.binParts[i - 1] > 1 && partIndex >= DictionaryApp.binParts[i - 1]
							&& i == endBin) {
						break;
					}
					else {
						entryNumber = 0;
						matchRecord2 = 0;
						partIndex = 1;
						binStream = appClass.getResourceAsStream((new StringBuffer()).append("/bin/").append(i)
								.append(".bin").toString());
						DictionaryApp.dataLength = app.readData(DictionaryApp.textData, binStream);
						loadCount++;
						newPartLoaded = true;

					}
					if (binStream != null) {
						binStream.close();
						binStream = null;

					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				currentBin = i;
				this.repaint();
				c_t = 0;

				try {
					// The byte scan ends early once the page of maxResults is full.
					for (; c_t < DictionaryApp.dataLength && app.resultCount < maxResults; c_t++) {
						// With the standard script, bytes of 185 and above are skipped in every
						// comparison, in the query matchers as well as here.
						if (!app.customScript && (DictionaryApp.textData[c_t] & 0xff) >= 185)
							continue;
						if (cancelled) {
							verseOpen = false;
							break;
						}
						// Custom script: a verse closes at byte 60 followed by 97.
						if (app.customScript && DictionaryApp.textData[c_t] == 60 && verseOpen) {
							if (DictionaryApp.textData[c_t + 1] == 97)
								verseOpen = false;
						}

						// Standard script: bytes 60 and 97 open a verse whose number is read as up
						// to three ASCII digits from c_t + 5 up to a byte 62. For the digits 1 and
						// 2 the loop computes 1, then 10, then 12, and c_t moves to the 62.
						if (!app.customScript && DictionaryApp.textData[c_t] == 60 && !verseOpen
								&& DictionaryApp.textData[c_t + 1] == 97) {
							verseOpen = true;
							matchRecord2++;
							entryNumber = 0;
							for (int tl = c_t + 5; tl < c_t + 8; tl++) {
								entryNumber += DictionaryApp.textData[tl] - 48;
								if (DictionaryApp.textData[tl + 1] == 62) {
									c_t = tl + 1;
									break;
								}
								entryNumber *= 10;
							}
							c_t += 1;
						}
						else if (app.customScript && DictionaryApp.textData[c_t] == 60 && !verseOpen
								&& DictionaryApp.textData[c_t + 1] == 114) {
							verseOpen = true;
							matchRecord2++;
							entryNumber++;
							c_t += 3;
						}
						else if (DictionaryApp.textData[c_t] == 10) {
							verseOpen = false;
						}
						// Resuming with Next: verses in the stop block whose count is below
						// searchEntry are skipped so they are not matched twice.
						if (showingNext && DictionaryApp.searchBin == i && matchRecord2 < DictionaryApp.searchEntry)
							continue;

						if (verseOpen) {
							if (cancelled) {
								verseOpen = false;
								break;
							}
							if (app.customScript && (DictionaryApp.textData[c_t] & 0xff) >= 240)
								continue;
							if (!app.customScript && (DictionaryApp.textData[c_t] & 0xff) >= 185)
								continue;
							matchFound = true;
							matchRecord = entryNumber;
							s = c_t + queryBytes.length;
							int wordLength;
							if (s >= DictionaryApp.dataLength) {
								wordLength = DictionaryApp.dataLength - c_t;
							}
							// Lower-cased to match the already lower-cased query.
							byte c0 = DictionaryApp.textData[c_t];
							// make lower case because query is all in lower case
							if (!app.customScript && c0 >= 65 && c0 <= 90)
								c0 += 32;

							// c and c2 are the next two text bytes after c0, skipping ignored
							// bytes. Only the phrase matcher uses them, as a quick check on the
							// first three query bytes.
							if (DictionaryApp.dataLength >= c_t + 3) {
								int offset = 1;
								while (!app.customScript && (DictionaryApp.textData[c_t + offset] & 0xff) >= 185)
									offset++;
								c = DictionaryApp.textData[c_t + offset];
								offset++;
								while (!app.customScript && (DictionaryApp.textData[c_t + offset] & 0xff) >= 185)
									offset++;
								c2 = DictionaryApp.textData[c_t + offset];
								if (!app.customScript && c >= 65 && c <= 90)
									c += 32;
								if (!app.customScript && c2 >= 65 && c2 <= 90)
									c2 += 32;
							}
							// start compare with verse bytes against query
							if (app.searchMode == MODE_ANY_WORD) {
								for (int k = 0; k < wordCount; k++) {
									if (c0 == queryBytes[wordStarts[k] + 1]) {
										int vp = c_t;
										int qp = wordStarts[k] + 1;

										// A word ends at the next word's recorded space, or at the
										// end of the query.
										int to = queryBytes.length;
										if (k + 1 < wordCount)
											to = wordStarts[k + 1];

										matchFound = true;
										for (int j_t = qp; j_t < to
												&& queryBytes[j_t] != 32
												&& (!app.customScript || queryBytes[j_t] != 0); j_t++, vp++) {
											while (!app.customScript && (DictionaryApp.textData[vp] & 0xff) >= 185)
												vp++;
											byte vc = DictionaryApp.textData[vp];
											if (!app.customScript && vc >= 65 && vc <= 90)
												vc += 32;
											// Custom-script bytes of 240 and above: j_t is
											// decremented and the loop increment restores it, so
											// only the verse position moves on.
											if (app.customScript && (vc & 0xff) >= 240) {
												j_t--;
												continue;
											}
											if (vc != queryBytes[j_t]) {
												matchFound = false;
												break;
											}
										}
										if (matchFound) {
											if (cancelled) {
												verseOpen = false;
												break;
											}
											// Packing example: block 3, entry 17 gives (3 << 16) |
											// 17 = 196625.
											app.results[app.resultCount++] = ((i << 16) | (entryNumber & 0xFFFF));
											verseOpen = false;
											searching = true;
											this.repaint();
											break;
										}
									}
									else
										matchFound = false;
								}
								if (cancelled) {
									verseOpen = false;
									break;
								}
								// After one comparison the scan moves to the next separator byte,
								// so matches are only tried at word starts; a byte 10 there also
								// ends the verse.
								if (!app.customScript)
									while (c_t < DictionaryApp.dataLength) {
										s = (DictionaryApp.textData[c_t] & 0xff);

										if (s == 32 || s == 10 || s == 40 || s == 41 || s == 45
												|| s == 44 || s == 33 || s == 59 || s == 34 || s == 58
												|| s == 46 || s == 39) {

											if (s == 10) {
												verseOpen = false;
											}
											break;
										}
										c_t++;
									}

							}
							else if (app.searchMode == MODE_ALL_WORDS) {
								// All words: walks the rest of the verse word by word. Each query
								// word's flag is set once so it cannot be counted twice.
								int foundWords = 0;
								for (int j_t = 0; j_t < wordCount; j_t++)
									allFound[j_t] = 0;
								while (c_t < DictionaryApp.dataLength) {
									if (DictionaryApp.textData[c_t] == 10) {
										verseOpen = false;
										break;
									}
									// Ignored bytes between words are stepped over without ending
									// the walk.
									if (app.customScript && (DictionaryApp.textData[c_t] & 0xff) >= 240 || !app.customScript
											&& (DictionaryApp.textData[c_t] & 0xff) >= 185) {
										c_t++;
										continue;
									}
									byte wordChar = DictionaryApp.textData[c_t];
									// make lower case because query is all in lower case
									if (!app.customScript && wordChar >= 65 && wordChar <= 90)
										wordChar += 32;

									for (int j_t = 0; j_t < wordCount; j_t++) {

										if (allFound[j_t] == 1)
											continue;
										if (wordChar == queryBytes[wordStarts[j_t] + 1]) {
											int vp = c_t;
											int qp = wordStarts[j_t] + 1;

											int to = queryBytes.length;

											if (j_t + 1 < wordCount)
												to = wordStarts[j_t + 1];

											matchFound = true;
											for (int k = qp; k < to
													&& queryBytes[k] != 32
													&& (!app.customScript || queryBytes[k] != 0); k++, vp++) {

												while (!app.customScript
														&& (DictionaryApp.textData[vp] & 0xff) >= 185)
													vp++;
												c = DictionaryApp.textData[vp];
												if (!app.customScript && c >= 65 && c <= 90)
													c += 32;

												if (app.customScript && (c & 0xff) >= 240) {
													k--; // not to increment k
													continue;
												}
												if (c != queryBytes[k]) {

													matchFound = false;
													break;
												}
											}
											if (matchFound) {
												if (cancelled) {
													verseOpen = false;
													break;
												}
												// update found flag & number of
												// found words if a match is found
												foundWords++;
												allFound[j_t] = 1;
											}
										}
									}
									if (cancelled) {
										verseOpen = false;
										break;
									}
									// Moves to the separator that ends this word before the next
									// word is tried.
									if (!app.customScript) {
										while (c_t < DictionaryApp.dataLength) {
											s = (DictionaryApp.textData[c_t] & 0xff);
											// check if we hit next word
											if (s == 32 || s == 10 || s == 40 || s == 41 || s == 45
													|| s == 44 || s == 33 || s == 59 || s == 34 || s == 58
													|| s == 46 || s == 39) {
												if (s == 10) {
													verseOpen = false;
												}
												break;
											}
											c_t++;
										}
									}
									// At the verse end the walk stops; otherwise c_t++ steps past
									// the separator to the next word.
									if (!verseOpen) {
										break;
									}
									c_t++;
								}
								// if all words were found a match is found
								if (foundWords == wordCount) {
									app.results[app.resultCount++] = ((i << 16) | (entryNumber & 0xFFFF));
									verseOpen = false;
									searching = true;
									this.repaint();
								}
							}
							else if (app.searchMode == MODE_PHRASE) {
								// Phrase: the first three text bytes must equal query bytes 0 to
								// 2, and then the rest of the query, spaces included, is compared
								// from offset 3.
								if (c0 == queryBytes[0] && DictionaryApp.dataLength >= c_t + 2 && c == queryBytes[1]
										&& c2 == queryBytes[2]) {

									int len = 3;
									int vp = c_t + 3;

									for (int j_t = 3; j_t < queryBytes.length; j_t++, vp++) {

										while (!app.customScript && (DictionaryApp.textData[vp] & 0xff) >= 185)
											vp++;
										c0 = DictionaryApp.textData[vp];

										if (!app.customScript && c0 >= 65 && c0 <= 90)
											c0 += 32;
										if (app.customScript && (c0 & 0xff) >= 240) {
											j_t--;
											continue;
										}
										if (!app.customScript && (c0 & 0xff) >= 185) {
											j_t--;
											continue;
										}

										// A zero byte ends the query in custom-script mode.
										if (app.customScript && queryBytes[j_t] == 0)
											break;
										if (c0 != queryBytes[j_t]) {
											matchFound = false;
											break;
										}
									}
									if (matchFound) {
										if (cancelled) {
											verseOpen = false;
											break;
										}
										app.results[app.resultCount++] = ((i << 16) | (entryNumber & 0xFFFF));
										verseOpen = false;
										searching = true;
										this.repaint();
									}
								}
								else if (app.customScript && c0 == queryBytes[0]) {
									int vp = c_t;
									for (int j_t = 0; j_t < queryBytes.length; j_t++, vp++) {

										{
											c0 = DictionaryApp.textData[vp];
											if (!app.customScript && c0 >= 65 && c0 <= 90)
												c0 += 32;

											if (app.customScript && (c0 & 0xff) >= 240) {
												j_t--;
												continue;
											}
											if (app.customScript && queryBytes[j_t] == 0)
												break;
											if (c0 != queryBytes[j_t]) {
												matchFound = false;
												break;
											}
										}
									}
									if (matchFound) {
										if (cancelled) {
											verseOpen = false;
											break;
										}
										app.results[app.resultCount++] = ((i << 16) | (entryNumber & 0xFFFF));
										verseOpen = false;
										searching = true;
										this.repaint();
									}
								}
								else {
									matchFound = false;
								}
							}

							// No match: skip to the next separator so the next comparison starts
							// at a word start.
							if (!app.customScript && !matchFound)
								while (c_t < DictionaryApp.dataLength) {
									s = (DictionaryApp.textData[c_t] & 0xff);
									if (s == 32 || s == 10 || s == 40 || s == 41 || s == 45 || s == 44 || s == 33
											|| s == 59 || s == 34 || s == 58 || s == 46 || s == 39) {

										if (s == 10) {
											verseOpen = false;
										}
										break;
									}
									c_t++;
								}
						}
						if (app.resultCount >= maxResults)
							break;
					}
				}
				catch (NullPointerException ex) {
					break;
				}
				if (app.resultCount >= maxResults)
					break;
				// The block number advances after a whole-file block or after its last part;
				// otherwise the next pass loads the next part of the same block.
				if (newPartLoaded || partIndex >= DictionaryApp.binParts[i - 1]) {
					i++;
					partIndex = 1;
				}
				this.repaint();
			}
			// Stop position for the next page; Next resumes from this block and entry.
			DictionaryApp.searchBin = currentBin;
			app.searchEntry = (entryNumber + 1);
			// The buffers are released only when the scan was not cancelled.
			if (!cancelled) {
				DictionaryApp.textData = null;
				DictionaryApp.auxData = null;
			}
			// Synchronized with paint because both change the command set.
			synchronized (this) {
			searching = false;
			showingResults = true;
			if (((currentBin < 114 || app.resultCount >= maxResults) && singleBin == -1) && app.resultCount != 0 && nextCommand != null)
				addCommand(nextCommand);
			else
				removeCommand(nextCommand);
			if (app.firstBin > 1 && singleBin == -1 && app.resultCount != 0)
				addCommand(lastCommand);
			else
				removeCommand(lastCommand);

			// Running count of results up to the end of this page; drawResults numbers rows from
			// it.
			app.resultTotal += app.resultCount;

			if (app.resultCount == 0)
				app.pageCount = 1;
			else {
				// Ceiling division: 23 results at 10 per page gives 2, and since 20 is below 23 it
				// becomes 3.
				app.pageCount = (app.resultCount / itemsPerPage);
				if (app.pageCount * itemsPerPage < app.resultCount)
					app.pageCount++;
			}
			// pageCount is at least 1 by this point, so the selection goes back to the first row
			// of page 1.
			if (app.pageCount == 0)
				app.pageCount = 1;
			else {
				app.currentPage = 1;
				selectedIndex = 1;
				cursorY = this.listTop + (this.lineHeight >> 1) - 6;
				app.scrollBar.setPage(app.currentPage);
			}
			queryX = screenWidth - searchLabelWidth - queryWidth >> 1;
			this.repaint();
			}
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			DictionaryApp.textData = null;
			app.showMessage("Not enough memory to perform action", "Not enough memory", 2);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * Draws the rows of the current page only. Numbering continues across pages: with resultTotal
	 * 100 and resultCount 50, index 0 is labelled 51.
	 */
	private void drawResults(Graphics g) {
		try {
			int yPos = this.listTop;
			int longestLine = 0;
			int longestResult = 0;
			int match = 0;
			int offset = 5;
			int sIndex = (app.currentPage - 1) * itemsPerPage;

			int to = sIndex + itemsPerPage;
			for (int i = sIndex; i < to && i < app.resultCount; i++) {
				int bin = app.results[i] >> 16;
				int cth = app.results[i] & 0xFFFF;

				// Wide screens also show the chapter name; narrow ones show only [block:entry].
				if (screenWidth > 170) {
					g.drawString((new StringBuffer()).append(app.resultTotal - app.resultCount + i + 1)
							.append(". ")
							.append(app.chapterNames[bin - 1])
							.append("   [")
							.append(bin)
							.append(":")
							.append(cth)
							.append("]")
							.toString(), offset, yPos, 0);
				}
				else {
					g.drawString((new StringBuffer()).append(app.resultTotal - app.resultCount + i + 1)
							.append(". [")
							.append(bin)
							.append(":")
							.append(cth)
							.append("]").toString(), offset, yPos, 0);
				}

				yPos += this.lineHeight;
			}
			// Used by pointerPressed to limit taps to drawn rows.
			listBottom = yPos;
		}
		catch (OutOfMemoryError ex) {
			DictionaryApp.textData = null;
			app.showMessage("Not enough memory to perform action", "Not enough memory", 2);
		}
		return;
	}

	/**
	 * Besides the flag the scan polls, nulling the shared buffer makes the scan's next access
	 * throw and end the block loop.
	 */
	public void cancel() {
		DictionaryApp.textData = null;
		cancelled = true;
	}

	public void requestReturn() {
		returning = true;
		return;
	}

	public void commandAction(Command cmd, Displayable s) {
		// Abandons the search completely: clears the shared search state and buffers, removes the
		// app's search commands and returns to the main view.
		if (cmd == cancelCommand) {
			cancel();
			searching = false;
			app.savedResults = null;
			DictionaryApp.textData = null;
			DictionaryApp.auxData = null;
			app.fromSearch = false;
			app.removeCommand(app.menu.resultsCommand);
			app.removeCommand(app.menu.closeSearchCommand);
			showingResults = true;
			showingNext = showingPrevious = false;
			app.currentPage = 1;
			DictionaryApp.textData = null;
			DictionaryApp.auxData = null;
			app.fromSearch = false;
			app.searchRunning = false;
			DictionaryApp.resultCount = 0;
			DictionaryApp.openedBin = 0;
			DictionaryApp.contentLoaded = false;
			DictionaryApp.verseMode = false;
			app.resetView();
			app.repaint();
			app.display.setCurrent(app);
		}
		else if (cmd == stopCommand) {
			cancel();
			app.currentPage = 1;
			selectedIndex = 1;
			cursorY = this.listTop + (this.lineHeight >> 1) - 6;
			searching = false;
			showingResults = true;
			this.repaint();
		}
		else if (cmd == viewCommand) {
			openSelected();
			app.currentPage = 1;
		}
		else if (cmd == gotoStartCommand) {
			app.currentPage = 1;
			selectedIndex = 1;
			cursorY = this.listTop + (this.lineHeight >> 1) - 6;
			app.scrollBar.setPage(app.currentPage);
			this.repaint();
		}
		else if (cmd == gotoEndCommand) {
			app.currentPage = app.pageCount;
			selectedIndex = app.resultCount;
			int pageStart = (app.currentPage - 1) * itemsPerPage;
			cursorY = this.listTop + (this.lineHeight >> 1) - 6 + this.lineHeight * (app.resultCount - 1 - pageStart);
			app.scrollBar.setPage(app.currentPage);
			this.repaint();
		}
		else if (cmd == previewOffCommand) {
			removeCommand(previewOffCommand);
			addCommand(previewOnCommand);
			savePreviewOff();
			this.repaint();
		}
		else if (cmd == previewOnCommand) {
			removeCommand(previewOnCommand);
			addCommand(previewOffCommand);
			savePreviewOn();
			this.repaint();
		}
		else if (cmd == nextCommand) {
			searchAgain = false;
			searching = true;
			showingResults = false;
			showingNext = true;
			showingPrevious = false;
			cancelled = false;
			returning = false;
			partIndex = 1;
			app.searchPageIndex++;
			app.currentPage = 1;
			selectedIndex = 1;
			cursorY = this.listTop + (this.lineHeight >> 1) - 6;
			removeCommand(viewCommand);
			removeCommand(gotoStartCommand);
			removeCommand(gotoEndCommand);
			removeCommand(previewOffCommand);
			removeCommand(previewOnCommand);
			removeCommand(nextCommand);
			removeCommand(lastCommand);
			DictionaryApp.textData = null;
			new Thread(this).start();
		}
		else if (cmd == lastCommand) {
			searchAgain = false;
			searching = true;
			showingResults = false;
			showingNext = false;
			showingPrevious = true;
			cancelled = false;
			returning = false;
			app.searchPageIndex--;
			partIndex = savedPartIndex;
			app.currentPage = 1;
			selectedIndex = 1;
			cursorY = this.listTop + (this.lineHeight >> 1) - 6;
			removeCommand(viewCommand);
			removeCommand(gotoStartCommand);
			removeCommand(gotoEndCommand);
			removeCommand(previewOffCommand);
			removeCommand(previewOnCommand);
			removeCommand(nextCommand);
			removeCommand(lastCommand);
			DictionaryApp.textData = null;
			new Thread(this).start();
		}
		else if (cmd == searchAgainCommand) {
			searching = true;
			showingResults = false;
			showingNext = false;
			showingPrevious = true;
			searchAgain = true;
			cancelled = false;
			returning = false;
			app.searchPosition = 0;
			entryNumber = 0;
			partIndex = 1;
			app.resultTotal = 0;
			app.savedFirstBin = 1;
			app.savedSearchBin = 1;
			app.savedSearchEntry = 1;
			app.firstBin = 1;
			DictionaryApp.searchBin = 1;
			app.searchEntry = 1;
			app.currentPage = 1;
			selectedIndex = 1;
			cursorY = this.listTop + (this.lineHeight >> 1) - 6;
			removeCommand(searchAgainCommand);
			removeCommand(viewCommand);
			removeCommand(gotoStartCommand);
			removeCommand(gotoEndCommand);
			removeCommand(previewOffCommand);
			removeCommand(previewOnCommand);
			removeCommand(nextCommand);
			removeCommand(lastCommand);
			DictionaryApp.textData = null;
			new Thread(this).start();
		}
		return;
	}

	/**
	 * Works only once scanning has stopped and results exist. It unpacks the selected hit, sets
	 * the app flags to open that block at that verse, frees the shared buffers and then calls
	 * loadBin and showBin. Running out of memory frees the buffers and leaves the view as it was.
	 */
	private final void openSelected() {
		if (!searching && app.resultCount != 0) {
			showingNext = false;
			showingPrevious = false;
			app.fromSearch = true;
			try {
				int bin = app.results[selectedIndex - 1] >> 16;
				int vs = app.results[selectedIndex - 1] & 0xFFFF;
				DictionaryApp.targetBin = bin;
				DictionaryApp.listView = false;
				app.menuOpen = false;
				DictionaryApp.verseMode = true;
				app.reloadNeeded = true;
				app.jumpToVerse = true;
				app.targetVerse = vs;
				app.selectedVerse = vs;
				DictionaryApp.contentLoaded = false;
				DictionaryApp.textData = null;
				DictionaryApp.auxData = null;
				app.loadBin();
				DictionaryApp.openedBin = DictionaryApp.targetBin;
				app.showBin();

			}
			catch (OutOfMemoryError e) {
				DictionaryApp.textData = null;
				DictionaryApp.auxData = null;
			}
		}
		return;
	}

	public final void keyPressed(int keycode) {
		int action = this.getGameAction(keycode);
		if (keycode == Canvas.KEY_POUND || keycode == Canvas.KEY_STAR) // key codes, not game actions
			action = Canvas.FIRE;
		// Key codes 10 and 13 open the selection directly.
		if (keycode == 10 || keycode == 13) {
			openSelected();
			return;
		}
		switch (action) {
			case Canvas.UP :
				// UP moves within the page. From row 1 it goes to the last row of the previous
				// page, and from the first page it wraps to the very last result.
				if (cursorY - this.lineHeight >= this.listTop + (this.lineHeight >> 1) - 6
						&& selectedIndex - 1 >= 1) {
					cursorY -= this.lineHeight;
					selectedIndex--;
				}
				else if (app.currentPage - 1 >= 1) {
					cursorY = this.listTop + (this.lineHeight >> 1) - 6 + this.lineHeight
							* (itemsPerPage - 1);
					app.currentPage--;
					selectedIndex--;
					app.scrollBar.previousPage();
				}
				else {
					app.currentPage = app.pageCount;
					selectedIndex = app.resultCount;
					int pageStart = (app.currentPage - 1) * itemsPerPage;
					cursorY = this.listTop + (this.lineHeight >> 1) - 6
							+ this.lineHeight * (app.resultCount - 1 - pageStart);
					app.scrollBar.setPage(app.currentPage);
				}

				if (animFrame++ >= 3)
					animFrame = 0;
				this.repaint();
				break;
			case Canvas.DOWN :
				// Last index on this page, capped by the result count: page 3 at 10 per page with
				// 23 results gives 23.
				int lastOnPage = itemsPerPage * app.currentPage;
				if (lastOnPage > app.resultCount)
					lastOnPage = app.resultCount;
				if (selectedIndex + 1 <= lastOnPage) {
					cursorY += this.lineHeight;
					selectedIndex++;
				}
				else if (app.currentPage + 1 <= app.pageCount) {
					cursorY = this.listTop + (this.lineHeight >> 1) - 6;
					app.currentPage++;
					selectedIndex++;
					app.scrollBar.nextPage();
				}
				else {
					app.currentPage = 1;
					selectedIndex = 1;
					cursorY = this.listTop + (this.lineHeight >> 1) - 6;
					app.scrollBar.setPage(app.currentPage);
				}
				if (animFrame++ >= 3)
					animFrame = 0;
				this.repaint();
				break;
			case Canvas.FIRE :
			case Canvas.KEY_POUND :
			case Canvas.KEY_STAR :
				openSelected();
				break;
			default :
				break;
		}
		return;
	}

	/**
	 * Only UP and DOWN repeat while held.
	 */
	public final void keyRepeated(int keycode) {
		int action = this.getGameAction(keycode);

		if (action == Canvas.UP || action == Canvas.DOWN)
			keyPressed(keycode);
		return;
	}

	/**
	 * Cursor y for global index sel on the current page. On page 2 at 10 per page, index 13 is row
	 * 3.
	 */
	private int rowY(int sel) {
		return (this.listTop + (this.lineHeight >> 1) - 6)
				+ this.lineHeight * (sel - 1 - (app.currentPage - 1) * itemsPerPage);
	}

	/**
	 * Steps down the rows from listTop until y falls inside one, and returns its global index. A y
	 * exactly on a boundary picks the upper row.
	 */
	private int itemAt(int x, int y) {
		int iy = this.listTop;
		int item = 1;

		while (iy <= screenHeight - bottomMargin
				&& !(y >= iy && y <= iy + this.lineHeight)) {
			iy += this.lineHeight;
			item++;
		}
		return (app.currentPage - 1) * itemsPerPage + item;
	}

	/**
	 * Dragging starts only on the scroll-bar thumb and when there is more than one page. A tap
	 * inside the drawn list selects the row under it.
	 */
	public void pointerPressed(int x, int y) {
		if (app.scrollBar.hitsThumb(x, y) && app.pageCount > 1)
			dragging = true;
		if (showingResults) {
			if (!app.scrollBar.contains(x, y))
				if (y > listTop && y < listBottom) {
					selectedIndex = itemAt(x, y);
					cursorY = rowY(selectedIndex);
					repaint();
				}
		}
		return;
	}

	public void pointerReleased(int x, int y) {
		dragging = false;
		if (showingResults) {
			if (app.scrollBar.contains(x, y)) {
				// Releasing on the scroll bar jumps to that page but keeps the same row position,
				// clamped to the last result.
				int sel = selectedIndex - (app.currentPage - 1) * itemsPerPage;
				app.currentPage = app.scrollBar.pageAt(y);
				app.scrollBar.setPage(app.currentPage);
				selectedIndex = (app.currentPage - 1) * itemsPerPage + sel;
				if (selectedIndex > app.resultCount)
					selectedIndex = app.resultCount;
				cursorY = rowY(selectedIndex);
				this.repaint();
			}
		}
		return;
	}

	public void pointerDragged(int x, int y) {
		// While dragging, pages follow the pointer with the same row kept. The early return avoids
		// a repaint when the page has not changed.
		if (dragging && y > 0 && y < screenHeight) {
			int sel = selectedIndex - (app.currentPage - 1) * itemsPerPage;
			int page = app.scrollBar.pageAt(y);
			if (app.currentPage == page)
				return;
			app.currentPage = page;
			app.scrollBar.setPage(app.currentPage);
			selectedIndex = (app.currentPage - 1) * itemsPerPage + sel;
			if (selectedIndex > app.resultCount)
				selectedIndex = app.resultCount;
			cursorY = rowY(selectedIndex);
			this.repaint();
		}
		return;
	}

	/**
	 * Builds a one-line preview of entry cth in block bin, cut to fit the width with three dots
	 * appended. The block's main file is reloaded unless it is already held. It returns null when
	 * nothing can be loaded, and on memory or other errors it turns the preview off and stores
	 * that setting.
	 */
	private String loadVerseText(int bin, int cth) {
		try {
			int i = 0;
			int linesCrossed = 0;
			int writeIndex = 0;
			int textWidth = 0;
			boolean insideVerse = false;
			boolean ended = false;
			try {
				if (loadedBin != bin || DictionaryApp.textData == null) {
					binStream = null;
					binStream = appClass.getResourceAsStream((new StringBuffer()).append("/bin/").append(bin).append(".bin").toString());
					if (binStream != null) {
						try {
							DictionaryApp.textData = new byte[app.bufferSize];
							DictionaryApp.dataLength = app.readData(DictionaryApp.textData, binStream);
						}
						catch (Exception ex) {
						}
						finally {
							try {
								binStream.close();
							}
							catch (Exception e) {
							}
						}
					}
				}
				loadedBin = bin;
				if (DictionaryApp.dataLength == 0) {
					DictionaryApp.textData = null;
					return null;
				}

				if (DictionaryApp.textData == null) {
					DictionaryApp.textData = null;
					return null;
				}

				writeIndex = 0;
				textWidth = 0;
				insideVerse = false;
				ended = false;
				int availableWidth = screenWidth - app.leftMargin - app.scrollBarWidth;
				// The width stored at charWidths[65] is reserved on top of the margins and scroll
				// bar.
				int ellipsisWidth = app.charWidths[65];

				availableWidth -= ellipsisWidth;

				for (int s = 1; s <= DictionaryApp.binParts[bin - 1]; s++) {
					for (i = 0; i < DictionaryApp.dataLength; i++) {
						if (!insideVerse && DictionaryApp.textData[i] == 60 && DictionaryApp.textData[i + 1] == 97) {
							insideVerse = true;
							continue;
						}
						if (DictionaryApp.textData[i] == 10 && insideVerse) {
							linesCrossed++;
							insideVerse = false;
						}
						// Verses are counted by the byte 10 that ends each one, so the verse being
						// read is number linesCrossed + 1. Once it matches, copying starts after
						// the first byte 62 that is not preceded two bytes earlier by 114.
						if (linesCrossed + 1 == cth && insideVerse) {
							i += 3;
							ended = false;
							for (int i_t = i; i_t < DictionaryApp.dataLength; i_t++) {
								if (DictionaryApp.textData[i_t - 2] != 114 && DictionaryApp.textData[i_t - 1] == 62)
									ended = true;
								if (DictionaryApp.textData[i_t] == 10)
									break;
								if (ended) {

									if ((DictionaryApp.textData[i_t] & 0xff) < 185) {

										textBuffer[writeIndex++] = (char) DictionaryApp.textData[i_t];

										textWidth += app.charWidths[DictionaryApp.textData[i_t]];
									}
								}

								// Stops when the summed character widths plus 3 reach the
								// available width, then appends three dots.
								if ((textWidth + 3) >= availableWidth) {
									textBuffer[writeIndex++] = '.';
									textBuffer[writeIndex++] = '.';
									textBuffer[writeIndex++] = '.';
									break;
								}
							}
							if (ended)
								return new String(textBuffer, 0, writeIndex);
						}
					}
					// Entry not yet found: the next part "N-s.bin" is loaded. The verse count
					// carries on across parts.
					if (!ended && DictionaryApp.binParts[bin - 1] > 1 && s <= DictionaryApp.binParts[bin - 1]) {
						binStream = null;
						binStream = appClass.getResourceAsStream((new StringBuffer()).append("/bin/")
								.append(bin).append("-").append(s).append(".bin")
								.toString());
						if (binStream != null) {
							try {
								DictionaryApp.textData = new byte[app.bufferSize];
								DictionaryApp.dataLength = app.readData(DictionaryApp.textData, binStream);
								loadedBin = 0; // a later part: the next verse starts from part 1
							}
							catch (Exception ex) {
							}
							finally {
								try {
									binStream.close();
								}
								catch (Exception e) {
								}
							}
						}
					}
					else {
						break;
					}
				}
				return new String(textBuffer, 0, writeIndex);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				DictionaryApp.textData = null;
			}
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();

			DictionaryApp.textData = null;
			removeCommand(previewOffCommand);
			addCommand(previewOnCommand);
			savePreviewOff();
		}
		catch (Exception ex) {
			DictionaryApp.textData = null;
			removeCommand(previewOffCommand);
			addCommand(previewOnCommand);
			savePreviewOff();
		}
		return null;
	}

	/**
	 * Looks for the first record whose byte 0 is 3 and returns whether its byte 1 is nonzero. A
	 * missing record or any store error gives false.
	 */
	private final boolean readPreviewSetting() {
		RecordStore rs = null;
		byte data[] = null;
		byte val = 0;
		boolean recordFound = false;

		try {
			rs = RecordStore.openRecordStore("DEAPQRS_record", true);
			for (RecordEnumeration records = rs.enumerateRecords(null, null, false); records.hasNextElement();) {
				int i = records.nextRecordId();
				data = rs.getRecord(i);
				if (data[0] == 3) {
					val = data[1];
					recordFound = true;
					break;
				}
			}

			if (!recordFound)
				return false;
			if (val != 0)
				return true;
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Stores [3, 0] by replacing the first record tagged 3, or adding one if none exists.
	 * previewOn changes first, so the screen follows even when storing fails, and store errors are
	 * ignored.
	 */
	private final void savePreviewOff() {
		previewOn = false;
		RecordStore rs = null;

		byte data[] = null;
		boolean recordFound = false;
		try {
			data = new byte[2];
			data[0] = 3;
			data[1] = 0;
			rs = RecordStore.openRecordStore("DEAPQRS_record", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}
			else {
				byte d[];

				for (RecordEnumeration records = rs.enumerateRecords(null, null, false); records.hasNextElement();) {
					int i = records.nextRecordId();
					d = rs.getRecord(i);
					if (d[0] == 3) {
						rs.setRecord(i, data, 0, data.length);

						recordFound = true;
						break;
					}
				}
				if (!recordFound) {
					rs.addRecord(data, 0, data.length);
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		return;
	}

	/**
	 * Same as savePreviewOff but stores a 1, so readPreviewSetting returns true.
	 */
	private final void savePreviewOn() {
		previewOn = true;
		RecordStore rs = null;

		byte data[] = null;
		boolean recordFound = false;
		try {
			data = new byte[2];
			data[0] = 3;
			data[1] = 1;
			rs = RecordStore.openRecordStore("DEAPQRS_record", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}
			else {
				byte d[];
				for (RecordEnumeration records = rs.enumerateRecords(null, null, false); records.hasNextElement();) {
					int i = records.nextRecordId();
					d = rs.getRecord(i);
					if (d[0] == 3) {
						rs.setRecord(i, data, 0, data.length);
						recordFound = true;
						break;
					}
				}
				if (!recordFound)
					rs.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		return;
	}
}
