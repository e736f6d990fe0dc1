import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, as the phone starts the
 * MIDlet, and drives its screens the way the phone does.
 */
final class Phone {
  /** Titles of the screens shown, in order, since the emulator started. */
  static final Vector<String> titles = new Vector<String>();
  private static boolean started = false;

  interface Condition {
    boolean holds() throws Exception;
  }

  /** The running game, started on the first call and shown at its main menu. */
  static synchronized Game game() throws Exception {
    if (!started) {
      started = true;
      Thread recorder = new Thread() {
	public void run() {
	  Displayable last = null;
	  while (true) {
	    Object midlet = MIDletBridge.getCurrentMIDlet();
	    if (midlet instanceof Game && ((Game) midlet).display != null) {
	      Displayable now = ((Game) midlet).display.getCurrent();
	      if (now != null && now != last) titles.add(now.getTitle());
	      last = now;
	    }
	    try { Thread.sleep(10); } catch (InterruptedException e) { return; }
	  }
	}
      };
      recorder.setDaemon(true);
      recorder.start();
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
      // The phone's application list, from which the game is started again after "Konec".
      Launcher.addMIDletEntry(new MIDletEntry("yoptris", Game.class));
    }
    final Game game = (Game) MIDletBridge.getCurrentMIDlet();
    waitFor("the main menu", () -> game.display.getCurrent() == game.menu);
    return game;
  }

  static Displayable current() {
    return ((Game) MIDletBridge.getCurrentMIDlet()).display.getCurrent();
  }

  static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " on " + current());
      Thread.sleep(20);
    }
  }

  /** Waits until the screen of this title is shown and returns it. */
  static Displayable waitForScreen(final String title) throws Exception {
    waitFor("the screen \"" + title + "\"",
	() -> current() != null && title.equals(current().getTitle()));
    return current();
  }

  /** Chooses an entry of the main menu with the list's select command. */
  static void choose(String entry) throws Exception {
    MainMenu menu = ((Game) MIDletBridge.getCurrentMIDlet()).menu;
    for (int i = 0; i < menu.size(); i++)
      if (menu.getString(i).equals(entry)) menu.setSelectedIndex(i, true);
    menu.commandAction(List.SELECT_COMMAND, menu);
  }

  /** Gives the screen's own command of this label to the screen's listener. */
  static void press(Displayable screen, String label) throws Exception {
    Vector<?> commands = (Vector<?>) call(screen, Displayable.class, "getCommands");
    for (Object command : commands)
      if (((Command) command).getLabel().equals(label)) {
	((CommandListener) call(screen, Displayable.class, "getCommandListener"))
	    .commandAction((Command) command, screen);
	return;
      }
    throw new AssertionError("no command " + label + " on " + screen.getTitle());
  }

  /** Presses a key on a game screen, GameView or GameCanvas, from whichever class loader. */
  static void key(Object canvas, int keyCode) throws Exception {
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
  }

  /** Reads a field, private or not, of the object's class or its superclasses. */
  static Object field(Object target, String name) throws Exception {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
	Field field = type.getDeclaredField(name);
	field.setAccessible(true);
	return field.get(target);
      } catch (NoSuchFieldException e) { }
    }
    throw new NoSuchFieldException(name);
  }

  private static Object call(Object target, Class<?> type, String name) throws Exception {
    Method method = type.getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(target);
  }

  /** Cells of a game screen's board as "x,y " pairs: the falling piece's, or the landed ones. */
  static String cells(Object canvas, boolean landed) throws Exception {
    Object renderer = field(canvas, "renderer");
    StringBuilder cells = new StringBuilder();
    synchronized (renderer) {
      byte[][] grid = (byte[][]) field(field(renderer, "state"), "grid");
      for (int y = 0; y < 19; y++)
	for (int x = 0; x < 10; x++)
	  // A falling piece's cells hold 1 to 7, landed cells 8 to 14.
	  if ((grid[x][y] & 0x0F) != 0 && (grid[x][y] & 0x0F) >= 8 == landed) cells.append(x + "," + y + " ");
    }
    return cells.toString();
  }
}
