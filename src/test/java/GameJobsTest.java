/*
 * Drives the running game through MicroEmulator's headless phone, with one test for each job a
 * player does from the main menu: starting, playing, game over with a high score, the score list,
 * settings, the about screen, quitting and restarting, and playing on a phone without the Nokia
 * API. Every test gets the game from Phone.game(), which starts the emulator on its first call and
 * waits for the main menu, and each test ends back at that menu so the next one can start there.
 * The board is read through Phone.cells and private fields by reflection, and key presses and
 * commands go straight to the screens and their listeners. Tests that change settings put back
 * speed 1, rotation 0, no auto drop and vibration on, which playsAGameFromStartHry needs for DOWN
 * to land a piece at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test a job, each starting and ending at the main menu of the running game. */
public class GameJobsTest {

  @Test
  public void startShowsTheLoadingFormThenTheMenu() throws Exception {
    MainMenu menu = Phone.game().menu;
    // Phone's recorder thread logs each new screen title in order, so the loading form must
    // appear, and a screen titled " yoptris 1.0 " must follow it.
    int loading = Phone.titles.indexOf("Nacitam...");
    assertTrue(loading >= 0);
    assertTrue(Phone.titles.indexOf(" yoptris 1.0 ", loading) > loading);
    String[] entries = {"Start hry", "Nastaveni", "Hi Score", "O aplikaci", "Konec"};
    assertEquals(entries.length, menu.size());
    for (int i = 0; i < entries.length; i++) assertEquals(entries[i], menu.getString(i));
  }

  @Test
  public void playsAGameFromStartHry() throws Exception {
    final GameView view = startGame();
    // Cells are listed row by row from the top, so top() of this string is the piece's highest row
    // at spawn; waiting for it to grow shows gravity moving the piece with no key pressed.
    final String spawned = Phone.cells(view, false);
    Phone.waitFor("the piece to fall", () -> top(Phone.cells(view, false)) > top(spawned));

    String before = Phone.cells(view, false);
    // left() is the piece's leftmost column, so LEFT must take it one column over, for example
    // from 4 to 3.
    view.keyPressed(view.getKeyCode(Canvas.LEFT));
    assertEquals(left(before) - 1, left(Phone.cells(view, false)));
    TetrisField state = (TetrisField) Phone.field(Phone.field(view, "renderer"), "state");
    // A rotation that fits puts a new array in currentPiece, while a blocked one keeps the old
    // array, so a different object shows that UP rotated the piece.
    Object piece = state.currentPiece;
    view.keyPressed(view.getKeyCode(Canvas.UP));
    assertNotSame(piece, state.currentPiece);

    // The star key pauses: the board must not change in 1.7 s, longer than the largest frame delay
    // these tests see (1503 ms), and a second star resumes the fall.
    view.keyPressed(Canvas.KEY_STAR);
    String paused = Phone.cells(view, false);
    Thread.sleep(1700);
    assertEquals(paused, Phone.cells(view, false));
    view.keyPressed(Canvas.KEY_STAR);
    Phone.waitFor("the piece to fall again", () -> !Phone.cells(view, false).equals(paused));

    // With auto drop off, DOWN lands the piece at once, so landed cells appear in row 18, the
    // bottom of the 19-row board.
    view.keyPressed(view.getKeyCode(Canvas.DOWN));
    assertTrue(Phone.cells(view, true).contains(",18 "));
    endGame(view);
  }

  @Test
  public void gameOverAsksForTheNameOfAHighScore() throws Exception {
    final Game game = Phone.game();
    // Scores are zeroed so that only Eva's 7 in slot 3 and the new score can be listed.
    HighScoreForm scores = emptyHighScores(game);
    scores.scores[3] = 7;
    scores.names[3] = "Eva";

    // The cleared row scores one times the multiplier, above the zeroed slots, so game over asks
    // for a name.
    TetrisField state = fillBoardAndStart(true);
    TextBox nameBox = (TextBox) Phone.waitForScreen("Vase jmeno:");
    nameBox.setString("Alex");
    Phone.press(nameBox, "OK");
    Form list = (Form) Phone.waitForScreen("Hi Score");
    // Non-zero slots are listed highest first, each as a four-digit score, two spaces and the
    // name; "000" plus the multiplier is that form for a one-digit score, for example 2 gives
    // "0002".
    assertEquals("0007  Eva\n000" + state.multiplier + "  Alex\n", ((StringItem) list.get(0)).getText());
    Phone.press(list, "Zpet");
    Phone.game();

    // Titles recorded from this index on belong to the second game.
    int shown = Phone.titles.size();
    // Without the full row nothing clears, the score stays 0 and no name is asked for.
    state = fillBoardAndStart(false);
    Phone.game();
    assertEquals(0, state.score);
    assertFalse(Phone.titles.subList(shown, Phone.titles.size()).contains("Vase jmeno:"));
  }

