/*
 * Checks rules that need the emulator running: which scores HighScoreForm admits, how Platform
 * saves and reads a settings value and the scores in the record store "data", and how GameRenderer
 * lays out and shades the board on displays of different sizes and colour counts. Each test first
 * calls Phone.game() so the emulator's display and record store exist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the screens that need the phone: high score slots, the record store, layout. */
public class PhonePartsTest {

  @Test
  public void tryAddScoreEntersNothingForZeroOrATieWithTheLowestSlot() throws Exception {
    Game game = Phone.game();
    HighScoreForm form = new HighScoreForm(game.display, game.menu);
    // Scores 20 down to 11 fill the ten slots; 0 and a tie with the lowest, 11, change nothing,
    // though tryAddScore returns true for both.
    for (int i = 0; i < 10; i++) form.scores[i] = 20 - i;
    int[] before = form.scores.clone();
    assertTrue(form.tryAddScore(0));
    assertTrue(form.tryAddScore(11));
    assertArrayEquals(before, form.scores);
    assertEquals("", form.names[9]);
  }

  @Test
  public void scoresRecordIsReadBackClampedOr17WhenMissing() throws Exception {
    Phone.game();
    try {
      // The store may not exist yet, so a failed delete is ignored.
      RecordStore.deleteRecordStore("data");
    } catch (Exception noStoreYet) { }
    String[] names = {"a", "b"};
    int[] values = {1, 2};
    // With no record the call returns 17 and leaves both arrays as they were.
    assertEquals(17, Platform.loadScores(names, values));
    assertArrayEquals(new int[] {1, 2}, values);

    Platform.saveScores(5, new String[] {"Eva", "Jan", "Ota"}, new int[] {30, 20, 10});
    // Three saved entries are read into two-slot arrays, and only the first two are filled.
    assertEquals(5, Platform.loadScores(names, values));
    assertArrayEquals(new String[] {"Eva", "Jan"}, names);
    assertArrayEquals(new int[] {30, 20}, values);

    // Arrays of different lengths are saved as no scores.
    Platform.saveScores(9, new String[] {"Eva"}, new int[] {40, 50});
    // The value 9 still comes back, and the arrays keep what the earlier load put in them.
    assertEquals(9, Platform.loadScores(names, values));
    assertArrayEquals(new int[] {30, 20}, values);
    RecordStore.deleteRecordStore("data");
  }

  /** Lays out and draws a game on an off-screen display of this size and colour count. */
  private static GameRenderer draw(Image screen, int colors) {
    GameRenderer renderer = new GameRenderer(screen.getGraphics(), screen.getWidth(),
	screen.getHeight(), colors);
    renderer.start(true, false, 1);
    // The first update after starting returns 603.
    assertEquals(603, renderer.update());
    return renderer;
  }

  @Test
  public void layoutFitsASmallDisplayAndDrawsAMonoOneWithoutColour() throws Exception {
    Phone.game();
    Image small = Image.createImage(64, 48);
    GameRenderer renderer = draw(small, 4096);
    int cellSize = (Integer) Phone.field(renderer, "cellSize");
    int boardX = (Integer) Phone.field(renderer, "boardX");
    int boardY = (Integer) Phone.field(renderer, "boardY");
    // On 64 by 48 the cell is 2 pixels: the 19 rows take 38 and the 10 columns 20, with more than
    // four cells and three pixels to the left of the board.
    assertEquals(2, cellSize);
    assertTrue(boardX > 4 * cellSize + 3 && boardX + 10 * cellSize < 64);
    assertTrue(boardY >= 1 && boardY + 19 * cellSize < 48);
    // A small display gets no shading even with 4096 colours, a 2-colour one gets none either, and
    // 176 by 208 with 65536 colours gets it.
    assertFalse(renderer.useShading);

    Image mono = Image.createImage(128, 128);
    assertFalse(draw(mono, 2).useShading);
    int[] pixels = new int[128 * 128];
    mono.getRGB(pixels, 0, 128, 0, 0, 128, 128);
    // Black and white, and the greys of the font's smoothing: no colour.
    for (int pixel : pixels)
      assertTrue((pixel >> 16 & 0xFF) == (pixel & 0xFF) && (pixel >> 8 & 0xFF) == (pixel & 0xFF));

    assertTrue(draw(Image.createImage(176, 208), 65536).useShading);
  }
}
