/*
 * Turns a chapter's bundled binary resource files into the reader's line table while a progress
 * bar is shown. The constructor lays out the bar, and run() loads each part through loadPart. It
 * then scans the bytes for verse ("<r") and link ("<a") tags, wraps their text by pixel width, and
 * writes each line's packed byte range, verse, part and type into the DictionaryApp arrays, along
 * with page start indexes. It then rebuilds the chapter title from the header of part 1 and hands
 * the display back to the app. The cancelled flag is shared between the command handler, paint and
 * the parsing loop, which checks it on every byte.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable for the parsing in run(); paint and commandAction only read or set flags and
 * shared app fields, so neither depends on run() having finished.
 */
public class ChapterLoader extends Canvas implements Runnable, CommandListener {

   private DictionaryApp game;

   /**
    * Caption drawn just above the progress bar.
    */
   String message = null;

   /**
    * Number of verse steps the bar spans; it stays 286 unless the chapter header is parsed, which
    * replaces it with the real verse count.
    */
   int segmentLimit = 286;

   /**
    * run() repaints the bar only when the verse number is a multiple of this; with 50 verses it is
    * 25, giving repaints at verses 25 and 50.
    */
   int repaintEvery = segmentLimit/2;

   /**
    * Current verse number, shown as the filled share of the bar.
    */
   int segmentIndex = 1;

   /**
    * Set by cancel(); run() checks it before every byte, and paint() switches back to the app once
    * it is true.
    */
   public boolean cancelled = false;

   /**
    * Part file being parsed, starting at the one given to the constructor; each stored segment is
    * tagged with it, and run() advances it after each part.
    */
   private int part = 1;

   public Display display;

   int width = 0;

   int height = 0;
 
   int barX, barY, barWidth, barHeight;

   int reserved = 0;

   /**
    * Stream of the part most recently opened by loadPart; run() closes it once the bytes are
    * already in the buffer.
    */
   InputStream stream = null;

   /**
    * Set when loadPart cannot allocate or fill the chapter buffer.
    */
   boolean failed = false;

   /**
    * Class used for getResourceAsStream, so paths starting with "/" resolve from the root of the
    * application's resources.
    */
   Class owner = null;

