import static org.junit.Assert.assertNotNull;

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

	/** Back to the chapter list as a user goes: Cancel on the search results, Chapters on a chapter. */
	static void home() throws Exception {
		if (app.display.getCurrent() instanceof SearchCanvas)
			press(app.display.getCurrent(), "Cancel");
		if (!DictionaryApp.listView)
			press(app, "Chapters");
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

	static Command command(Displayable screen, String label) throws Exception {
		for (int i = 0; i < commands(screen).size(); i++)
			if (((Command) commands(screen).elementAt(i)).getLabel().equals(label))
				return (Command) commands(screen).elementAt(i);
		return null;
	}

	/** Chooses the screen's command with this label, once it offers it, as its menu does: on the phone's event thread. */
	static void press(final Displayable screen, String label) throws Exception {
		for (int i = 0; i < 500 && command(screen, label) == null; i++)
			Thread.sleep(10);
		final Command command = command(screen, label);
		assertNotNull("no command " + label + " on " + screen, command);
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		final CommandListener commandListener = (CommandListener) listener.invoke(screen);
		serially(new Runnable() {
			public void run() {
				commandListener.commandAction(command, screen);
			}
		});
	}

	/** Runs this on the phone's event thread, between its paints, and waits for it. */
	static void serially(final Runnable task) throws Exception {
		final boolean[] done = new boolean[1];
		app.display.callSerially(new Runnable() {
			public void run() {
				task.run();
				done[0] = true;
			}
		});
		for (int i = 0; i < 500 && !done[0]; i++)
			Thread.sleep(10);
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
