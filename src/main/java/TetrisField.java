import java.util.Random;

// tetris game field
public class TetrisField {

	public int score = 0;
	public int multiplier = 1;
	
	public int level = 1;
	public int elapsed;
	public boolean redraw = true;
	
	public boolean pieceReady = true;
	public boolean autoDrop = false;
	public boolean rotateClockwise = true;
	
	/* 
	 * Indexed from the top-left corner. First index is column, which starts with 0.
	 *  Row 19 is a solid floor (0x7f). A landed piece is stored with 7 added
	 *  to its color; the lowest 4 bits being non-zero means the cell is occupied.
	 */
	public byte[][] grid = new byte[10][20];
	
	// columns, drawn rows (the floor row 19 is not drawn) and the side of a piece's 4x4 block
	public int columns = 10;
	public int drawnRows = 19;
	public int blockSide = 4;
	
	/* 
	 * Current and next piece, indexed relative to top-left corner of 5x4 grid.
	 *  First index is a column starting from 0.
	 *  
	 * Also the piece size is stored in the 5th entry like this:
	 *		piece[4][0] = piece size in X dimension
	 *		piece[4][1] = piece size in Y dimension 
	 */
	public byte[][] currentPiece = new byte[5][4];
	public byte[][] nextPiece = new byte[5][4];
	
	
	// coordinates of current piece in the grid. these might be negative!
	private int pieceX;
	private int pieceY;
	
	/**
	 * Set by a hard drop that moved the piece; cleared by tick in autoDrop mode and by every
	 * spawn.
	 */
	private boolean moved;

	private Random random = new Random();
	
	// initialise the field and start the game
	public TetrisField() {
		reset();
	}
	
	// start a new game
	public void reset() {
		// The first spawn only primes a random nextPiece. The grid clear below wipes what it drew,
		// and the second spawn places the real first piece, so keep this order.
		nextPiece = pieceShapes[0];
		spawnPiece();
		
		for (int x = 0; x < 10; ++x)
			for (int y = 0; y < 19; ++y)
				grid[x][y] = 0x00;
		for (int x = 0; x < 10; ++x)
			grid[x][19] = 0x7f;
		
		spawnPiece();
		
		score = 0;
		level = 1;
		elapsed = 0;
		
		paused = false;
		moved = false;
		redraw = true;
	}
	
	// piece definitions
	private static final byte[][][] pieceShapes = {
		{	// L
			{0, 0, 1, 1},
			{0, 0, 1, 0},
			{0, 0, 1, 0},
			{0, 0, 0, 0},
			{3, 2, 0, 1}
		},
		{	// J
			{0, 0, 2, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 0},
			{3, 2, 0, 2}
		},
		{	// S
			{0, 0, 0, 3},
			{0, 0, 3, 3},
			{0, 0, 3, 0},
			{0, 0, 0, 0},
			{3, 2, 0, 3}
		},
		{	// Z
			{0, 0, 4, 0},
			{0, 0, 4, 4},
			{0, 0, 0, 4},
			{0, 0, 0, 0},
			{3, 2, 0, 4}
		},
		{	// O
			{0, 0, 5, 5},
			{0, 0, 5, 5},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{2, 2, 0, 5}
		},
		{	// T
			{0, 0, 6, 0},
			{0, 6, 6, 6},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{2, 3, 0, 6}
		},
		{	// I
			{0, 0, 0, 0},
			{7, 7, 7, 7},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{3, 4, 0, 7}
		}
	};

	// rotate a piece, returned array is a new piece of swapped size
	private byte[][] rotate(byte[][] piece) {
		final byte[][] newPiece = {{0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}
		};
		
		byte sx = piece[4][0]; // piece width in x
		byte sy = piece[4][1]; // piece width in Y

		for (int x = 0; x < sx; x++) {
			for (int y = 0; y < sy; y++) {
				if (rotateClockwise) {
					// Cells sit in columns 0..sx-1 and rows 4-sy..3 of the block. Both branches
					// write the result into the same corner with the sizes swapped, and never into
					// row 4, which holds the size.
					newPiece[y][4 - sx + x] = piece[x][4 - y - 1];
				} else {
					newPiece[y][4 - sx + x] = piece[sx - x - 1][4 - sy + y];
				}
			}
		}
		
		newPiece[4][0] = sy;
		newPiece[4][1] = sx;
		
		return newPiece;
	}
	
	
	