  /** Starts a game and fills the board so that the next piece cannot come in. */
  private static TetrisField fillBoardAndStart(boolean withFullRow) throws Exception {
    Object renderer = Phone.field(startGame(), "renderer");
    TetrisField state = (TetrisField) Phone.field(renderer, "state");
    // Takes the renderer's monitor, as Phone.cells does, so the board is filled as one step for
    // any code that holds that lock.
    synchronized (renderer) {
      // Only empty cells get the landed value 8, so the falling piece keeps its cells; column 0
      // stays open, so no row is full unless row 18 is closed below.
      for (int x = 1; x < 10; x++)
	for (int y = 0; y < 19; y++)
	  if ((state.grid[x][y] & 0x0F) == 0) state.grid[x][y] = 8;
      // One full row to clear: the score is one row times the multiplier.
      if (withFullRow) state.grid[0][18] = 8;
    }
    return state;
  }

  @Test
  public void hiScoreListsTheScoresAndGoesBack() throws Exception {
    final Game game = Phone.game();
    HighScoreForm scores = emptyHighScores(game);
    Phone.choose("Hi Score");
    Form list = (Form) Phone.waitForScreen("Hi Score");
    // With every score zero the list holds just "---".
    assertEquals("---", ((StringItem) list.get(0)).getText());
    Phone.press(list, "Zpet");
    Phone.game();
    // The slot is changed while the menu is shown; opening the list again must show it.
    scores.scores[5] = 42;
    scores.names[5] = "Eva";
    Phone.choose("Hi Score");
    Phone.waitForScreen("Hi Score");
    // Reads the Form from the first opening, which must hold the new line once the list is shown
    // again.
    assertEquals("0042  Eva\n", ((StringItem) list.get(0)).getText());
    Phone.press(list, "Zpet");
    Phone.game();
  }

