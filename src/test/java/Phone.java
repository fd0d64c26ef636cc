import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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
			// The record store is held in memory, so records last only as long as this JVM. The
			// main screen is awaited for up to 5 seconds.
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
		// Displayable has no public way to list its commands, so the emulator's getCommands is
		// called by reflection.
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return (Vector) method.invoke(screen);
	}

	static Command command(Displayable screen, String label) throws Exception {
		// A copy, because the loader's thread may change the commands during the search.
		Vector commands = (Vector) commands(screen).clone();
		for (int i = 0; i < commands.size(); i++)
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
				return (Command) commands.elementAt(i);
		return null;
	}

	/** Chooses the screen's command with this label, once it offers it, as its menu does: on the phone's event thread. */
	static void press(final Displayable screen, String label) throws Exception {
		// Commands the loader's thread adds can come late, so this waits up to 5 seconds.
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

	/** A key press (key code), delivered on the phone's event thread as the phone does. */
	static void key(Displayable canvas, int keyCode) throws Exception {
		input(canvas, "keyPressed", new Class[] {int.class}, new Object[] {new Integer(keyCode)});
	}

	/** The key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	static void action(Displayable canvas, int action) throws Exception {
		key(canvas, ((Canvas) canvas).getKeyCode(action));
	}

	static void pointer(Displayable canvas, int x, int y) throws Exception {
		input(canvas, "pointerPressed", new Class[] {int.class, int.class}, new Object[] {new Integer(x), new Integer(y)});
	}

	private static void input(final Displayable canvas, String name, Class[] types, final Object[] values) throws Exception {
		// Only methods the canvas's own class declares are found; inherited ones are not.
		final Method method = canvas.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		serially(new Runnable() {
			public void run() {
				try {
					method.invoke(canvas, values);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Waits until the phone has handled what is asked of it so far (screens shown, paints). */
	static void settle() throws Exception {
		serially(new Runnable() {
			// An empty task queued behind the earlier ones: once it has run, so have they.
			public void run() {
			}
		});
	}

	/** Runs this on the phone's event thread, between its paints, and waits for it. */
	static void serially(final Runnable task) throws Exception {
		final Object[] done = new Object[1];
		// A failure in the task is carried back and thrown as an AssertionError on the test's
		// thread; the wait lasts up to 5 seconds.
		app.display.callSerially(new Runnable() {
			public void run() {
				try {
					task.run();
					done[0] = "done";
				} catch (Throwable failure) {
					done[0] = failure;
				}
			}
		});
		for (int i = 0; i < 500 && done[0] == null; i++)
			Thread.sleep(10);
		if (done[0] instanceof Throwable)
			throw new AssertionError(done[0]);
	}

	/** Paints the canvas as the phone does, on its event thread, and gives its pixels. */
	static int[] paint(final Displayable canvas) throws Exception {
		final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		final Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		serially(new Runnable() {
			public void run() {
				try {
					paint.invoke(canvas, image.getGraphics());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Pixels row by row: (x, y) is at y * width + x, as the tests index them.
		int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return pixels;
	}
}
