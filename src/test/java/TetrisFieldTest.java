/*
 * Tests TetrisField directly, without the emulator, by writing its grid and piece fields and
 * calling tick, hardDrop, the moves and rotatePiece. fieldWith gives each test a board that is
 * empty but for one known piece spawned at the top, and cells lists the occupied cells so
 * positions compare as strings. I's cells hold 7 while falling and 14 once landed, and the filler
 * values 8 and 9 stand for landed blocks. The tick results seen here are 0 when nothing changes, 1
 * when a piece lands, 2 when a new piece comes in, and 7 when it cannot and the game ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the board: scoring, rotation, moves, drops, levels and game over. */
public class TetrisFieldTest {
  // The game's I and L pieces, in its 5x4 layout: columns, then the width and height.
  private static final byte[][] I = {{0, 0, 0, 0}, {7, 7, 7, 7}, {0, 0, 0, 0}, {0, 0, 0, 0}, {3, 4, 0, 7}};
  private static final byte[][] L = {{0, 0, 1, 1}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}, {3, 2, 0, 1}};

  /** A field whose board is empty but for this piece, just spawned at the top in column 3. */
  private static TetrisField fieldWith(byte[][] piece) {
    // hardDrop lands the piece a new field starts with and the loop wipes it, so tick(0) brings
    // nextPiece in at the top and returns 2.
    TetrisField field = new TetrisField();
    field.hardDrop();
    for (int x = 0; x < 10; x++)
      for (int y = 0; y < 19; y++) field.grid[x][y] = 0;
    field.nextPiece = piece;
    assertEquals(2, field.tick(0));
    return field;
  }

  /** The board's occupied cells as "x,y " pairs, row by row. */
  private static String cells(TetrisField field) {
    StringBuilder cells = new StringBuilder();
    for (int y = 0; y < 19; y++)
      for (int x = 0; x < 10; x++)
	if ((field.grid[x][y] & 0x0F) != 0) cells.append(x + "," + y + " ");
    return cells.toString();
  }

  @Test
  public void clearedRowsScoreTimesTheMultiplierAndRowsAboveDrop() {
    // The points for 1 to 4 rows, each 2^rows − 1, are then multiplied by 2.
    int[] points = {0, 1, 3, 7, 15};
    for (int rows = 1; rows <= 4; rows++) {
      TetrisField field = fieldWith(I);
      field.multiplier = 2;
      for (int y = 19 - rows; y < 19; y++)
	for (int x = 0; x < 10; x++)
	  if (x != 4) field.grid[x][y] = 8;
      field.grid[0][18 - rows] = 9;
      assertTrue(field.hardDrop());
      assertEquals(2, field.tick(600));
      assertEquals(2 * points[rows], field.score);
      assertEquals(9, field.grid[0][18]);
      for (int y = 4; y < 19; y++)
	assertEquals(y >= 15 + rows, field.grid[4][y] != 0);
    }
  }

  @Test
  public void rotatesBothWaysUnlessTheRotatedPieceDoesNotFit() {
    TetrisField field = fieldWith(L);
    assertEquals("3,2 4,2 5,2 3,3 ", cells(field));
    field.rotatePiece();
    assertEquals("3,1 4,1 4,2 4,3 ", cells(field));

    field = fieldWith(L);
    field.rotateClockwise = false;
    field.rotatePiece();
    assertEquals("3,1 3,2 3,3 4,3 ", cells(field));

    field = fieldWith(L);
    // A block at 4,3 is in the way of the clockwise turn, so the same array stays and the board is
    // unchanged but for that block.
    field.grid[4][3] = 8;
    byte[][] piece = field.currentPiece;
    field.rotatePiece();
    assertSame(piece, field.currentPiece);
    assertEquals("3,2 4,2 5,2 3,3 4,3 ", cells(field));
  }

  @Test
  public void movesStopAtTheWalls() {
    TetrisField field = fieldWith(I);
    for (int i = 0; i < 8; i++) field.moveLeft();
    assertEquals("0,0 0,1 0,2 0,3 ", cells(field));
    for (int i = 0; i < 12; i++) field.moveRight();
    assertEquals("9,0 9,1 9,2 9,3 ", cells(field));
  }

  @Test
  public void hardDropLandsAtOnceOrWithAutoDropLeavesTimeToSlide() {
    TetrisField field = fieldWith(I);
    // Without auto drop the piece lands at once (14), cannot move any more, and the next tick
    // brings a new piece.
    assertTrue(field.hardDrop());
    assertEquals(14, field.grid[4][18]);
    field.moveLeft();
    assertEquals("4,15 4,16 4,17 4,18 ", cells(field));
    assertEquals(2, field.tick(600));

    field = fieldWith(I);
    // With auto drop it reaches row 18 still falling (7); one tick passes, it can still slide
    // left, and the tick after lands it as 14.
    field.autoDrop = true;
    assertFalse(field.hardDrop());
    assertEquals(7, field.grid[4][18]);
    assertEquals(0, field.tick(600));
    field.moveLeft();
    assertEquals("3,15 3,16 3,17 3,18 ", cells(field));
    assertEquals(1, field.tick(600));
    assertEquals(14, field.grid[3][18]);
  }

  @Test
  public void levelRisesAfterNinetySecondsOfTicks() {
    TetrisField field = fieldWith(I);
    // Nine 10 s ticks, 90 s in all, leave level 1; the tenth raises it to 2 and resets elapsed.
    for (int i = 0; i < 9; i++) field.tick(10000);
    assertEquals(1, field.level);
    field.tick(10000);
    assertEquals(2, field.level);
    assertEquals(0, field.elapsed);
  }

  @Test
  public void gameEndsWhenTheNextPieceDoesNotFit() {
    TetrisField field = fieldWith(L);
    // Columns 1 to 9 are filled around the L, so the first tick lands it and the second finds no
    // room for the next piece, returning 7.
    for (int x = 1; x < 10; x++)
      for (int y = 0; y < 19; y++)
	if (field.grid[x][y] == 0) field.grid[x][y] = 8;
    assertEquals(1, field.tick(600));
    assertEquals(7, field.tick(600));
  }
}
