import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless, once a JVM, and works its screens as a user does. */
class Phone {
	static DictionaryApp app;

	static DictionaryApp start() throws Exception {
		if (app == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "QuranReader"});
			for (int i = 0; i < 500 && app == null; i++, Thread.sleep(10)) {
				Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				if (current instanceof DictionaryApp)
					app = (DictionaryApp) current;
			}
		}
		return app;
	}

	/** Waits until the screen shown is of this type, and gives it. */
	static Displayable waitFor(Class type) throws Exception {
		for (int i = 0; i < 1000; i++, Thread.sleep(10))
			if (type.isInstance(app.display.getCurrent()))
				return app.display.getCurrent();
		throw new AssertionError("shown: " + app.display.getCurrent() + ", not a " + type.getName());
	}

	static Vector commands(Displayable screen) throws Exception {
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return (Vector) method.invoke(screen);
	}

	/** Chooses the screen's command with this label, as its menu does. */
	static void press(Displayable screen, String label) throws Exception {
		for (int i = 0; i < commands(screen).size(); i++) {
			Command command = (Command) commands(screen).elementAt(i);
			if (command.getLabel().equals(label)) {
				Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
				listener.setAccessible(true);
				((CommandListener) listener.invoke(screen)).commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** Paints the canvas as the phone does, and gives its pixels. */
	static int[] paint(Displayable canvas) throws Exception {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, image.getGraphics());
		int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return pixels;
	}
}