   private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);

   /**
    * Only prepares the screen; loading starts when run() is called. The caption reads
    * game.chapterNames at chapterIndex - 1, so chapterIndex must already be set, counting from 1.
    */
   public ChapterLoader(DictionaryApp game, Display display, int width, int height, int part) {
      super();

      this.game = game;
      this.part = part;
      owner = this.getClass();
      this.display = display;
      this.height = height;
      this.width = width;
      // The bar is inset by one eighth of the width on each side and sits at half the height; with
      // width 176, barX is 22 and barWidth is 176 - 44 = 132.
      barX = width >> 3;
      barY = height  >> 1;
      barWidth = width - ((width>> 3) << 1);
      barHeight = 10;
      message = "Loading " + game.chapterNames[game.chapterIndex - 1];
      addCommand(cancelCommand);
      setCommandListener(this);
   }

   /**
    * Draws the caption and a fill proportional to segmentIndex / segmentLimit, then returns
    * control to the app screen once loading has finished or been cancelled.
    */
   protected void paint(Graphics graphics) {
      try {
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, width, height);
         graphics.setColor(0);
         // Clips drawing to the caption and bar area plus a 2 pixel margin.
         graphics.setClip(barX - 2, barY - game.lineHeight - 2, (barWidth + 4), barHeight + game.lineHeight + 4);
         graphics.setFont(game.font);
         graphics.drawString(message, barX, barY - game.lineHeight, 0);
         graphics.setColor(0);
         graphics.drawRect(barX, barY, barWidth, barHeight);
         graphics.setColor(204);
         // The inner width is the bar width minus 3; with width 176 that is 129 pixels, so verse
         // 143 of 286 fills 143 * 129 / 286 = 64 pixels.
         int fill = segmentIndex * (width - (barX << 1) - 3) / segmentLimit;
         graphics.fillRect(barX + 2, barY + 2, fill, 7);
         // paint() is the place where the display goes back to the app after run() sets
         // chapterReady or the user cancels.
         if (cancelled || (game.chapterReady)) {
            game.repaint();
            display.setCurrent(game);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }


   /**
    * Drops the previous chapter buffer before the starting part is loaded, so the old array can be
    * reclaimed before the new one is allocated.
    */
   private void loadCurrent() {
        game.chapterBytes = null;
        game.loadedPart = 1;
        loadPart(part);
   }
   
   /**
    * Part 1 lives in "/bin/<chapter>.bin" and part n in "/bin/<chapter>-<n-1>.bin", so part 3 of
    * chapter 7 is "/bin/7-2.bin". A missing resource leaves stream null, which run() reports as a
    * corrupt installation. Each call allocates a fresh buffer of game.bufferSize, and bytesRead
    * records how much of it is valid. A failure sets failed instead of throwing.
    */
   public void loadPart(int index)
   {
      stream = null;

      game.bytesRead = 0;
      game.loadedPart = (short)index;
      if(index == 1)
         stream = owner.getResourceAsStream("/bin/" + game.chapterIndex + ".bin");
      else
         stream = owner.getResourceAsStream("/bin/" + game.chapterIndex + "-" + (index - 1) + ".bin");
       try {
         game.chapterBytes = new byte[game.bufferSize];
         game.bytesRead = game.readData(game.chapterBytes, stream);
       } catch (Exception exception) {
         failed = true;
         exception.printStackTrace();
       }
   }

   

   /**
    * Builds the whole line table for the chapter. Positions are tracked twice: bytePos,
    * segmentStart and strlen index chapterBytes, while k and m index the pending line buffer
    * (lineChars for links, lineLetters for verses). On a wrap or a newline, the byte range from
    * segmentStart to the break is stored as a segment, and page breaks follow from the accumulated
    * lineY. Every failure path shows the app again with the chapter marked not ready.
    */
   public void run() 
   {
      // failed is set only by loadPart, so this branch reports an earlier load whose buffer could
      // not be filled.
      if(failed)
      {
         game.showMessage("Could not load chapter! Not enough memory", "Could not load chapter", 1);
         game.display.setCurrent(game);
         return;
      }
      // Loads the starting part; its stream is checked at the top of the part loop below.
      loadCurrent();
      try {
         short count = 0;
         int chapIndex = 0;
         boolean inVerseSeg = false;
         boolean linkStart = false;
         boolean titleChecked = false;
         int k = 0;
         int bytePos = 0;
         int segmentStart = 0;
         int m = 0;
         int spaceChar = 0;
         int absolutePos = 0;
         int rangeValue = 0;
         int strlen = 0;
         int lineNo = 1;

         game.titleStart = 0;
         game.titleEnd = 0;

         
         game.verseCount = 0;

         game.segmentCount = 0;
         game.lastPage = 1;
         int lineY = game.lineY;
         int lineHeight = game.lineHeight;
         // Chapters 1 and 9 start their first page at y = 2 instead of the app's usual first line
         // position.
         lineY = (game.chapterIndex == 1 
               || game.chapterIndex == 9) ? 2 : game.lineY;
         int lineWidth = 0;
         int lineSize = 0;

         int startY = game.startY;

         char lineChars[] = null;
         short lineLetters[] = null;
         // Lines wrap at the screen width minus both margins and one 'A' width (code 65) of slack.
         int textWidth = width - game.rightMargin - game.leftMargin

               - (game.charWidths[65]);
         
         if (game.chapterIndex == 1 || game.chapterIndex == 9) {
            startY += game.padding / game.lineHeight;
         }
         try {
            // lineChars gets one slot per pixel of textWidth and lineLetters a fixed 350; a failed
            // allocation aborts with a message.
            lineSize = textWidth + 1;
            lineChars = new char[lineSize];
            lineLetters = new short[350];
         } catch (Exception exception) {
            game.showMessage("Could not load chapter! Not enough memory.",
                  "Out of memory", 1);
            game.repaint();
            display.setCurrent(game);
            return;
         }
         // verseStarts entries are written only while zero, so the first 300 are cleared first;
         // each verse can then record the index of its first segment.
         for (int idx = 0; idx < 300; idx++) {
            game.verseStarts[idx] = 0;
         }
         // One pass per part file. After a part is parsed, the next one is loaded into
         // chapterBytes and the loop continues; the loop ends after the last part.
         for (count = 1; count <= game.binParts[game.chapterIndex - 1]; ++count) {
            try
            {
               // A part whose resource was not found ends loading with an error and sets
               // cancelled, so paint() also returns to the app.
               if (stream == null) {
                  game.segmentCount = 0;
                  game.stopped = true;
                  game.chapterReady = false;
                  game.chapterActive = false;
                  game.showMessage("Could not load chapter! Installation seems to be corrupt", 
                        "Could not load chapter", 1);
                  cancelled = true;
                  game.repaint();
                  display.setCurrent(game);
                  return;
               }
            } catch (Exception exception) {
               exception.printStackTrace();
               return;
            } finally {
               // the part is already read into chapterBytes
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (Exception exception) {
                     exception.printStackTrace();
                     return;
                  }
               }
            }
            
            // Each line's width starts at one space width, so the wrap test keeps room for it.
            lineWidth = game.charWidths[32];
            inVerseSeg = false;
            for (bytePos = 0; bytePos < game.bytesRead; ++bytePos) {
               // A cancel clears the app's chapter state and ends the thread without building a
               // title.
               if (cancelled) {
                  game.stopped = true;
                  game.chapterReady = false;
                  game.segmentCount = 0;
                  game.chapterActive = false;
                  game.chapterBytes = null;
                  return;
               }
               
               // The Cancel command sets chapterBytes to null, so parsing stops if the buffer
               // disappears.
               if(game.chapterBytes == null) break;
               
               // header tag "<s" carrying the title and the number of segments
               if (part == 1 && !titleChecked) {
                  titleChecked = true;
                  // The header starts with "<s", then the title in double quotes and a quoted
                  // verse count. Only the very first byte of part 1 is tested, and only once per
                  // run.
                  if (bytePos == 0 && game.chapterBytes[bytePos] == 60
                        && game.chapterBytes[bytePos+1] == 115
                        && game.titleStart == 0) {
                     int pos;
                     game.titleStart = 5;
                     // Scans until the following byte is a double quote (34), so titleEnd is the
                     // index of that quote.
                     for (pos = 5; game.chapterBytes[pos + 1] != (byte) 34; ++pos);
                     game.titleEnd = pos + 1;
                     pos = pos + 6;
                     game.verseCount = 0;
                     // Reads decimal digits until the byte after the current one is a quote. For
                     // "12" it adds 1 and multiplies to get 10, then adds 2 to give 12; a single
                     // digit skips the loop.
                     while (game.chapterBytes[pos + 1] != (byte) 34) {
                        game.verseCount += game.chapterBytes[pos] - 48;
                        game.verseCount *= 10;
                        ++pos;
                     }
                     game.verseCount += game.chapterBytes[pos] - 48;
                     // Moves past the quote that ends the count; the loop increment skips one more
                     // byte.
                     bytePos = pos + 2;
                     // From here the progress bar counts real verses instead of the default.
                     segmentLimit = game.verseCount;
                     repaintEvery = segmentLimit >> 1;
                     segmentIndex = 1;    
                     continue;
                  }
               }
               // A "<r" tag opens a verse segment. It is honoured only in modes 0 and 2, and only
               // when no verse segment is already open.
               if (!inVerseSeg 
                     && game.chapterBytes[bytePos] == (byte) '<' 
                     && game.chapterBytes[bytePos+1] == (byte) 'r') {                
                  if(game.chapterMode == 0 || game.chapterMode == 2) {
                     inVerseSeg = true;
                     linkStart = false;
                     lineWidth = game.charWidths[32];
                     chapIndex++;
                     // Skips the tag bytes; verses after the first skip one extra byte before
                     // their text starts.
                     bytePos += 3;
                     segmentStart = bytePos;
                     if (chapIndex > 1) {
                        ++bytePos;
                        segmentStart = bytePos;
                     }
                     segmentIndex = chapIndex;
                     
                     // Repaints the bar only on multiples of repaintEvery, which keeps redraws
                     // rare.
                     if(segmentIndex % repaintEvery == 0) repaint();                        
                     
                     // Records the segment count at the verse's first line, so verse n can later
                     // be located through verseStarts[n].
                     if (game.verseStarts[chapIndex] == 0)
                        game.verseStarts[chapIndex] = (short)game.segmentCount;
                  }                    
               }


               // A "<a" tag opens a link segment in modes 0 and 1. In mode 1, each link also
               // counts as a new verse for verseStarts and the progress bar.
               if (!linkStart && game.chapterBytes[bytePos] == (byte) '<' 
                     && game.chapterBytes[bytePos+1] == (byte) 'a') {
                  if(game.chapterMode == 0 || game.chapterMode == 1) {
                     linkStart = true;
                     inVerseSeg = false;
                     lineWidth = game.charWidths[32];
                     if(game.chapterMode == 1) chapIndex += 1;           
                     // Looks for '>' (62) at offsets 6 to 8 from the tag start and moves bytePos
                     // onto it; if none is found, bytePos stays at the tag.
                     for (int pos = bytePos + 5; pos < bytePos + 8; ++pos) {
                        if (game.chapterBytes[pos+1] == 62) {
                           bytePos = pos + 1;
                           break;
                        }
                     }
                     // The text starts one byte after the position reached, and bytePos is moved
                     // onto that first text byte.
                     segmentStart = bytePos + 1;
                     ++bytePos;
                     if(game.chapterMode == 1) {
                        if (game.verseStarts[chapIndex] == 0)
                           game.verseStarts[chapIndex] = (short)game.segmentCount;
                        segmentIndex = chapIndex;
                     }     
                  } 
               }                 
               
               // The byte is read unsigned (0 to 255), so codes above 127 can be compared and used
               // as indexes.
               spaceChar = game.chapterBytes[bytePos] & 0xFF;

               // remember the last position where the line may be broken
               if (inVerseSeg) {
                  // In verses only spaces are break points, and only while the line still fits;
                  // strlen keeps the byte position and m the buffer position of that break.
                  if (spaceChar == 32 && lineWidth <= textWidth) {
                     strlen = bytePos;
                     m = k;                                                
                  }
               } else if (linkStart) {
                  // Links may also break at a newline, parentheses, hyphen, comma, exclamation
                  // mark, semicolon, double quote, colon or full stop.
                  if (spaceChar == 32 
                        || spaceChar == 10 
                        || spaceChar == 40 
                        || spaceChar == 41
                        || spaceChar == 45 
                        || spaceChar == 44 
                        || spaceChar == 33
                        || spaceChar == 59 
                        || spaceChar == 34 
                        || spaceChar == 58 
                        || spaceChar == 46)                      
                  
                     if (linkStart && lineWidth <= textWidth) {
                        strlen = bytePos;
                        m = k;
                     }
               }

               // line is full: store the text up to the last break as a segment
               if ((linkStart || inVerseSeg) && lineWidth >= textWidth && m != 0) {
                  // A leading newline or space is not stored as part of the line.
                  if (game.chapterBytes[segmentStart] == 0xa) {
                     ++segmentStart;
                  } else if(game.chapterBytes[segmentStart] == 32) {
                     ++segmentStart;
                  }

                  // Clamps the start so the stored length is never negative.
                  if (strlen < segmentStart) segmentStart = strlen;                  
                  absolutePos = (strlen - segmentStart);                                    
                  // Packs the line as start << 10 | length, so a length must stay below 1024;
                  // start 1500 and length 37 give 1536000 | 37 = 1536037. Slot 0 is never used
                  // because the count is incremented before each store.
                  rangeValue = (segmentStart << 10);
                  game.segmentRanges[++game.segmentCount] = absolutePos | rangeValue;
                  game.segmentVerse[game.segmentCount] = (short) chapIndex;
                  game.segmentParts[game.segmentCount] = (short) part;

                  // Type 1 marks a verse line and type 2 a link line.
                  if (inVerseSeg) {
                     game.segmentTypes[game.segmentCount] = (char) 1;
                  } else {
                     game.segmentTypes[game.segmentCount] = (char) 2;
                  }
                  
                  // Advances the vertical position by the height of the stored line: 26 pixels for
                  // all lines in mode 2 and for verse lines in mode 0, and the app's lineHeight
                  // for link lines.
                  if (game.chapterMode == 2) {
                     lineY += 26;
                     lineHeight = 26;
                  } else if (game.chapterMode == 0) {
                     if (linkStart) {
                        lineHeight = game.lineHeight;
                        lineY += game.lineHeight;
                     } else if(inVerseSeg) {
                        lineHeight = 26;
                        lineY += 26;
                     }
                  } else if (game.chapterMode == 1) {
                     lineHeight = game.lineHeight;
                     lineY += game.lineHeight;
                  }

                  // When the next line would reach the bottom margin, a new page begins;
                  // pageStarts[n] holds the segment count where page n starts, and lineY restarts
                  // at 2.
                  if (lineY + lineHeight >= height
                        - game.bottomMargin) {                
                     lineNo += 1;
                     game.pageStarts[lineNo] = (short)game.segmentCount;
                     lineY = 2;
                  }

                  // move the text after the break to the start of the buffer
                  lineWidth = game.charWidths[32];                  
                  // Copies entries m to k-1 to the front of the buffer and recomputes lineWidth
                  // with the same width rules used when characters are appended.
                  int dest = 0;
                  for (int src = m; src < k; ++src) {
                     if (linkStart) {
                        char c = lineChars[src];
                        lineChars[dest] = lineChars[src];
                        if (c >= 0 
                              && c <= 126)
                           lineWidth = lineWidth 
                                 + game.charWidths[c];
                     } else if (inVerseSeg) {
                        if (lineLetters[src] != 35) {
                           lineLetters[dest] = lineLetters[src];
                        }
                        if (lineLetters[src] < 240 && lineLetters[src] != 35) {
                           if (lineLetters[src] == 38)
                              lineWidth += 6;
                           else
                              lineWidth += 8;
                        }
                     }
                     dest++;
                  }
                  k = dest;

                  if (strlen < segmentStart) strlen = segmentStart;

                  // Sets where the next line starts in chapterBytes. It starts at the break, or
                  // one past it when the only carried-over entry is a newline in a link or a code
                  // 1 in a verse; in those cases that entry is discarded.
                  if (k == 0) {
                     segmentStart = strlen;
                     lineWidth = game.charWidths[32];
                  } else if (k == 1 && lineChars[0] == 0xa && linkStart) {
                     k = 0;
                     segmentStart = strlen + 1;
                     lineWidth = game.charWidths[32];
                  } else if (k == 1 && lineChars[0] == 0x1 && inVerseSeg) {
                     k = 0;
                     segmentStart = strlen + 1;
                  } else {
                     segmentStart = strlen;
                  }
                  // If the current byte is itself a break point, it becomes the new candidate
                  // break.
                  if (inVerseSeg) {
                     if (spaceChar == 32)
                        strlen = bytePos;
                  } else if (linkStart) {
                     if (spaceChar == 32 
                           || spaceChar == 10 
                           || spaceChar == 40 
                           || spaceChar == 41
                           || spaceChar == 45 
                           || spaceChar == 44 
                           || spaceChar == 33
                           || spaceChar == 59 
                           || spaceChar == 34 
                           || spaceChar == 58 
                           || spaceChar == 46) {
                        strlen = bytePos;
                     }
                  }

               }
               
               // end of line: store the rest of the text as a segment
               if ((linkStart || inVerseSeg) 
                     && game.chapterBytes[bytePos] == (byte) 0xa) {
                  
                  if (game.chapterBytes[segmentStart] == 0xa) {
                     ++segmentStart;
                  } else if(game.chapterBytes[segmentStart] == 32) {
                     ++segmentStart;
                  }
                  
                  boolean splitLine = false;
                  // Only a non-empty buffer produces a segment, so blank lines store nothing.
                  if (k > 0) {
                     if (bytePos < segmentStart) segmentStart = bytePos;                     
                     absolutePos = (bytePos - segmentStart);
                     rangeValue = (segmentStart << 10);
                     
                     game.segmentRanges[++game.segmentCount] = absolutePos | rangeValue;
                     game.segmentVerse[game.segmentCount] = (short) chapIndex;
                     game.segmentParts[game.segmentCount] = (short) part;
                     if (inVerseSeg) {
                        game.segmentTypes[game.segmentCount] = (char) 1;
                     } else {
                        game.segmentTypes[game.segmentCount] = (char) 2;
                     }
                     // A verse line within 15 pixels of the full width is followed by an extra
                     // type 1 entry with a fixed range value, which takes up one more 26 pixel
                     // line.
                     if (inVerseSeg && lineWidth + 15 >= textWidth) {
                        game.segmentRanges[++game.segmentCount] = -193535;
                        game.segmentTypes[game.segmentCount] = (char) 1;
                        game.segmentVerse[game.segmentCount] = (short) chapIndex;
                        game.segmentParts[game.segmentCount] = (short) part;
                        lineY += 26;
                        splitLine = true;
                     }
                  }
                  k = 0;
                  lineWidth = game.charWidths[32];    
                  // The gap after a paragraph depends on mode and segment type, and no gap follows
                  // the last verse (segmentIndex equal to segmentLimit). In mode 0, link
                  // paragraphs get 4 extra pixels and verse paragraphs 2, unless the extra entry
                  // was added.
                  if (game.chapterMode == 2) {
                     if(segmentIndex != segmentLimit) {
                        lineY += 26;
                        lineHeight = 26;
                     }
                  } else if (game.chapterMode == 0) {
                     if (linkStart) {
                        if(segmentIndex != segmentLimit) {
                           lineHeight = 26;
                           lineY += game.lineHeight;
                           lineHeight += 2 + 2;
                           lineY += 2 + 2;
                        }
                     } else if (inVerseSeg) {
                        lineHeight = game.lineHeight;
                        lineY += 26;
                        if(!splitLine) {
                           lineHeight += 2;
                           lineY += 2;
                        }
                     }
                  } else if(game.chapterMode == 1 && segmentIndex != segmentLimit) {
                     lineHeight = game.lineHeight;
                     lineY += game.lineHeight;
                  }           
                  
                  
                  // With the extra entry, the new page starts one segment earlier so both entries
                  // stay together, and lineY starts at 26 to account for the first of them.
                  if (lineY + lineHeight >= height
                        - game.bottomMargin) {
                     lineNo += 1;
                     if(splitLine) {
                        game.pageStarts[lineNo] = (short)(game.segmentCount - 1);
                        lineY = 26;
                     } else {
                        game.pageStarts[lineNo] = (short)game.segmentCount;
                        lineY = 2;
                     }
                  }
                  linkStart = false;
                  inVerseSeg = false;
               } else if (game.chapterBytes[bytePos] == 0xa) {
                  k = 0;
                  lineWidth = game.charWidths[32];
                  linkStart = false;
                  inVerseSeg = false;
               }
               
               // Appends the current byte to the pending line. Link text uses font widths for
               // codes 0 to 126. Verse text skips '#' (35), counts '&' (38) as 6 pixels and other
               // codes below 240 as 8, while codes 240 and above add no width.
               if (spaceChar >= 0 
                     && spaceChar <= 126 
                     && linkStart) {
                  lineChars[k++] = (char) spaceChar;
                  lineWidth = lineWidth + game.charWidths[spaceChar];
               } else if (inVerseSeg) {
                  if (spaceChar != 35) {
                     lineLetters[k] = (short) spaceChar;
                     k += 1;
                  }
                  if (spaceChar < 240 
                        && spaceChar != 35) {
                     if (spaceChar == 38)
                        lineWidth = lineWidth + 6;
                     else
                        lineWidth = lineWidth + 8;
                  }
               }
            }
            // Marks the end of the last page as one past the last segment.
            game.pageStarts[lineNo + 1] = (short) (game.segmentCount + 1);
   
            game.segmentParts[game.segmentCount] = (short) part;
            
            ++part;
            if (part <= game.binParts[game.chapterIndex - 1]) {
               // Leaves one spare segment slot between parts, tagged with the next part number,
               // before the next file is loaded.
               ++game.segmentCount;               
               game.segmentParts[game.segmentCount] = (short) part;
               linkStart = false;
               loadPart(part);
               continue;
            }
            break;
         }
         
         int titleBytePos, nameLength = 0, titleSize, titlePos, titleWidth;
         int nameWidth = 0;

         // The title is in the header of part 1, so for multi-part chapters that part is loaded
         // into chapterBytes again.
         if(game.binParts[game.chapterIndex - 1] != 1)
            loadPart(1);


         char titleChars[];

         // The title buffer starts with " (" and gets ")" after the copied title bytes; titleWidth
         // starts with the widths of those three characters.
         titleChars = new char[(textWidth - game.charWidths[65])];

         titleChars[0] = 32;

         titleChars[1] = 40;

         titleWidth = game.charWidths[32] + game.charWidths[40] + game.charWidths[41];

         nameLength = game.chapterNames[game.chapterIndex - 1].length();

         try {

            byte[] nameBytes;

            nameBytes = game.chapterNames[game.chapterIndex - 1].getBytes("UTF-8");
            // Measures the chapter name by its UTF-8 bytes; if that throws, the name length plus
            // 10 is used as an estimate.
            for (int idx = 0; idx < nameLength; ++idx)
               nameWidth += game.charWidths[nameBytes[idx]];
         } catch (Exception exception) {
            nameWidth = nameLength + 10;
     
         }

         titleSize = titleChars.length;
         // Copies title bytes from titleStart + 1 up to titleEnd - 1, stopping at a double quote
         // or when only room for the closing ")" is left.
         for (titleBytePos = game.titleStart + 1, rangeValue = game.titleEnd - 1, titlePos = 2; titleBytePos <= rangeValue; ++titleBytePos) {
            if (game.chapterBytes[titleBytePos] == (byte) 34)
               break;
            else {
               titleWidth += game.charWidths[game.chapterBytes[titleBytePos] & 0xFF];
               titleChars[titlePos] = (char) (game.chapterBytes[titleBytePos] & 0xFF);
               if ((titlePos + 2) > titleSize || game.chapterBytes[titleBytePos] == (byte) 34)
                  break;
               else {
                  titlePos++;
               }
            }
         }
         titleChars[titlePos] = (char) 41;
         // If the name and title fit the text width, the result is "<n>. <name> (<title>)".
         // Otherwise the name is dropped, giving "<n>. (<title>)", for example "3. (" plus the
         // title plus ")" for chapter 3.
         if (titleWidth + nameWidth + 5 
               <= (textWidth - game.charWidths[65])) {
            game.chapterTitle = game.chapterIndex + ". "
         + game.chapterNames[game.chapterIndex - 1] + new String(titleChars, 0, titlePos + 1);

         } else
            game.chapterTitle = game.chapterIndex + "." + new String(titleChars, 0, titlePos + 1);

         // The last page number is the number of page breaks plus one.
         game.lastPage = lineNo;
         game.chapterReady = true;
         game.busy = false;

         // A cancel that arrives after parsing has finished still discards the result.
         if (cancelled) {
            game.stopped = true;
            game.chapterReady = false;
            game.segmentCount = 0;
            game.chapterActive = false;
            game.chapterBytes = null;
         }

         if (!cancelled && !game.chapterReady)
            return;

         // Adds the reading commands. The bookmark commands depend on showBookmarks: go-to and
         // delete when it is set, set-bookmark otherwise.
         if (game.chapterReady) {            
            game.addCommand(game.commands.chaptersCommand);
            game.addCommand(game.commands.searchCommand);
            game.addCommand(game.commands.viewCommand);
            if(game.showBookmarks) {
               game.removeCommand(game.commands.setBookmarkCommand);
               game.addCommand(game.commands.goToBookmarkCommand);
               game.addCommand(game.commands.deleteBookmarkCommand);
            } else {
               game.removeCommand(game.commands.deleteBookmarkCommand);
               game.removeCommand(game.commands.goToBookmarkCommand);
               game.addCommand(game.commands.setBookmarkCommand);
            }
         }
         game.repaint();
         display.setCurrent(game);
         } 
         catch (OutOfMemoryError me) {
            game.showMessage("Could not load chapter! Out of memory?",  "Could not load chapter", 1);
            game.chapterBytes = null;
            game.chapterTitle = null;
            game.stopped = true;
            game.ready = false;
            game.chapterReady = false;
            game.segmentCount = 0;
            game.chapterActive = false;
            game.repaint();
            display.setCurrent(game);
       } catch (Exception e) {
          e.printStackTrace();
            game.chapterBytes = null;
            game.chapterTitle = null;
            game.stopped = true;
            game.ready = false;
            game.chapterReady = false;
            game.segmentCount = 0;
            game.chapterActive = false;
            game.repaint();
            display.setCurrent(game);
       }
   }

   /**
    * Only sets the flag; run() and paint() act on it.
    */
   public void cancel() {
      cancelled = true;
   }

   /**
    * Resets the app's chapter state directly, clears the pending chapter and shows the app, while
    * run() exits at its next cancelled check.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command == cancelCommand) {
         cancel();
         game.chapterBytes = null;
         game.pendingChapter = -1;
         game.chapterActive = false;
         game.chapterReady = false;
         game.segmentCount = 0;
         game.chapterTitle = null;
         game.stopped = true;
         game.repaint();
         display.setCurrent(game);
      }
   }

}