	// if piece size is smaller then 4, draws only upper-right portion!
	// return true if succeeded
	private boolean drawPiece(int x, int y, byte[][] piece, int markFlag) {
		// Only y 0..16 passes, so the whole 4-row block stays inside the grid.
		if (y < 0 || y + 4 > 20 || piece.length < 5 || piece[0].length < 4)
			return false;
		
		byte sx = piece[4][0]; // piece width in x
		byte sy = piece[4][1]; // piece width in Y
		
		
		for (int x1 = 0; x1 < sx; x1++) {
			
			if (x + x1 < 0 || x + x1 >= 10)
				continue;
			
			for (int y1 = 4 - sy; y1 < 4; y1++) {
				if (piece[x1][y1] != 0) {
					grid[x + x1][y + y1] = (byte) (piece[x1][y1] + markFlag);
				}
			}
		}

		return true;
	}
	
	
	// if piece size is smaller then 4, erases only upper-right portion!
	// return true if succeeded
	private boolean erasePiece(int x, int y, byte[][] piece) {
		if (y < 0 || y + 4 > 20 || piece.length < 5 || piece[0].length < 4)
			return false;
		
		byte sx = piece[4][0]; // piece width in x
		byte sy = piece[4][1]; // piece width in Y
		
		
		for (int x1 = 0; x1 < sx; x1++) {
			if (x + x1 < 0 || x + x1 >= 10)
				continue;
			
			for (int y1 = 4 - sy; y1 < 4; y1++) {
				if (piece[x1][y1] != 0) {
					
					grid[x + x1][y + y1] = 0;
				}
			}
		}

		return true;
	}

	// check if piece can be at this position
	private boolean fits(int x, int y, byte[][] piece) {
		if (y < 0 || y + 4 > 20 || piece.length < 5 || piece[0].length < 4)
			return false;
		
		byte sx = piece[4][0]; // piece width in x
		byte sy = piece[4][1]; // piece width in Y
		
		boolean foundCollision = false;
		
		for (int x1 = 0; x1 < sx; x1++) {
			for (int y1 = 4 - sy; y1 < 4; y1++) {
			
				if (piece[x1][y1] != 0) {
					// A filled cell outside columns 0..9 counts as a collision, while draw and
					// erase only skip such columns. Erase the piece before calling this, or it
					// collides with itself.
					if (x + x1 < 0 || x + x1 >= 10)
						foundCollision = true;
					else if ((grid[x + x1][y + y1] & 0x0F) != 0)
						foundCollision = true;
				}
			}
		}

		return !foundCollision;
	}

	// remove full lines and move top elements down, returns number of removed lines
	private int clearLines() {
		int counter = 0;

		// Rows are scanned from 18 upward, so the floor row 19 is never tested or shifted. y only
		// moves up when the row is not full, so after a shift the same y is checked again with the
		// row that fell into it.
		for (int y = 18; y >= 0; ) {
			int x = 0;
			for (; x < 10 && (grid[x][y] & 0x0F) != 0; ++x)
				;

			if (x >= 10) {
				++counter;
				// Each row above drops one step and row 0 is then emptied. Masking with 0x0F keeps
				// landed values 8..14 unchanged.
				for (int y1 = y; y1 > 0; --y1) {
					for (x = 0; x < 10; ++x)
						grid[x][y1] = (byte) (grid[x][y1 - 1] & 0x0F);
				}

				for (x = 0; x < 10; ++x)
					grid[x][0] = 0;
			} else {
				--y;
			}
		}

		return counter;
	}

	// returns false if game over
	private boolean spawnPiece() {
		pieceY = 0;
		// Centred by width: width 3 gives column 3, width 2 gives column 4.
		pieceX = (10 - nextPiece[4][0]) / 2; 
		currentPiece = nextPiece;
		boolean result = fits(pieceX, pieceY, currentPiece);
		// The piece is drawn even when it does not fit; only the returned false signals game over.
		drawPiece(pieceX, pieceY, currentPiece, 0);

		// pick the next piece
		int r = random.nextInt() >>> 8;
		nextPiece = pieceShapes[r % 7];

		for (r %= 4; r > 0; --r)
			nextPiece = rotate(nextPiece);

		pieceReady = true;
		moved = false;
		return result; // false means game over
	}

