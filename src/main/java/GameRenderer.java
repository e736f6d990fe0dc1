/*
 * Draws a falling-block game into an off-screen Graphics and sets its timing. layout sizes the
 * board, preview box and info panel from the canvas; drawStatic then paints the frame, and
 * buildImages makes one image per cell colour. start, update and handleKey are synchronized
 * because the loop thread and key events both change the TetrisField and draw. drawChanges
 * repaints only cells and panels marked as changed. update returns the pause before the next tick,
 * and a negative, zero or positive value tells the loop to stop, show scores or go on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Nakresli hraci plochu */
public class GameRenderer {
  /**
   * Entries 0 to 15 become the cell images chosen by the low four bits of a grid byte. Entries 15
   * and 16 are also the top and bottom colours of the empty-cell gradient.
   */
  public static final int[] palette = { 
			0x80D0FF, 0xA000A0, 0xB56000,  // 0 - panel background
			0x50E0,	0xA000, 0x95,
			0x507000, 0xE00500, 0x703070,
		     	0x704030, 0x304070, 0x207020,
		     	0x202050, 0x505030, 0x702020,
		     	0xB0FFFF, 0x5095FF, // 15&16 - gradient of empty cells
			 };

  private TetrisField state;
  private Graphics graphics;
  private Font font;
  /**
   * True until start; '#' or key code -12 sets it again, and update then returns -1, which ends
   * the loop.
   */
  private boolean stopped = true;
  private boolean gameOver;
  private boolean hasSidePanel;
  private int cellSize, boardX, boardY;
  private int boardWidth, boardHeight;
  private int panelWidth;
  private int infoX, infoY, labelWidth, infoHeight;
  private int lineHeight;
  private int canvasWidth, canvasHeight;
  private int colorDepth;
  /**
   * frameDelay is the tick pause, recomputed in drawChanges from baseDelay and level; baseDelay
   * comes from the difficulty.
   */
  private int frameDelay, baseDelay;
  /**
   * True when the info area holds fewer than four text lines, so only the bare score and "L level"
   * are drawn.
   */
  private boolean compactInfo;
  public boolean useShading = false;
  private Image[] cellImages;


  public GameRenderer(Graphics graphics, int width, int height, int colors) {
    this.graphics = graphics;
    canvasHeight = height;
    canvasWidth = width;
    colorDepth = colors;
    state = new TetrisField();
    layout();
  }


  /** Vyzkousi layout */
  private void layout() {
    int size = canvasWidth - 6;
    // Fits the board plus blockSide preview columns into width minus 6, then caps it by height.
    // For example, 10 columns, a 4-cell block side and width 128 give 122/14 = 8.
    cellSize = size / (state.columns + state.blockSide);
    // Caps the cell size so that all drawnRows rows fit the canvas height.
    if (cellSize > canvasHeight/state.drawnRows)
      cellSize = canvasHeight/state.drawnRows;
    boardWidth = state.columns * cellSize;
    boardHeight = state.drawnRows * cellSize;
    // The board is centred, but if that leaves less than panelWidth+5 on the left for the preview
    // box, it is centred in the space right of the panel. With width 128, cell 8, 10 columns and
    // blockSide 4: boardX 24, panelWidth 37, and 24 < 42, so boardX = 37 + 11/2 = 42.
    boardX = (canvasWidth - boardWidth) / 2;
    panelWidth = state.blockSide * cellSize + 5;
    if (boardX < panelWidth + 5) 
      boardX = panelWidth + (canvasWidth-panelWidth-boardWidth)/2;
    boardY = (canvasHeight - boardHeight) / 2;

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(font);
    lineHeight = font.getHeight();
    labelWidth = font.stringWidth("8888");
    // The panel top goes half-way down if four lines fit in the top half, or else just below the
    // preview box; if a third of the height holds five lines, it moves to two thirds.
    if (canvasHeight/2 > 4 * lineHeight) infoY = canvasHeight / 2;
    else infoY = panelWidth + 5;
    if (canvasHeight/3 > 5 * lineHeight) infoY = 2*canvasHeight/3;
    // infoHeight runs to the board bottom; if that is under two lines, it runs to the canvas
    // bottom instead.
    infoHeight = boardY + boardHeight - infoY;
    if (infoHeight < 2*lineHeight) infoHeight = canvasHeight - infoY - 1;
    compactInfo = (infoHeight / lineHeight) < 4;
    if (compactInfo == false) {
      int width = font.stringWidth("Score");
      if (width > labelWidth) labelWidth = width;
      width = font.stringWidth("Level");
      if (width > labelWidth) labelWidth = width;
    }
    // labelWidth fits four digits and, in full mode, the longer label, plus a 2-pixel margin.
    labelWidth += 2;

    // If the labels would reach the board and there is room, the board moves right to just past
    // them.
    if ((labelWidth + 4 >= boardX) && (labelWidth + 5 + boardWidth < canvasWidth) )
      boardX = labelWidth + 5;
    // infoX centres the labels in the gap left of the board, e.g. boardX 42 and labelWidth 30 give
    // (42-30-3)/3 = 3.
    if (labelWidth + 8 < boardX) infoX = (boardX - labelWidth - 3)/3;
    else infoX = 1;
    // A framed panel needs infoX above 2 and four lines after 3 pixels of padding at top and
    // bottom, hence the shift of 3 and the cut of 6.
    hasSidePanel = (infoX > 2) && ((infoHeight-6) >= 4*lineHeight);
    if (hasSidePanel) {
      infoY += 3;
      infoHeight -= 6;
    }

    // Uses the same 256-colour, 3-pixel test that decides the bevels in buildImages.
    useShading = colorDepth >= 256 && cellSize >= 3;
    drawStatic();
    buildImages();
  }


