/*
 * Shows a numbered list of seven entries on a custom canvas, with a pointer image beside the
 * selected entry, and opens a separate form for the chosen entry. Keys, pointer taps and the View
 * command all move or act on selectedIndex, and cursorY is kept in step with it so paint draws the
 * pointer beside that entry. Each form gets its own Back command that returns to this canvas,
 * while the canvas Back command returns to the application's main screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class AboutCanvas extends Canvas implements CommandListener {
	//the application object
	private DictionaryApp app;
	private Form form=null;
		
	private final int itemCount = 7;
	
	//aboutus
	private String[] items={
	"About Us"," "," "," "," "," "," "
	};
	
	/**
	 * One-based index of the highlighted entry, kept between 1 and itemCount by the key handlers.
	 */
	private int selectedIndex;
	
	//cursor position
	private int cursorY,firstItemY;
	/**
	 * Pointer y for the last entry; indexAt and pointerPressed use it as the lower edge of the
	 * tappable area.
	 */
	int lastItemY = 0;
	
	
	String pendingText =null;

	//canvas dimension
	int canvasWidth, canvasHeight;

	
	//title boundaries
	String title;
	int titleWidth;
	
	    
	//general commands
	private final Command viewCommand=new Command("View",Command.SCREEN,1);	
	private final Command backCommand=new Command("Back",Command.BACK,2);
	/**
	 * This is a separate Back object from backCommand so commandAction can tell a form's Back,
	 * which returns here, from the canvas Back, which leaves to the app.
	 */
	private final Command formBackCommand=new Command("Back",Command.BACK, 1);
	
	
	/** Creates a new instance of AboutCanvas. */
	public AboutCanvas(DictionaryApp application) {
		//init fields
		canvasWidth=canvasHeight=0;
		title= "About Section";
		titleWidth=0;
		app=application;
		
		canvasHeight=application.screenHeight;
		canvasWidth=application.screenWidth;

		selectedIndex = 1;
		firstItemY=application.lineHeight+1;
		// The pointer sits half a line below the first item's top, raised by 4 pixels; with
		// lineHeight 20 this gives 21 + 10 - 4 = 27.
		cursorY=firstItemY+(app.lineHeight>>1)-4;
		// Continuing the example, 27 + 20 * 6 = 147 is the pointer position for entry 7.
		lastItemY = firstItemY+(app.lineHeight>>1)-4+(app.lineHeight*(itemCount-1));
		titleWidth=app.font.stringWidth(title);

		//add commands
		addCommand(viewCommand);
		addCommand(backCommand);
		
		//the canvas will listen to its own command
		setCommandListener(this);
	}
	
	protected void paint(Graphics g) {		


		g.setColor(0xffffff);
		g.fillRect(0,0,canvasWidth,canvasHeight);


				//draw menu items
		g.setColor(0x000000);

		// Items are drawn before the title and the pointer is drawn last so it stays on top of the
		// text.
		drawItems(g);
		
		
		//draw title with green color
		g.setColor(0x009910);
		g.setFont(app.font);
		// Centres the title using the width cached in the constructor, e.g. (176 - 100) >> 1 = 38.
		g.drawString(title,(canvasWidth-titleWidth)>>1,0,0);

		//paint pointer
		g.drawImage(app.pointerImage,0,cursorY,Graphics.TOP|Graphics.LEFT);
		
	}								

			
	/** Manages all commands associated with the canvas */
	public void commandAction(Command c, Displayable s) {

		if(c==backCommand)
			app.display.setCurrent(app);
		else if(c==viewCommand)					
			activateSelected();
		else if(c==formBackCommand)
			app.display.setCurrent(this);
	}
	
	private void drawItems(Graphics g){

		int y = firstItemY;
		for(int i = 0; i < itemCount; i++){
			// Labels are one-based, so items[0] is shown as "1. About Us".
			g.drawString((i+1)+". "+items[i], 5, y, 0);
			y += app.lineHeight;
		}
	}

	public final void keyPressed(int keyCode) {

		int action = getGameAction(keyCode);
		// Pound and star are raw key codes, so they are mapped to FIRE here before the switch.
		if (keyCode == KEY_POUND || keyCode == KEY_STAR) // key codes, not game actions
			action = FIRE;

		//line feed, enter or the number 5 key opens the selected item
		if(keyCode==10 || keyCode==13 
			|| keyCode ==Canvas.KEY_NUM5)
		{
			activateSelected();
			return;
		}
		

		switch (action) {

		case UP:
			// Stops the pointer from moving above the first entry's position, and the index check
			// keeps selectedIndex at 1 or more.
			if(cursorY-app.lineHeight >= firstItemY+(app.lineHeight>>1)-4){
				if(selectedIndex-1 >= 1){
					cursorY -= app.lineHeight;
					selectedIndex--;
					repaint();
				}
			}
			break;

		case DOWN:
			// Moving down stops at itemCount, so the pointer never goes past entry 7.
			if(selectedIndex+1 <= itemCount){
				cursorY += app.lineHeight;
				selectedIndex++;
				repaint();
			}
			break;

		case FIRE:
		case KEY_POUND:
		case KEY_STAR:
			activateSelected();
			break;
		
		}

	}

	/** Called when a key is repeated (held down). */
	public final void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		// Only UP and DOWN repeat, so holding a select key does not reopen a form over and over.
		if(action==UP || action ==DOWN)
		{
			keyPressed(keyCode);
		}
	}
	
	/**
	 * Gives the same pointer y that key moves produce for a one-based index, e.g. 27 + 20 * 2 = 67
	 * for index 3.
	 */
	private int itemY(int index){
	    //add half of the margin
	    return firstItemY+(app.lineHeight>>1)-4+ app.lineHeight * (index - 1);
	}

	private int indexAt(int x, int y){
		int tmpY = 0, i = 1;

		// Walks line-height bands from the top of the canvas; with lineHeight 20, y = 25 misses
		// the band 0..20, matches 20..40 on the second pass and returns 1.
		for(; tmpY <= lastItemY; i++){
			if( y >= tmpY && y <= tmpY+app.lineHeight)
				break;
			tmpY += app.lineHeight;
		}

		return i-1;
	}
	
	public void pointerPressed(int x, int y){
		if(y > 0 && y < lastItemY+app.lineHeight){
			selectedIndex = indexAt(x, y);

			cursorY = itemY(selectedIndex);
			repaint();
		}
	}
	
	private final void activateSelected(){

		switch (selectedIndex){
		
		case 1:
		Image fileicon = null;
		try{
			// If loading fails the exception is ignored and the item is built with a null image,
			// so the form still opens.
			fileicon=Image.createImage("/images/fileicon.png");
		}catch(IOException ioe){
		}
		form = new Form("About Quran Reader Pro");
		ImageItem file = new ImageItem("© www.vendor.example", fileicon, ImageItem.LAYOUT_DEFAULT | ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
		String ver = "Quran Reader Pro v4.3.4\nArabic with German Translation expire by sample_user \nAll rights reserved. Property of www.vendor.example"+"\nThis copy expires on: "+ DictionaryApp.expiryDate;
		TextField mail = new TextField("Email:", "reader@vendor.example", 22, TextField.EMAILADDR | TextField.UNEDITABLE);
		TextField link = new TextField("URL:", "www.vendor.example/", 27, TextField.URL | TextField.UNEDITABLE);
		
		form.append(file);
		form.append(ver);
		form.append(mail);
		form.append(link);

		form.addCommand(formBackCommand);
		// The form reports its commands back to this canvas, where formBackCommand restores the
		// canvas.
		form.setCommandListener(this);

		app.display.setCurrent(form);
		break;
		
		case 2:
		// Each remaining case builds a new form from its own strings, replacing the previous one
		// in form, and shows it the same way.
		form = new Form(" ");

		String readonly1 = " ";		
	
		form.append(readonly1);
		
		form.addCommand(formBackCommand);
		form.setCommandListener(this);

		app.display.setCurrent(form);
                break;
		
		case 3:
		form = new Form(" ");

		String infoText = " ";
		String jaxexpiry = " ";		
               
		form.append(infoText);
		form.append(jaxexpiry);
		
		form.addCommand(formBackCommand);
		form.setCommandListener(this);

		app.display.setCurrent(form);
                break;
		
		case 4:
		form = new Form(" ");

		String usingit = " ";
		TextField appdetail1  = new TextField("URL:", " ", 30, TextField.URL | TextField.UNEDITABLE);
		String detailtip = " ";	
                
		form.append(usingit);
		form.append(appdetail1);
		form.append(detailtip);
		
		form.addCommand(formBackCommand);
		form.setCommandListener(this);

		app.display.setCurrent(form);
                break;
		
		
		case 5:
		form = new Form(" ");

		String refnote = " ";        
	
		form.append(refnote);
		
		form.addCommand(formBackCommand);
		form.setCommandListener(this);

		app.display.setCurrent(form);
                break;
			
		case 6:
		form = new Form(" ");

		String notice = " ";        
	
		form.append(notice);
		
		form.addCommand(formBackCommand);
		form.setCommandListener(this);

		app.display.setCurrent(form);
                break;
		
		case 7:
		form = new Form(" ");

		String remark = " ";        
	
		form.append(remark);
		
		form.addCommand(formBackCommand);
		form.setCommandListener(this);

		app.display.setCurrent(form);
                break;
		}
	}
}
