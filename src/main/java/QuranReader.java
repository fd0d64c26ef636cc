/*
 * Creates the main screen on the first start only, so a resume after pauseApp shows the same
 * DictionaryApp again.
 */
import javax.microedition.midlet.MIDlet;

/** The start: shows the main screen. */
public class QuranReader extends MIDlet {
	private DictionaryApp app = null;

	protected void startApp() {
		if (app == null)
			app = new DictionaryApp(this);
		app.display.setCurrent(app);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