  /** Nakresli hraci plochu */
  private void drawStatic() {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.setColor(0);
    // The board frame sits one pixel outside the cells.
    graphics.drawRect(boardX - 1, boardY - 1, boardWidth + 1, boardHeight + 1);
    // The preview box shares the board's top; its frame lies one pixel above, so it is drawn only
    // when boardY is at least 1.
    if (boardY >= 1) {
      graphics.drawRect(1, boardY-1, 
	  state.blockSide*cellSize+1, state.blockSide*cellSize+1);
    }
    if (hasSidePanel) {
      graphics.drawRect(1, infoY - 3, labelWidth + 2*infoX, infoHeight + 6);
      if (colorDepth >= 16) {
	graphics.setColor(palette[0]);
	graphics.fillRect(2, infoY-2, labelWidth + 2*infoX-1, infoHeight + 5);
      }
    }
  }
  

  /** Prepare cell images */
  private void buildImages() {
    int red = 0, green = 0, blue = 0;
    // With shading, slots 16 onward hold one gradient image per drawn row.
    if (useShading == true) cellImages = new Image[16+state.drawnRows];
    else cellImages = new Image[16];
    for (int i=0; i < 16; i++) {
      cellImages[i] = Image.createImage(cellSize, cellSize);
      Graphics graphics = cellImages[i].getGraphics();
      // Below 16 colours, cell 0 is white and every other cell black.
      if (colorDepth >= 16) {
	int rgb = palette[i];
	red = (rgb & 0x00FF0000) >>> 16;
	green = (rgb & 0x0000FF00) >>> 8;
	blue = rgb & 0x000000FF;
	graphics.setColor(red, green, blue);
      } else if (i == 0) graphics.setColor(0xFFFFFF);
      else graphics.setColor(0);
      graphics.fillRect(0, 0, cellSize, cellSize);
      
      // Render pesek
      if (colorDepth >= 256 && cellSize >= 3 && i != 0) {
	graphics.setColor(2 * red / 3, 2 * green / 3, 2 * blue / 3);
	graphics.drawLine(1, cellSize-1, cellSize-1, cellSize-1);
	graphics.drawLine(cellSize-1, 1, cellSize-1, cellSize-1);

	red = 3 * red / 2 + 12;
	if (red > 255) red = 255;
	green = 3 * green / 2 + 12;
	if (green > 255) green = 255;
	blue = 3 * blue / 2 + 12;
	if (blue > 255) blue = 255;
	graphics.setColor(red, green, blue);
	graphics.drawLine(0, 0, 0, cellSize-2);
	graphics.drawLine(0, 0, cellSize-2, 0);
      }
    }
    
    if (useShading == true) {
      int color1 = palette[15];
      int red1 = (color1 & 0x00FF0000) >>> 16;
      int green1 = (color1 & 0x0000FF00) >>> 8;
      int blue1 = color1 & 0x000000FF;

      int color2 = palette[16];
      int redDiff = ((color2 & 0x00FF0000) >>> 16) - red1;
      int greenDiff = ((color2 & 0x0000FF00) >>> 8) - green1;
      int blueDiff = (color2 & 0x000000FF) - blue1;

      // Each pixel row is shaded by its place in the whole board, so the row images stack into one
      // gradient; range exceeds the largest line used, even with the +2 below, so palette[16] is
      // approached but never reached.
      int range = state.drawnRows*cellSize+2;

      for (int i=0; i < state.drawnRows; i++) {
	cellImages[i+16] = Image.createImage(cellSize, cellSize);
	Graphics graphics = cellImages[i+16].getGraphics();
	
	for (int j=0; j < cellSize; j++) {
	  int line = i*cellSize+j;
	  graphics.setColor(
	      red1 + line * redDiff / range, 
	      green1 + line * greenDiff / range, 
	      blue1 + line * blueDiff / range);
	  graphics.drawLine(0, j, cellSize-1, j);
	  // Below 16384 colours, a dotted line two steps further along is drawn over each row to blend
	  // the nearby shades.
	  if (colorDepth < 16384) {
	    graphics.setStrokeStyle(Graphics.DOTTED);
	    line += 2;
	    graphics.setColor(
		red1 + line * redDiff / range, 
		green1 + line * greenDiff / range, 
		blue1 + line * blueDiff / range);
	    graphics.drawLine(0, j, cellSize-1, j);
	    graphics.setStrokeStyle(Graphics.SOLID);
	  }
	}
      }
    }
  }
  

