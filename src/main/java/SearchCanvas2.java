/*
 * Implements a MIDP canvas for typing a search word of up to 16 characters. The on-screen keyboard
 * has three rows of 12 keys plus a fourth row of 3 keys, and the user picks keys with the cursor
 * keys or by tapping. Key presses, key repeats and pointer taps all turn a grid cell into an index
 * into game.keyboardLayout, then append, delete or insert a space in the shared game.searchText
 * buffer, with length counting the filled bytes. paint runs init lazily on its first call, draws
 * the keyboard, converts the buffer through game.mapChar into game.queryGlyphs and draws it
 * right-aligned. The Ok command needs at least 3 characters, then hands the buffer to a new
 * SearchCanvas that runs on its own thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SearchCanvas2 extends Canvas implements CommandListener {
    /**
     * The parent canvas
     */
    private DictionaryApp game;
    /**
     * Initialization flag: false - not initialized, true - initialized
     */
    private boolean initialized = false;
    /**
     * X coordinate of virtual keyborad
     */
    private int originX = 0;
    /**
     * Y coordinate of virtual keyborad
     */
    private int originY = 0;
    /**
     * X coordinate of cursor
     */
    private int cursorX = 0;
    /**
     * Y coordinate of cursor
     */
    private int cursorY = 0;
    /**
     * Length of entered text
     */
    private int length = 0;
    /**
     * Flag passed to the character conversion
     */
    boolean[] conversionFlag = new boolean[1];
    /**
     * "OK" button command
     */
    private final Command okCommand = new Command("Ok", Command.BACK, 1);
    /**
     * "Cancel" button command
     */
    private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    /**
     * Icon for cells whose layout entry is -1 (delete); it stays null if loading fails in init.
     */
    private Image deleteImage = null;
    /**
     * Icon for cells whose layout entry is -2 (space); it stays null if loading fails in init.
     */
    private Image spaceImage = null;

    /**
     * Constructs canvas object
     * @param parent parent canvas
     */
    public SearchCanvas2(DictionaryApp parent) {
        game = parent;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // Tells the parent the search screen is up; the keyboard state is set up later, by the
        // first paint.
        parent.searchShown = true;
    }

    /**
     * Initialize canvas
     */
    private void init() {
        // Centres the 144-pixel keyboard; subtraction binds before the shift, so a 240-pixel
        // screen gives originX = (96 >> 1) - 2 = 46.
        originX = (game.screenWidth - 144 >> 1) - 2; originY = 68;
        // The cursor starts on the top-left key, index 0.
        cursorX = originX; cursorY = originY;
        length = 0;
        // New 17-byte buffers drop any earlier query; at most 16 characters are stored, so the
        // last byte stays 0.
        game.searchText = new byte[17];
        game.queryGlyphs = new byte[17];
        // If either image fails to load, the exception is ignored and the field stays null.
        try {
            deleteImage = Image.createImage("/images/del.png");
            spaceImage = Image.createImage("/images/space.png");
        }
        catch (IOException ioe) {
        }
    }

    /**
     * Repaint canvas
     * 
     */
    protected void paint(Graphics g) {
        // init runs only on the first paint and resets the cursor, length and the shared buffers.
        if (!initialized) {
            init(); initialized = true;
        }
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        // Glyphs sit 2 pixels inside the grid that starts at originX; y = 70 is originY + 2.
        int x = originX+2, y = 70;
        g.setColor(0x00000000);
        // The outer frame covers three 18-pixel rows; the second rectangle outlines the fourth
        // row's keys in columns 4 to 6.
        g.drawRect(x-2, y-2, 144, 56);
        g.drawRect(x-2+12*4, y+18*3, 3*12, 18);
        g.drawLine(x-2, y+18, x-2+144, y+18);
        g.drawLine(x-2, y+18*2, x-2+144, y+18*2);
        g.drawLine(x-2+12*5, y+18*3, x-2+12*5, y+18+18*3);
        g.drawLine(x-2+12*6, y+18*3, x-2+12*6, y+18+18*3);
        // Draws the column separators, 12 pixels apart, across the first three rows.
        for (int i=0;i<12;i++)
            g.drawLine(x-2+i*12, y-2, x-2+i*12, y+18*3);
        // Walks layout indices 0..35; entries above 0 index charImages, -1 draws the delete icon,
        // -2 the space icon, and any other value leaves the cell blank.
        for (int i=1;i<12*3+1;i++) {
            if (game.keyboardLayout[i-1] > 0)
                g.drawImage(game.charImages[game.keyboardLayout[i-1]], x, y, Graphics.TOP | Graphics.LEFT);
            else
            if (game.keyboardLayout[i-1] == -1)
                g.drawImage(deleteImage, x-1, y+2, Graphics.TOP | Graphics.LEFT);
            else
            if (game.keyboardLayout[i-1] == -2)
                g.drawImage(spaceImage, x-1, y+2, Graphics.TOP | Graphics.LEFT);
            x+=12;
            // After every 12th key the row advances and x returns to the left, so when the loop
            // ends y is 70 + 54 = 124, the fourth row.
            if (i%12 == 0) {
                y+=18; x = originX+2;
            }
        }
        // The fourth row shows layout indices 36..38 in columns 4, 5 and 6, the same indices
        // keyAtCursor computes for those cells.
        x = originX+2+12*4;
        for (int i=37;i<40;i++) {
            g.drawImage(game.charImages[game.keyboardLayout[i-1]], x, y+2, Graphics.TOP | Graphics.LEFT);
            x+=12;
        }
        g.drawRect(originX, originY-30, 144, 20);
        // Caret position for empty text, 8 pixels left of the text box's inner right edge.
        int sx = originX + 142 - 8;
        if (length > 0) {
            int i = 0;
            // Each stored byte goes through game.mapChar with its position, the whole buffer, the
            // shared flag and the last index.
            for (i=0;i<length;i++) {
                game.queryGlyphs[i] = (byte) game.mapChar(i, game.searchText, conversionFlag, length-1); 
            }
            // drawGlyphs draws the glyphs ending at originX + 142, and the x it returns becomes
            // the caret position.
            sx = game.drawGlyphs(g, game.queryGlyphs, length-1, 40, true, originX + 142);
            game.queryLength = length;
        }
        g.setColor(0x00333333);
        // The caret bar lies just under the text box, which spans y 38 to 58.
        g.fillRect(sx, 53, 8, 2);
        g.setColor(0x00C3C3C3);
        g.fillRect(0, 0, game.screenWidth, game.font.getHeight() + 4);
        g.setFont(game.font);
        g.setColor(0x00000000);
        g.drawString("Search For:", originX, 2, 0);
        g.setColor(0x00666666);
        // Underlines the selected key along the bottom edge of its 18-pixel cell.
        g.fillRect(cursorX, cursorY+18, 12, 2);
    }

    /**
     * Command event handler
     * @param c Command
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            game.display.setCurrent(game);
        }
        else
        if (c == okCommand) {
            // The chapter is reset before the length check, so it is -1 even when the search is
            // refused.
            game.searchChapter = -1;
            // With fewer than 3 characters a message is shown and this screen keeps its text.
            if (length < 3) {
                game.showMessage("A search word cannot contain less than 3 characters", "Invalid search", 1);
                return;
            }
            // Restricts the search to the current chapter unless allChapters is set; -1 stands for
            // all chapters.
            if (!game.allChapters)
                game.searchChapter = game.chapterIndex;
            else
                game.searchChapter = -1;
            game.searchScreen = null;
            game.searchScreen = new SearchCanvas(game, game.searchText, game.searchChapter, DictionaryApp.maxResults, false);
            game.display.setCurrent(game.searchScreen);
            // The thread starts after the screen is made current, so the results screen is on
            // display while its run method works.
            new Thread(game.searchScreen).start();
        }
    }

    /**
     * Key pressed
     * @param keyCode Key code
     */
    public final void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        // # and * are plain key codes, not game actions, so they are mapped to FIRE and select the
        // key under the cursor.
        if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) // key codes, not game actions
            action = Canvas.FIRE;

        // Enter keys select the key under the cursor
        if (keyCode == 10 || keyCode == 13) {
                        conversionFlag[0] = false;
                        byte key = keyAtCursor();
                        // A normal key is appended only while fewer than 16 are stored; -97 and
                        // -98 are what keyAtCursor returns for delete and space, and at length 16
                        // a normal key is ignored.
                        if (length < 16 && key != -97 && key != -98)
                            game.searchText[length++] = key;
                        else if (key == -97) {
                            // Deleting from empty text returns without a repaint.
                            if (length == 0) return;
                            length--;
                            game.searchText[length] = 0;
                        }
                        else if (key == -98) {
                            // A space is refused as the first character or when the buffer is
                            // full.
                            if (length > 0 && length < 16)
                                game.searchText[length++] = ' ';
                        }
                        repaint();
                        return;
        }
        else if (keyCode == 8) { // backspace
            // Backspace behaves like the on-screen delete key.
            if (length == 0) return;
            length--;
            game.searchText[length] = 0;
            repaint();
            return;
        }
        else if (keyCode == 32) // space
        {
            // The space key follows the same rule as the on-screen space key.
            if (length > 0 && length < 16)
                game.searchText[length++] = ' ';
            repaint();
            return;
        }
        switch (action) {
            case Canvas.UP:
                // UP from the top row wraps to the fourth row, which has only columns 4 to 6, so
                // columns 0..3 (offset up to 36) move to column 4 and columns 7..11 (offset 84 and
                // up) to column 6.
                if (cursorY == originY)
                {
                    if (cursorX <= originX+36)
                    {
                        cursorX = originX + 48;
                        cursorY += 18*3;
                    }
                    else
                    if (cursorX >= originX+84)
                    {
                        cursorX = originX + 72;
                        cursorY += 18*3;
                    }    
                    else
                        cursorY += 18*3;
                }
                else
                    cursorY -= 18;
                repaint();
                return;
            case Canvas.DOWN:
                // DOWN from the third row into the fourth clamps the column the same way UP does.
                if (cursorY == originY+18*2)
                {
                    if (cursorX <= originX+36)
                    {
                        cursorX = originX + 48;
                        cursorY += 18;
                    }
                    else
                    if (cursorX >= originX+84)
                    {
                        cursorX = originX + 72;
                        cursorY += 18;
                    }    
                    else
                        cursorY += 18;
                }
                else
                if (cursorY == originY+18*3)
                {
                    // DOWN from the fourth row wraps to the top row and keeps the column.
                    cursorY = originY;
                }
                else
                {
                    cursorY+= 18;
                }
                repaint();
                return;
            case Canvas.LEFT:
                // On the fourth row column 4 is the leftmost key, so LEFT stops there; elsewhere
                // LEFT wraps from column 0 to column 11.
                if (cursorY == originY+18*3 && cursorX == originX+12*4) {
                    repaint();
                    return;
                }
                if (cursorX == originX)
                    cursorX = originX + 144 - 12;
                else
                    cursorX -= 12;
                repaint();
                return;
            case Canvas.RIGHT:
                // Column 6 is the rightmost key of the fourth row, so RIGHT stops there; elsewhere
                // column 11 wraps to column 0.
                if (cursorY == originY+18*3 && cursorX == originX+12*6) {
                    repaint();
                    return;
                }
                if (cursorX >= originX+144-12)
                    cursorX = originX;
                else
                    cursorX += 12;
                repaint();
                return;
            case Canvas.FIRE:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                // Selection is the same as for the Enter keys; conversionFlag is cleared before
                // each selection.
                conversionFlag[0] = false;
                byte key = keyAtCursor();
                if (length < 16 && key != -97 && key != -98)
                    game.searchText[length++] = key;
                else if (key == -97) {
                    if (length == 0) return;
                    length--;
                    game.searchText[length] = 0;
                }
                else if (key == -98) {
                    if (length > 0 && length < 16)
                        game.searchText[length++] = ' ';
                }
                repaint();
                return;
        }
    }

    /**
     * Key repeated
     * @param keyCode Key code
     */
    public final void keyRepeated(int keyCode)
    {
        int action = getGameAction(keyCode);

        // Only UP and DOWN auto-repeat; holding any other key acts once.
        switch (action)
        {
            case Canvas.UP:
            case Canvas.DOWN:
                keyPressed(keyCode);
        }
    }
    
    /**
     * Select virtual keyboard key by code
     * @param keyCode Key code
     */
    private void selectKey(int keyCode) {
        // Maps an index to a cell with 12 keys per row, so index 25 gives column 1, row 2; indices
        // 36..38 instead go to the fourth row at columns 4..6.
        cursorX = originX+keyCode%12*12;
        cursorY = originY+keyCode/12*18;
        if (keyCode >= 38) {
            cursorY = originY+18*3;
            cursorX = originX + 12*6;
        }else
        if (keyCode >= 37) {
            cursorY = originY+18*3;
            cursorX = originX + 12*5;
        }else
        if (keyCode >= 36) {
            cursorY = originY+18*3;
            cursorX = originX + 12*4;
        }
        // Inserts the key with the same rules as keyPressed; the caller repaints.
        conversionFlag[0] = false;
        byte key = keyAtCursor();
        if (length < 16 && key != -97 && key != -98)
            game.searchText[length++] = key;
        else if (key == -97) {
            if (length == 0) return;
            length--;
            game.searchText[length] = 0;
        }
        else if (key == -98) {
            if (length > 0 && length < 16)
                game.searchText[length++] = ' ';
        }
    }
    
    /**
     * Pointer pressed
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void pointerPressed(int x, int y) {
        // Accepts taps strictly inside the first three rows, or within the fourth row's span from
        // column 4 to column 6.
        if ((x > originX && x < originX+144 && y > originY && y < originY+18*3)
            || (y >= originY+18*3 && y <= originY+18*3+18 && x >= originX+12*4 && x <= originX+12*4+36)) {
            int cX = x - (originX+2);
            int cY = y - (originY+2);
            int cs = 0; 
            try{cs=cX/12;}catch (Exception e) {}
            // (cY/18)*11 + cY/18 equals 12 rows' worth of keys per row; integer division truncates
            // toward zero, so small negative offsets near the edge still give 0.
            try{cs+=(cY/18)*11+(cY/18);}catch (Exception e) {}
            // Fourth-row cells in columns 4..6 give 40..42, and subtracting 4 yields 36..38, the
            // indices selectKey places on that row.
            if (cs >= 40) cs-=4;
            selectKey(cs);
            repaint();
            return;
        }
    }
    
    /**
     * Get character at cursor
     * @return character at cursor
     */
    private byte keyAtCursor() {
        // The +2 terms cancel; for example, the cursor at column 5 of the fourth row gives cX = 60
        // and cY = 54, so cs = 5 + 3*12 = 41, then 37.
        int cX = cursorX+2 - (originX+2);
        int cY = cursorY+2 - (originY+2);
        int cs = 0;
        try{cs=cX/12;}catch (Exception e) {}
        try{cs+=(cY/18)*11+(cY/18);}catch (Exception e) {}
        if (cs >= 40) cs-=4;
        // Adds 160 and narrows to a byte: -1 becomes 159, which is -97 as a byte, and -2 becomes
        // 158, which is -98; these are the delete and space codes the callers test.
        return (byte) (game.keyboardLayout[cs] + 160);
        
    }
}