	// add scores depending on number of removed linesCount
	private void addScore(int linesCount) {
		int scoreInc = 0;
		
		switch (linesCount) {
		
		case 0:
			return;
		case 1: 
			// Awards are 2^n - 1 for n lines (1, 3, 7, 15), times multiplier. For example, 3 lines
			// at multiplier 2 adds 14.
			scoreInc = 1;
			break;
		case 2: 
			scoreInc = 3;
			break;
		case 3:  
			scoreInc = 7;
			break;
		case 4:  
			scoreInc = 15;
			break;
		}
		
		score += scoreInc*multiplier;
		redraw = true;
	}
	
	// returns true if a new piece should be spawned
	public boolean hardDrop() {
		// After a drop that moved the piece, further drops do nothing until a tick or spawn clears
		// moved.
		if (moved || paused || pieceY < 0) 
			return false;
			erasePiece(pieceX, pieceY, currentPiece);

			while (fits(pieceX, pieceY + 1, currentPiece)) {
				pieceY++;
				moved = true;
			}
			// With autoDrop the piece stays active and unmarked. tick then skips one step, which
			// leaves time to slide it before it lands.
			if (autoDrop) {
				drawPiece(pieceX, pieceY, currentPiece, 0);
			} else {
				drawPiece(pieceX, pieceY, currentPiece, 7); // mark the block to be added by tick() later
				// pieceY of -1 marks a landed piece. Moves are ignored, and the next tick clears
				// lines and spawns.
				pieceY = -1;
			}
			
			return !autoDrop;
	}
	
	
	public boolean paused;

	// returns a flag indicating result of the operation:
	//     0 - piece moved down, or nothing to do
	//		  1 - piece landed, a new piece is spawned on next tick
	//		  2 - lines cleared and a new piece spawned
	//		  7 - new piece doesn't fit (game over)
	//    -1 - paused
	public int tick(int tickInterval) {

		if (paused)
			return -1;

		// level up after enough elapsed time
		if ((elapsed += tickInterval) > 10000 * 9) {
			++level;
			elapsed = 0;
			redraw = true;
		}

		if (autoDrop && moved) {
			moved = false;
			return 0;
		}

		if (pieceY < 0) {
			addScore(clearLines());
			// the following might cause the game over state:
			return spawnPiece() ? 2 : 7;
		}

		// increment piece Y, check if can't increment anymore  
		erasePiece(pieceX, pieceY, currentPiece);
		if (fits(pieceX, pieceY + 1, currentPiece)) {
			drawPiece(pieceX, ++pieceY, currentPiece, 0);
			return 0;
		}

		drawPiece(pieceX, pieceY, currentPiece, 7); // mark the block to be added by tick() later
		pieceY = -1; // scheduling adding of the block on next tick()

		return 1;
	}

	// moves the piece left, if it fits
	public void moveLeft() {
		if (pieceY < 0 || paused)
			return;

		erasePiece(pieceX, pieceY, currentPiece);

		if (fits(pieceX - 1, pieceY, currentPiece)) {
			drawPiece(--pieceX, pieceY, currentPiece, 0);
		} else {
			// The piece was already erased, so it is drawn back in place when the move fails.
			drawPiece(pieceX, pieceY, currentPiece, 0);
		}
	}

	// moves the piece right, if it fits
	public void moveRight() {
		if (pieceY < 0 || paused)
			return;

		erasePiece(pieceX, pieceY, currentPiece);

		if (fits(pieceX + 1, pieceY, currentPiece)) {
			drawPiece(++pieceX, pieceY, currentPiece, 0);
		} else {
			drawPiece(pieceX, pieceY, currentPiece, 0);
		}
	}

	// rotate the piece, if it fits 
	public void rotatePiece() {
		if (paused | pieceY < 0) {
			paused = false;
			return;
		}

		erasePiece(pieceX, pieceY, currentPiece);
		byte[][] rotated = rotate(currentPiece);
		// The rotated piece keeps the same anchor with no shift. If it does not fit, the old piece
		// is drawn back.
		if (fits(pieceX, pieceY, rotated)) {
			currentPiece = rotated;
		}
		drawPiece(pieceX, pieceY, currentPiece, 0);
	}
}