  /** Vykresli prehled */
  private void drawChanges() {
    // The flag is cleared so the text is drawn again only after the field sets it.
    if (state.redraw == true) {
      state.redraw = false;
      if (hasSidePanel && colorDepth >= 16) 
	graphics.setColor(palette[0]);
      else graphics.setColor(0xFFFFFF);
      graphics.fillRect(infoX, infoY, labelWidth, infoHeight);
      graphics.setColor(0);
      if (compactInfo == true) {
	graphics.drawString(Integer.toString(state.score),
	    infoX, infoY, Graphics.LEFT|Graphics.TOP);
	graphics.drawString("L " + Integer.toString(state.level),
	    infoX, infoY + infoHeight, Graphics.LEFT|Graphics.BOTTOM);
      } else {
	graphics.drawString("Score", 
	    infoX, infoY, Graphics.LEFT|Graphics.TOP);
	graphics.drawString(Integer.toString(state.score),
	    infoX, infoY + lineHeight, Graphics.LEFT|Graphics.TOP);
	graphics.drawString("Level",
	    infoX, infoY + infoHeight - lineHeight, Graphics.LEFT|Graphics.BOTTOM);
	graphics.drawString(Integer.toString(state.level),
	    infoX, infoY + infoHeight, Graphics.LEFT|Graphics.BOTTOM);
      }
      // E.g. baseDelay 600 at level 1: 1800/3 + 3 = 603 ms; higher levels shorten it.
      frameDelay = 3*baseDelay/(state.level+2) + 3;
    }

    for (int x=0; x < state.columns; x++) {
      for (int y=0; y < state.drawnRows; y++) {
	byte color = state.grid[x][y];
	// Bit 0x40 marks a cell as drawn; only unmarked cells are painted and then marked, so clearing
	// the bit asks for a redraw.
	if ((color & 0x40) == 0) {
	  // With shading, empty cells (low bits 0) take their row's gradient image instead of the flat
	  // colour.
	  if ((useShading == true) && (color & 0xF) == 0) {
	    graphics.drawImage(cellImages[y + 16], 
		boardX + x*cellSize , boardY + y*cellSize, Graphics.LEFT | Graphics.TOP);
	  } else {
	    graphics.drawImage(cellImages[color & 0xF], 
		boardX + x*cellSize , boardY + y*cellSize, Graphics.LEFT | Graphics.TOP);
	  }
	  state.grid[x][y] |= 0x40;
	}
      }
    }

    // pieceReady marks a new next piece; the preview box is cleared and the piece redrawn.
    if (state.pieceReady == true) {
      state.pieceReady = false;
      if (colorDepth >= 16) graphics.setColor(palette[0]);
      else graphics.setColor(0xFFFFFF);
      graphics.fillRect(2, boardY, state.blockSide*cellSize, state.blockSide*cellSize);
      // Row blockSide of nextPiece holds the piece width and height.
      int width = state.nextPiece[state.blockSide][0];
      int height = state.nextPiece[state.blockSide][1];

      // Centres a width-by-height piece in the blockSide square; since rows start at
      // blockSide-height, y is moved up. Block side 4, 2 by 2, cell 8: x = 10, y = boardY-8, and
      // rows 2 and 3 land at boardY+8 and boardY+16.
      int x = 2+(state.blockSide-width)*cellSize/2;
      int y = boardY-(state.blockSide-height)*cellSize/2;
      for (int row = state.blockSide - height; row < state.blockSide; row++)
	for (int j = 0; j < width; j++) {
	  // nextPiece is indexed column first, like grid, and a zero byte is left blank.
	  byte color = state.nextPiece[j][row];
	  if (color != 0) {
	    graphics.drawImage(cellImages[color & 0xF],
		x + j*cellSize, y + row*cellSize, Graphics.LEFT | Graphics.TOP);
	  }
	}
    }
  }