  @Test
  public void settingsReachTheNextGame() throws Exception {
    // Standard output is captured because the vibration stubs print what they are asked for; the
    // finally block restores it and the default choices even when an assertion fails.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // speed "Vysoka", rotation "Doleva", no "Posun po dopadu", "Vibrace": a hard drop vibrates
      GameView view = playWith(2, 1, false, true);
      Object renderer = Phone.field(view, "renderer");
      TetrisField state = (TetrisField) Phone.field(renderer, "state");
      // Speed 2 gives a 303 ms frame delay and multiplier 3, while speed 0 below gives 1503 ms and
      // multiplier 1.
      assertEquals(303, Phone.field(renderer, "frameDelay"));
      assertEquals(3, state.multiplier);
      assertFalse(state.rotateClockwise);
      assertFalse(state.autoDrop);
      // " 35 ms" matches the line the Nokia or Siemens stub prints for a 35 ms vibration after the
      // hard drop.
      assertTrue(printed.toString().contains(" 35 ms"));
      endGame(view);

      // "Nizka", "Doprava", "Posun po dopadu", no "Vibrace": the piece lands later, silently
      printed.reset();
      final GameView slowView = playWith(0, 0, true, false);
      renderer = Phone.field(slowView, "renderer");
      final TetrisField slow = (TetrisField) Phone.field(renderer, "state");
      assertEquals(1503, Phone.field(renderer, "frameDelay"));
      assertEquals(1, slow.multiplier);
      assertTrue(slow.rotateClockwise);
      assertTrue(slow.autoDrop);
      // With auto drop, DOWN moves the piece to row 18 but leaves it falling, so row 18 is among
      // the falling cells until the piece lands.
      assertTrue(Phone.cells(slowView, false).contains(",18 "));
      Phone.waitFor("the piece to land", () -> !Phone.cells(slowView, false).contains(",18 "));
      endGame(slowView);
      // With vibration off, no stub printed a duration in ms.
      assertFalse(printed.toString().contains(" ms"));
    } finally {
      System.setOut(out);
      setChoices(1, 0, false, true);
    }
  }

  /** Sets the choices of "Nastaveni", starts a game and drops its first piece. */
  private static GameView playWith(int speed, int rotation, boolean autoDrop, boolean vibration)
      throws Exception {
    setChoices(speed, rotation, autoDrop, vibration);
    GameView view = startGame();
    view.keyPressed(view.getKeyCode(Canvas.DOWN));
    return view;
  }

  private static void endGame(Object canvas) throws Exception {
    // The pound key ends the game; Phone.game() then waits for the main menu.
    Phone.key(canvas, Canvas.KEY_POUND);
    Phone.game();
  }

  private static void setChoices(int speed, int rotation, boolean autoDrop, boolean vibration)
      throws Exception {
    Phone.game();
    Phone.choose("Nastaveni");
    // The form holds the speed and rotation choice groups, then a group of two flags, auto drop
    // and vibration in that order; Zpet returns to the menu.
    Form settings = (Form) Phone.waitForScreen("Nastaveni");
    ((ChoiceGroup) settings.get(0)).setSelectedIndex(speed, true);
    ((ChoiceGroup) settings.get(1)).setSelectedIndex(rotation, true);
    ((ChoiceGroup) settings.get(2)).setSelectedFlags(new boolean[] {autoDrop, vibration});
    Phone.press(settings, "Zpet");
    Phone.game();
  }

  @Test
  public void aboutShowsThePlatformAndControls() throws Exception {
    final Game game = Phone.game();
    Phone.choose("O aplikaci");
    Phone.waitFor("the about form", () -> Phone.current() instanceof Form);
    Form about = (Form) Phone.current();
    StringBuilder text = new StringBuilder();
    // Each StringItem's label and text are joined, so the platform part reads "Platforma:", the
    // microedition.platform property, and the display's colour count followed by " colors".
    for (int i = 0; i < about.size(); i++)
      if (about.get(i) instanceof StringItem)
	text.append(about.get(i).getLabel()).append(((StringItem) about.get(i)).getText());
    assertTrue(text.toString().contains("Platforma:\n" + System.getProperty("microedition.platform")
	+ "\n" + game.display.numColors() + " colors\n"));
    assertTrue(text.toString().contains("Ovladani:\nLeft - Posun vlevo"));
    Phone.press(about, "Zpet");
    Phone.game();
  }

  @Test
  public void konecSavesSettingsAndScoresForTheNextStart() throws Exception {
    Game game = Phone.game();
    setChoices(2, 1, true, false);
    // Speed 2, rotation 1, auto drop on and vibration off pack to 2 | 4 | 8 = 14.
    assertEquals(2 | 0x4 | 0x8, game.menu.packSettings());
    HighScoreForm scores = emptyHighScores(game);
    scores.scores[0] = 99;
    scores.names[0] = "Eva";

    // Konec ends the MIDlet, and the emulator shows the Launcher that Phone.game() registered.
    Phone.choose("Konec");
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    // The phone starts the game again from its application list.
    final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
    Phone.waitFor("the phone's list", () -> Display.getDisplay(launcher).getCurrent() != null);
    // Selecting the game's entry starts a new Game object, which must read back the settings and
    // scores that Konec saved in the emulator's in-memory record store.
    launcher.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND,
	Display.getDisplay(launcher).getCurrent());
    Game next = Phone.game();
    assertNotSame(game, next);

    Phone.choose("Nastaveni");
    Form settings = (Form) Phone.waitForScreen("Nastaveni");
    assertEquals(2, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
    assertEquals(1, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
    boolean[] options = new boolean[2];
    ((ChoiceGroup) settings.get(2)).getSelectedFlags(options);
    assertTrue(options[0]);
    assertFalse(options[1]);
    Phone.press(settings, "Zpet");
    Phone.choose("Hi Score");
    Form list = (Form) Phone.waitForScreen("Hi Score");
    assertEquals("0099  Eva\n", ((StringItem) list.get(0)).getText());
    Phone.press(list, "Zpet");
    // Restores the default choices that the other tests expect.
    setChoices(1, 0, false, true);
  }

  @Test
  public void plainPhoneWithoutFullCanvasPlaysOnGameCanvas() throws Exception {
    final Game game = Phone.game();
    // The game's own classes again, in a loader that has no Nokia API, as on a plain phone.
    URL classes = Game.class.getProtectionDomain().getCodeSource().getLocation();
    // Classes of the default package are defined anew by this loader from the game's location,
    // while other packaged classes come from the parent, so Display and Canvas stay the emulator's
    // own types and any com.nokia. class is reported missing.
    ClassLoader plainPhone = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
	if (name.startsWith("com.nokia.")) throw new ClassNotFoundException(name);
	if (name.indexOf('.') >= 0) return super.loadClass(name, resolve);
	// The class loading lock and findLoadedClass keep a class from being defined twice in this
	// loader.
	synchronized (getClassLoadingLock(name)) {
	  Class<?> loaded = findLoadedClass(name);
	  return loaded != null ? loaded : findClass(name);
	}
      }
    };
    Class<?> scoreForm = plainPhone.loadClass("HighScoreForm");
    // HighScoreForm and GameLoop from that loader are not the test's classes of those names, so
    // they are built and started by reflection.
    Object scores = scoreForm.getConstructor(Display.class, Displayable.class)
	.newInstance(game.display, game.menu);
    Class<?> loopClass = plainPhone.loadClass("GameLoop");
    Object loop = loopClass.getConstructor(Display.class, scoreForm).newInstance(game.display, scores);
    loopClass.getMethod("startLoop", Displayable.class, boolean.class, boolean.class, int.class)
	.invoke(loop, game.menu, true, false, 1);

    Phone.waitFor("the game screen", () -> Phone.current() instanceof Canvas);
    final Canvas canvas = (Canvas) Phone.current();
    // Without FullCanvas the game shows a GameCanvas, not a GameView.
    assertEquals("GameCanvas", canvas.getClass().getName());
    final String spawned = Phone.cells(canvas, false);
    Phone.waitFor("the piece to fall", () -> top(Phone.cells(canvas, false)) > top(spawned));
    String before = Phone.cells(canvas, false);
    // Phone.key reaches keyPressed by reflection, since this canvas's class comes from the other
    // loader.
    Phone.key(canvas, canvas.getKeyCode(Canvas.RIGHT));
    assertEquals(left(before) + 1, left(Phone.cells(canvas, false)));
    Phone.key(canvas, canvas.getKeyCode(Canvas.DOWN));
    assertTrue(Phone.cells(canvas, true).contains(",18 "));
    endGame(canvas);
  }

  private static GameView startGame() throws Exception {
    Phone.choose("Start hry");
    Phone.waitFor("the game screen", () -> Phone.current() instanceof GameView);
    return (GameView) Phone.current();
  }

  private static HighScoreForm emptyHighScores(Game game) throws Exception {
    // Only the scores are zeroed; the names stay, and a list of all-zero slots shows just "---".
    HighScoreForm scores = (HighScoreForm) Phone.field(game.menu, "highScores");
    for (int i = 0; i < 10; i++) scores.scores[i] = 0;
    return scores;
  }

  private static int top(String cells) {
    // Takes the y of the first "x,y " pair, the topmost row: "4,2 5,2 4,3 " gives 2. An empty
    // string makes substring throw.
    return Integer.parseInt(cells.substring(cells.indexOf(',') + 1, cells.indexOf(' ')));
  }

  private static int left(String cells) {
    // Starts at 10, past the last column 9, and keeps the smallest x: "3,1 4,1 " gives 3.
    int left = 10;
    for (String cell : cells.trim().split(" "))
      left = Math.min(left, Integer.parseInt(cell.substring(0, cell.indexOf(','))));
    return left;
  }
}