  /** Zobraz konec hry */
  private void drawGameOver() {
    // The box is 1.5 label widths wide and four lines high, centred; gameOver makes later updates
    // return 0.
    graphics.setColor(0x7F0000);
    graphics.fillRect(canvasWidth/2-3*labelWidth/4, canvasHeight/2-2*lineHeight, 
	3*labelWidth/2, 4*lineHeight);
    graphics.setColor(0xFFFF80);
    graphics.drawString("GAME", canvasWidth/2, canvasHeight/2-1,
	Graphics.HCENTER|Graphics.BOTTOM);
    graphics.drawString("OVER", canvasWidth/2, canvasHeight/2+1,
	Graphics.HCENTER|Graphics.TOP);
    gameOver = true;
    Platform.vibrate(800);
  }
  

  /**
   * Invokuj tick & Vrat pauzu
   *
   * @see #start
   */
  public synchronized int update() {
    // The result is the loop's sleep: -1 after stopping, 0 after game over or on any exception,
    // 1500 while paused so polling goes on, or else frameDelay.
    try {
      if (stopped) return -1;
      if (gameOver) return 0;
      if (state.paused) return 1500;

      // A tick result above 2 ends the game; 1 gives a short vibration.
      int result = state.tick(frameDelay);
      gameOver = result > 2;
      drawChanges();
      if (result == 1) Platform.vibrate(30);
      if (gameOver) {
	drawGameOver();
	// One long pause keeps the game-over box up; the next update returns 0.
	return 5500;
      } else return frameDelay;
    } catch(Exception exception) {
      return 0;
    }
  }


  /** Aktualni skore */
  public int getScore()	{
    return state.score;
  }


  /** Start nove hry 
   * 
   * @see #update()
   */
  public synchronized void start(boolean rotateClockwise, boolean autoDrop, int difficulty) { 
    stopped = false;
    gameOver = false;
    // 0 is slow and 2 is fast; any other value takes the middle setting.
    switch(difficulty) {
      case 0: 
	baseDelay = 1500;
	state.multiplier = 1;
	break;
      case 2: 
	baseDelay = 300;
	state.multiplier = 3;
	break;
      default: 
	baseDelay = 600;
	state.multiplier = 2;
    }

    // The frame is drawn again before the reset, which also wipes a previous game-over box.
    drawStatic();
    state.reset();
    state.rotateClockwise = rotateClockwise;
    state.autoDrop = autoDrop;
    drawChanges();
  }
  
  /** Klavesa 
   * @see #update()
   */
  public synchronized void handleKey(int key, int action, boolean repeat) {
    boolean dropped = false;

    // skip invalid state
    if (stopped | gameOver) return;

    // '*' toggles pause
    if (key == '*') state.paused = ! state.paused;
    else if (key == '#') stopped = true;
      
    else {
      // '*' and '#' are matched by key code; other keys go by game action, and key code -12 stops
      // only when its action is unhandled.
      switch(action) {
	case Canvas.UP: case Canvas.FIRE: state.rotatePiece(); break;
	case Canvas.LEFT: state.moveLeft(); break;
	case Canvas.RIGHT: state.moveRight(); break;
	case Canvas.DOWN:
	  // Hard drop happens only on a fresh press while not paused, so holding the key down does not
	  // repeat it.
	  if (!repeat && !state.paused) dropped = state.hardDrop();
	  break;
	default: if (key == -12) stopped=true;
      }

      drawChanges();
      if (dropped == true) Platform.vibrate(35);
    }
  }


}
